// Stand-in for the ASL compiler's hooks: how the paths a script names are mapped (for a project: p -> <project>/p).
package com.qualara.ae.asl.compiler;

import com.qualara.utilities.path.Path;

public class AslHooks {

	public interface PathTransformer {
		Path apply(Path path);
	}

	private final PathTransformer input;
	private final PathTransformer output;

	public AslHooks(PathTransformer input, PathTransformer output) {
		this.input = input;
		this.output = output;
	}

	/** Host only: both transformers map p to <project>/p (an absolute p is kept). */
	public static AslHooks forProject(String project) {
		final Path base = new Path(project);
		PathTransformer t = new PathTransformer() {
			public Path apply(Path path) {
				return base.concat(path);
			}
		};
		return new AslHooks(t, t);
	}

	public PathTransformer getAslInputPathsTransformer() {
		return input;
	}

	public PathTransformer getAslOutputPathsTransformer() {
		return output;
	}
}
