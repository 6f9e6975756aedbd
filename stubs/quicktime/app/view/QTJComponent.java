// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.view;

import javax.swing.JComponent;

public interface QTJComponent {
	JComponent asJComponent();
}
