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

	/** The other path when it is absolute, else the other path below this one. */
	public Path concat(Path other) {
		if (other.path.startsWith("/"))
			return other;
		return appendPart(other.path);
	}

	public Path dropLast() {
		int i = path.lastIndexOf('/');
		return new Path(i <= 0 ? (i == 0 ? "/" : "") : path.substring(0, i));
	}

	public String lastPart() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The path as a file URI. */
	public String asUri() {
		return "file:" + path;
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
