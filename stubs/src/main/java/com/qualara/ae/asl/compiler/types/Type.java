// Stand-in for an ASL type (only built and compared by the stand-in).
package com.qualara.ae.asl.compiler.types;

public interface Type {
}
