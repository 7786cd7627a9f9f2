// Stand-in for the host's path type: an immutable string path with "/" separators over local files.
package com.qualara.utilities.path;

public class Path {

	private final String path;

	public Path(String path) {
		String p = path == null ? "" : path.replace('\\', '/');
		while (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		this.path = p;
	}

	public Path appendPart(String part) {
		if (path.isEmpty())
			return new Path(part);
		return new Path(path + (part.startsWith("/") ? "" : "/") + part);
	}

	public String asString() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Path && ((Path) o).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
