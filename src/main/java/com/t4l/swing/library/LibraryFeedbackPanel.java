/*
 * Shows a deduplicated list of localized messages in a label with an HTML tooltip, next to a
 * spinning progress bar. The bar stays visible while the attached TaskDescription is neither
 * cancelled nor finished. Any property change on the task re-runs that check on the Swing event
 * thread.
 */
package com.t4l.swing.library;

import com.obberex.plaf.SpinningProgressBarUI;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class LibraryFeedbackPanel extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;

	JLabel label;
	JProgressBar progress;
	Vector<LocalizedString> messages;
	TaskDescription taskDescription;
	PropertyChangeListener taskListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			updateProgressVisibility();
		}

	};

	public LibraryFeedbackPanel() {
		super(new GridBagLayout());
		this.label = new JLabel();
		progress = SpinningProgressBarUI.create();
		messages = new Vector<LocalizedString>();
		taskDescription = null;

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;

		add(label, c);

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		// weightx 1 gives the spare width to the progress column, and anchor EAST pins the bar to
		// the right edge.
		c.gridx++;
		c.weightx = 1;
		c.weighty = 0;
		add(progress, c);

		label.setOpaque(false);
		label.setVisible(false);
		label.setIcon(new EmptyIcon(15, 15));

		setOpaque(false);
		putClientProperty("tintable", Boolean.FALSE);
	}

	/**
	 * desc must be non-null, since the listener is added to it. The previous task loses the
	 * listener first, so it no longer drives this panel.
	 */
	protected void setTaskDescription(TaskDescription desc) {
		if (this.taskDescription != null)
			taskDescription.removePropertyChangeListener(taskListener);

		this.taskDescription = desc;

		taskDescription.addPropertyChangeListener(taskListener);

		updateProgressVisibility();
	}

	private void updateProgressVisibility() {
		// Task events may arrive on any thread, so the call is re-posted to the event thread
		// before the component is touched.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateProgressVisibility();
				}
			});
			return;
		}
		boolean active = taskDescription != null
				&& !taskDescription.isCancelled()
				&& !taskDescription.isFinished();
		progress.setVisible(active);
	}

	public void addMessage(LocalizedString message) {
		if (messages.contains(message))
			return;
		messages.add(message);
		updateLocale(null);
	}

	/**
	 * The locale argument is unused; each message's text is fetched again and joined by blank
	 * lines. For example, "A" and "B" give "A\n\nB" and the tooltip "<html>A<br><br>B</html>".
	 * With no messages, the label is hidden and its tooltip is removed.
	 */
	public void updateLocale(Locale l) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < messages.size(); i++) {
			if (i != 0)
				buffer.append("\n\n");
			LocalizedString ls = messages.get(i);
			buffer.append(ls.getLocalizedText());
		}
		label.setText(buffer.toString());
		label.setVisible(buffer.length() > 0);
		if (buffer.length() > 0) {
			String html = "<html>" + buffer + "</html>";
			html = MiscIO.replaceText(html, "\n", "<br>", true);
			label.setToolTipText(html);
		} else
			label.setToolTipText((String) null);

	}

}
