// Stand-in for the ASL runtime; the module only passes it along.
package com.qualara.ae.asl.compiler;

public class AslRuntime {
}
