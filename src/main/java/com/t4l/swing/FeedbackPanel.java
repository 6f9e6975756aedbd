package com.t4l.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * JPanel built to show the user a running feedback on a task.
 */

public class FeedbackPanel extends JPanel {
	private static final long serialVersionUID = 1L;	
	
	protected TaskDescription taskDescription;
	protected JIdler idler = new JIdler();
	protected JProgressBar progressBar = new JProgressBar();
	protected JLabel label = new JLabel();

	/** The runnable that updates all the properties of the GUI */
	protected Runnable updateComponentsRunnable = new Runnable() {
		public void run() {
			updateComponents();
		}
	};

	public FeedbackPanel (TaskDescription taskDescription) {
		this.taskDescription = taskDescription;
		// The listener is attached before the GUI is built; its updates go through invokeLater, so
		// they run after the constructor returns.
		this.taskDescription.addPropertyChangeListener(propertyChangeListener);

		
		installGUI();

		//have a custom UI so the label's preferred size is never wider than progress bar's size
		label.setUI(new StableLabelUI());
		
		updateComponents();
	}
	
	protected void installGUI() {

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		add(label, c);

		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		add(idler, c);

		c.weightx = 1;
		c.gridx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		// The progress bar takes the whole second row under the label and the idler.
		add(progressBar, c);
		
	}

	/**
	 * Listens for changes to the progress of a task, repaints JProgressBar and JIdler
	 * if necessary
	 */
	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		public void propertyChange (PropertyChangeEvent e) {
			// Task changes can come from any thread, so updates are moved to the event dispatch
			// thread.
			SwingUtilities.invokeLater(updateComponentsRunnable);
		}
	};

	/**
	 * Helper method to completely update all GUI components when the progress, note or maximum
	 * changes, etc.
	 */
	protected void updateComponents() {//To be called within the event dispatching thread
		boolean indeterminate = taskDescription.isIndeterminate();
		idler.setVisible(indeterminate);
		progressBar.setIndeterminate(indeterminate);
		label.setText(taskDescription.getNote());
		// Sets value to progress, extent 0, minimum 0, and maximum to the task maximum, with no
		// adjusting.
		progressBar.getModel().setRangeProperties(taskDescription.getProgress(), 0, 0, taskDescription.getMaximum(), false);
	}


	/** 
	 * Implements a very simple UI for utilization and extension within the FeedbackPanel whose
	 * sole purpose it is to limit the preferred width of the JLabel to that of the progress bar.
	 */
	class StableLabelUI extends BasicLabelUI {
		
		/**
		 * Override method from JComponentUI to return a custom preferred size. 
		 */
		public Dimension getPreferredSize(JComponent c) {
		    Dimension d = super.getPreferredSize(c);
		    int k = progressBar.getWidth();
		    // Before layout the bar width is 0, so the preferred width minus 5 is used in its
		    // place.
		    if(k==0) k = progressBar.getPreferredSize().width - 5;
		    if (idler.isVisible()) {
				// While the idler is visible, its width plus 10 pixels of gap comes off the limit.
				// For example, a bar of 200 and an idler of 20 give a limit of 170.
				k -= idler.getWidth() + 10;
			} 
		    if(d.width>k) d.width = k;
		    
		    return d;
		}
	}

	public TaskDescription getTaskDescription() {
		return taskDescription;
	}
	

}
