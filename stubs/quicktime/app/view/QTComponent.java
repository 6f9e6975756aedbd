// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.view;

public interface QTComponent {
	java.awt.Component asComponent();
}
