// Stand-in for the host's local execution settings (none are needed in one JVM).
package com.qualara.ae.orchestrator.shell.local;

public class LocalExecutionConfig {
}
