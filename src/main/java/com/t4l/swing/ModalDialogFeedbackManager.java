/*
 * Shows a dialog with one feedback panel per task, kept in step with a watched list of task
 * descriptions. Any change to that list re-attaches a property listener to each listed task and
 * schedules a rebuild on the Swing event thread. When a task reports "cancelled" or "finished",
 * the property listener takes it out of the list and the panel cache, and that removal triggers
 * the next rebuild. Each rebuild reuses cached panels, updates the title and packs the dialog. It
 * hides the dialog when no tasks remain and centers it the first time it is shown. The cancel
 * button and closing the window both cancel the tasks.
 */
package com.t4l.swing;

import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ModalDialogFeedbackManager extends FakeModalDialog implements
		FeedbackManager {
	private static final long serialVersionUID = 1L;
	// The tasks currently getting displayed
	WatchableVector<TaskDescription> taskDescriptions;

	JPanel progressBarPanel;

	/**
	 * One shared runnable, so every rebuild request runs the same rebuild on the event thread.
	 */
	Runnable updatePanelsRunnable = new Runnable() {
		public void run() {
			updatePanels();
		}
	};

	LocalizedButton cancelButton;
	PropertyChangeListener taskPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Removing the task from the watched list fires the list listener, which schedules the
			// rebuild; the cache entry is dropped too, so the finished task's panel is not kept.
			if ("cancelled".equals(evt.getPropertyName())
					|| "finished".equals(evt.getPropertyName())) {
				TaskDescription src = (TaskDescription) evt.getSource();
				taskDescriptions.remove(src);
				ModalDialogFeedbackManager.this.descToFP.remove(src);
			}
		}

	};
	ListDataListener taskDescriptionListListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			// Tasks got added, or some tasks got removed.
			// just refresh the panels.
			TaskDescription[] array = getTaskDescriptionArray();
			// Every task in the current snapshot gets the listener, not only the tasks just added.
			for (TaskDescription t : array) {
				t.addPropertyChangeListener(taskPropertyListener);
			}
			// Deferred with invokeLater because list events may arrive off the event thread, and
			// Swing components should only change on it.
			SwingUtilities.invokeLater(updatePanelsRunnable);
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}

	};
	/**
	 * Set after the first centering, so later rebuilds leave the dialog wherever it was moved.
	 */
	private boolean moved;

	/**
	 * Wraps the single task in a new watched list so the same list-driven path handles it.
	 */
	public ModalDialogFeedbackManager(JFrame frame,
			TaskDescription taskDescription) {
		this(frame);
		WatchableVector<TaskDescription> list = new WatchableVector<TaskDescription>();
		list.add(taskDescription);
		setTaskDescriptions(list);
	}

	public ModalDialogFeedbackManager(final JFrame frame) {
		super(frame);
		progressBarPanel = new JPanel(new GridBagLayout());
		cancelButton = new LocalizedButton(Strings.getDefaultStrings(),
				"ApplicationFrame.CancelButton");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TaskDescription[] currentTasks = getTaskDescriptionArray();
				for (TaskDescription t : currentTasks) {
					t.cancel();
				}
			}

		});

		getContentPane().setLayout(new GridBagLayout());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Stepping i back is needed because removing a panel shifts later ones down; with
				// panels at 0 and 1, removing 0 moves the other to 0, i goes to -1 and then back
				// to 0.
				for (int i = 0; i < progressBarPanel.getComponentCount(); i++) {
					Component component = progressBarPanel.getComponent(i);
					if (component instanceof FeedbackPanel) {
						FeedbackPanel panel = (FeedbackPanel) component;
						panel.getTaskDescription().cancel();
						progressBarPanel.remove(panel);
						i--;
					}
				}
			}

		});
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(progressBarPanel, constraints);

		// The second row is a 300-pixel-wide strip that sets a minimum width for pack, even when
		// the panels are narrow.
		constraints.gridy++;
		constraints.weighty = 0;
		JPanel widthEnforcer = new JPanel();
		widthEnforcer.setPreferredSize(new Dimension(300, 2));
		getContentPane().add(widthEnforcer, constraints);

		constraints.gridy++;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(cancelButton, constraints);

		// With no list set yet, this first rebuild sees an empty array and keeps the dialog
		// hidden.
		SwingUtilities.invokeLater(updatePanelsRunnable);
		setResizable(false);
	}

	/**
	 * Gives callers an array snapshot, so loops that cancel tasks are not disturbed when tasks
	 * leave the list mid-loop; with no list it gives an empty array.
	 */
	protected TaskDescription[] getTaskDescriptionArray() {
		if (taskDescriptions == null)
			return new TaskDescription[0];
		return taskDescriptions
				.toArray(new TaskDescription[taskDescriptions.size()]);
	}

	/**
	 * Passing the list already in use returns early, so its listener is not registered twice;
	 * otherwise the listener moves from the old list to the new one.
	 */
	public void setTaskDescriptions(WatchableVector<TaskDescription> taskDescriptions) {
		if (this.taskDescriptions == taskDescriptions)
			return;
		if (this.taskDescriptions != null) {
			this.taskDescriptions
					.removeListDataListener(taskDescriptionListListener);
		}
		taskDescriptions.addListDataListener(taskDescriptionListListener);
		this.taskDescriptions = taskDescriptions;
		for (TaskDescription t : getTaskDescriptionArray()) {
			t.addPropertyChangeListener(taskPropertyListener);
		}
		SwingUtilities.invokeLater(updatePanelsRunnable);
	}

	/**
	 * Keeps one panel per task, so a rebuild re-adds the same component instead of a new one.
	 */
	private Hashtable<TaskDescription, FeedbackPanel> descToFP = new Hashtable<TaskDescription, FeedbackPanel>(); // cache
	
	private FeedbackPanel getFeedbackPanel(TaskDescription desc) {
		FeedbackPanel ret = descToFP.get(desc);
		if (ret == null) {
			ret = new FeedbackPanel(desc);
			descToFP.put(desc, ret);
		}
		return ret;
	}

	private void updatePanels() {
		TaskDescription[] array = getTaskDescriptionArray();
		updatePanels(array);
	}

	/**
	 * Clears the panel and lays out one row per task in array order; index i becomes gridy i.
	 */
	protected void updatePanels(TaskDescription[] array) {
		progressBarPanel.removeAll();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.gridx = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < array.length; i++) {
			FeedbackPanel panel = getFeedbackPanel(array[i]); // cache
			constraints.gridy = i;
			progressBarPanel.add(panel, constraints);
		}

		progressBarPanel.revalidate();
		progressBarPanel.invalidate();
		progressBarPanel.validate();
		progressBarPanel.revalidate();
		progressBarPanel.invalidate();
		progressBarPanel.validate();
		adjustFeedbackDialogTitle();
		pack();
		// An empty task list hides the dialog. Otherwise setLocationRelativeTo(null) centers it on
		// screen, but only the first time.
		if (array.length == 0) {
			setVisible(false);
		} else {
			if (!moved) {
				this.setLocationRelativeTo(null);
				moved = true;
			}
			this.setVisible(true);
		}
	}

	/**
	 * The title is empty with no panels, the task's own title with one, and a shared localized
	 * text with more than one; setTitle runs only when the text differs.
	 */
	private void adjustFeedbackDialogTitle() {
		String s = "";
		int count = progressBarPanel.getComponentCount();
		if (count != 0) {
			if (count == 1) {
				FeedbackPanel panel = (FeedbackPanel) progressBarPanel
						.getComponent(0);
				s = panel.getTaskDescription().getTitle();
			} else {
				s = Strings.Get("ApplicationFrame.MultipleOperationsTitle");
			}
		}
		String currentTitle = getTitle();
		if (currentTitle == null || !currentTitle.equals(s)) {
			setTitle(s);
		}
	}
}
