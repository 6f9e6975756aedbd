/*
 * Shows progress for the first task in a watched list of TaskDescription objects, as a compact
 * label-and-bar panel next to an icon-only cancel button that cancels that same task. Any change
 * to the list registers a property listener on the current tasks and schedules updatePanels on the
 * event thread. A task reporting "cancelled" or "finished" is removed from the list and its cached
 * panel is dropped. updatePanels rebuilds the display from the current first task, hides the
 * component when the list is empty and passes that visibility to its parent through a client
 * property.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedButton;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SmallViewFeedbackManager
extends JComponent
implements FeedbackManager
{
    private static final long serialVersionUID = 1L;

    /**
     * The watched list; it stays null until setTaskDescriptions is called, and until then
     * getTaskDescriptionArray returns an empty array.
     */
    WatchableVector taskDescriptions;

    JPanel progressBarPanel = new JPanel(new GridBagLayout());

    /**
     * Posted with invokeLater, so the rebuild happens on the event thread whichever thread changed
     * the list.
     */
    Runnable updatePanelsRunnable = new Runnable() {
        public void run() {
            updatePanels();
        }
    };

    LocalizedButton cancelButton =
        new LocalizedButton(Strings.getDefaultStrings(), "ApplicationFrame.CancelButton");

    /**
     * Removes a task from the list and drops its cached panel once the task reports cancelled or
     * finished.
     */
    PropertyChangeListener taskPropertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if("cancelled".equals(evt.getPropertyName())
                    || "finished".equals(evt.getPropertyName())) {
                TaskDescription src = (TaskDescription)evt.getSource();
                taskDescriptions.remove(src);
                descToFP.remove(src);
            }
        }
    };

    ListDataListener taskDescriptionListListener = new ListDataListener() {

        // Registers the property listener on every current task and schedules a rebuild;
        // intervalAdded and intervalRemoved route here too.
        public void contentsChanged(ListDataEvent e) {
            TaskDescription[] array = getTaskDescriptionArray();
            for(TaskDescription t : array) {
                t.addPropertyChangeListener(taskPropertyListener);
            }
            SwingUtilities.invokeLater(updatePanelsRunnable);
        }
        public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
        }
        public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
        }
    };

    /** Creates a new feedback manager without any tasks. */
    public SmallViewFeedbackManager() {

        // Cancels only the first task, matching the one shown; with no tasks the click does
        // nothing.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TaskDescription[] tasks = getTaskDescriptionArray();
                if(tasks.length <= 0) return;
                tasks[0].cancel();
            }
        });
        // Icon-only button: the text is cleared and the look and feel's internal-frame close icon
        // is used, with no filled background or border.
        cancelButton.setContentAreaFilled(false);
        cancelButton.setBorderPainted(false);
        cancelButton.setText("");
        cancelButton.setIcon(UIManager.getIcon("InternalFrame.closeIcon"));



        this.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // widthEnforcer and progressBarPanel share cell (0,0). The 210-pixel preferred width keeps
        // that column at least that wide even when no progress panel is shown.
        JPanel widthEnforcer = new JPanel();
        widthEnforcer.setOpaque(false);
        widthEnforcer.setPreferredSize(new Dimension(210,2));

        add(widthEnforcer, c);
        add(progressBarPanel, c);
        // The cancel button takes column 1 with no extra width, centered with 5-pixel insets.
        c.gridx++;
        c.weightx = 0.00;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(5,5,5,5);
        add(cancelButton, c);

        progressBarPanel.setOpaque(false);
        this.setOpaque(false);
        cancelButton.setOpaque(false);

        // First rebuild; with no tasks it hides the component.
        SwingUtilities.invokeLater(updatePanelsRunnable);
    }

    /**
     * The frame argument is not used; the single task is wrapped in a new list.
     */
    public SmallViewFeedbackManager(JFrame f, TaskDescription taskDescription) {
        this();
        WatchableVector list = new WatchableVector();
        list.add(taskDescription);
        this.setTaskDescriptions(list);
    }

    protected TaskDescription[] getTaskDescriptionArray() {
        if(taskDescriptions == null) {
            return new TaskDescription[0];
        }
        TaskDescription taskDescriptionArray[] =
            (TaskDescription[])taskDescriptions.toArray(
                new TaskDescription[taskDescriptions.size()]);
        return taskDescriptionArray;
    }

    /** Sets the list of TaskDescriptions this feedback manager
     * displays. Registers a listener to
     * listen for changes to the elements of the list.
     * */
    public void setTaskDescriptions(WatchableVector taskDescriptions) {
        // Setting the same list again does nothing, so its listeners are not registered twice.
        if(this.taskDescriptions == taskDescriptions)
            return;

        if(this.taskDescriptions != null) {
            this.taskDescriptions.removeListDataListener(
                    taskDescriptionListListener);
        }

        if(taskDescriptions != null) {
            taskDescriptions.addListDataListener(
                    taskDescriptionListListener);
        }

        // Locks the new list, or this component when the list is null, while storing it and
        // registering the property listener on each task already in it.
        Object lock = taskDescriptions;
        if(lock == null) lock = this;

        synchronized(lock) {

            this.taskDescriptions = taskDescriptions;
            if(taskDescriptions != null) {
                Iterator i = taskDescriptions.iterator();
                while(i.hasNext()) {
                    TaskDescription td = (TaskDescription)i.next();
                    td.addPropertyChangeListener(
                            taskPropertyListener);
                }
            }
        }

        SwingUtilities.invokeLater(updatePanelsRunnable);
    }

    
    /**
     * One feedback panel per task, created the first time the task is shown and reused on each
     * rebuild until the task ends.
     */
    private Hashtable<TaskDescription, FeedbackPanel> descToFP =
        new Hashtable<TaskDescription, FeedbackPanel>();

    private FeedbackPanel getFeedbackPanel(TaskDescription desc) {
        FeedbackPanel panel = descToFP.get(desc);
        if(panel == null) {
            panel = new SmallFeedbackPanel(desc);
            panel.setOpaque(false);
            descToFP.put(desc, panel);
        }
        return panel;
    }

    private void updatePanels() {
        TaskDescription[] array = getTaskDescriptionArray();

        progressBarPanel.removeAll();
        if(array.length > 0) {
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5,5,5,5);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;


            // Only the first task's panel is shown, even when several tasks are queued.
            FeedbackPanel panel = getFeedbackPanel(array[0]);
            progressBarPanel.add(panel, c);
        }
        this.revalidate();
        this.invalidate();
        this.validate();
        this.revalidate();
        this.invalidate();
        this.validate();

        // The parent's "FloatingBarLayout.forceVisible" property is set to match this component's
        // new visibility.
        JComponent parent = (JComponent)this.getParent();
        if(array.length == 0) {
            this.setVisible(false);
        } else {
            this.setVisible(true);
        }
        if(parent != null) {
            parent.putClientProperty("FloatingBarLayout.forceVisible", new Boolean(isVisible()));
        }

    }

    /**
     * Compact panel with the label above the progress bar and a 4-pixel gap over the bar. On Mac
     * the label font is plain and 2 points smaller, and the bar gets the "mini" size variant; for
     * example, a 13-point label font becomes 11-point.
     */
    static class SmallFeedbackPanel extends FeedbackPanel {
        private static final long serialVersionUID = 1L;
        public SmallFeedbackPanel(TaskDescription taskDescription) {
            super(taskDescription);
        }

        @Override
        protected void installGUI() {
            if(OSTricks.usingMac) {
                Font font = UIManager.getFont("Label.font");
                font = new Font(font.getFamily(), Font.PLAIN, font.getSize() - 2);
                label.setFont(font);
                progressBar.putClientProperty("JComponent.sizeVariant", "mini");
            }

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0,0,0,0);
            add(label, c);
            c.insets = new Insets(4,0,0,0);
            c.weightx = 1.0;
            c.gridx = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridy++;
            add(progressBar, c);
        }
    }
}
