// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

public class DSFilterInfo {
	private final String path;
	private int preferredFormat;

	private DSFilterInfo(String path) {
		this.path = path;
	}

	public static DSFilterInfo doNotRender() {
		return new DSFilterInfo(null);
	}

	public static DSFilterInfo createFileInfo(String path) {
		return new DSFilterInfo(path);
	}

	public void setPreferredFormat(int format) {
		preferredFormat = format;
	}

	public String getPath() {
		return path;
	}

	public int getPreferredFormat() {
		return preferredFormat;
	}
}
