// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.comp;

public class ComponentDescription {
	public int type;
	public int subType;
}
