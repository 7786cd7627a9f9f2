// Stand-in for ASL generated code that the host executes (a local stream, or a director run).
package com.qualara.ae.aslcodegen;

import com.qualara.ae.asl.compiler.terms.codegen.Code;

public abstract class ExecutionCode extends Code {
}
