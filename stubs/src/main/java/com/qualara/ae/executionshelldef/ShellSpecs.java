// Stand-in for the host's execution shell description: its name is the name of the plans it runs.
package com.qualara.ae.executionshelldef;

public interface ShellSpecs {

	String getName();
}
