/*
 * Builds a Swing panel that starts and stops a sampling profiler on a named thread and shows the
 * collected stack traces in a tree. createFrame wraps a new panel in a frame. For a key code other
 * than 0 or -1, it also installs a toolkit-wide key listener that clicks the start/stop button, so
 * profiling can be toggled from any window. One shared ActionListener serves both buttons. The
 * first press of the main button builds a ThreadProfiler from the name field and spinner; the
 * second press stops it, feeds each sample into the tree and disables the button, so a panel runs
 * one profiling session. The dump button prints the tree on demand.
 */
package com.t4l.debug.gui;

import com.t4l.debug.ThreadProfiler;
import com.t4l.swing.JIdler;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ThreadProfilerPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;


    /**
     * Opens the frame on the event dispatch thread with key code 0, which skips the global hotkey.
     */
    static public void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JFrame f = createFrame(0);
                f.pack();
                f.setVisible(true);
            }
        });
    }


    /**
     * keyCode is compared with KeyEvent key codes; 0 and -1 both mean no hotkey. The listener is
     * anonymous and is registered only with the default toolkit, so it reacts to key presses in
     * every window of the application.
     */
    static public JFrame createFrame(final int keyCode)
    {
        final ThreadProfilerPanel     panel = new ThreadProfilerPanel();
        JFrame                      frame = new JFrame("Thread Profiler");

        frame.getContentPane().add(panel);

        if (keyCode != 0 && keyCode != -1)
        {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                new AWTEventListener()
                {
                    public void eventDispatched(AWTEvent evt)
                    {
                        // The cast holds because the listener was registered with KEY_EVENT_MASK
                        // alone.
                        KeyEvent                k = (KeyEvent) evt;
                        
                        // Matching only KEY_PRESSED keeps one press-and-release from toggling
                        // twice; released and typed events are ignored.
                        if (k.getID() == KeyEvent.KEY_PRESSED && 
                            k.getKeyCode() == keyCode
                        )
                        {
                            // doClick goes through buttonListener just like a mouse click, so the
                            // hotkey starts or stops profiling with the same logic and does
                            // nothing once the button has been disabled.
                            panel.button.doClick();
                        }
                    }
                },
                AWTEvent.KEY_EVENT_MASK
            );
        }
        return frame;
    }


    /**
     * Made visible only while a profiler is running; it is started once in setupGUI.
     */
    JIdler                              idler = new JIdler();
    /**
     * Name of the thread to sample; an empty field is passed to the profiler as null.
     */
    JTextField                          threadName = 
                                            new JTextField("AWT-EventQueue");
    JLabel                              statusLabel = 
                                            new JLabel("Not Active");
    JButton                             button = new JButton("Start");
    OccurrenceTree                      tree = new OccurrenceTree();
    JScrollPane                         scrollPane = new JScrollPane(tree);
    /**
     * Default 50, range 10 to 1000 in steps of 10; the value is handed to the ThreadProfiler
     * constructor as its delay.
     */
    JSpinner                            delaySpinner = 
                                            new JSpinner(
                                                new SpinnerNumberModel(
                                                    50, 10, 1000, 10
                                                )
                                            );
    JButton                             dumpButton = 
                                            new JButton("Dump To Console");
    /**
     * Serves both buttons by checking the event source. The profiler field doubles as the state:
     * null means idle, and non-null means a session is running.
     */
    ActionListener                      buttonListener = 
                                            new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            if (evt.getSource() == button)
            {
                if (profiler == null)
                {
                    int     delay = ((Number) delaySpinner.getValue())
                                        .intValue();
                    String  text = threadName.getText();
                    
                    if (text.length() == 0)
                    {
                        text = null;
                    }

                    // A fresh profiler for each session; it is stored before start so the next
                    // click takes the stop branch.
                    profiler = new ThreadProfiler(text, delay);
                    profiler.start();

                    idler.setVisible(true);
                    statusLabel.setText("Running");
                    button.setText("Stop");
                }
                else
                {
                    profiler.stop();

                    // Samples are read only after stop, and each element, one stack trace, is
                    // added to the tree in order.
                    StackTraceElement[][]   samples = profiler.getSamples();

                    for (int i = 0; i < samples.length; i++)
                    {
                        StackTraceElement[] stackTrace = samples[i];

                        tree.add(stackTrace);
                    }

                    // Clearing the field returns to the idle state, but the button is disabled
                    // just below, so a second session needs a new panel.
                    profiler = null;

                    idler.setVisible(false);
                    button.setEnabled(false);
                    statusLabel.setText("Finished");
                }
            }
            else
            if (evt.getSource() == dumpButton)
            {
                tree.dump();
            }
        }
    };
    /**
     * Null unless a session is running; written and read only inside buttonListener, which runs on
     * the event dispatch thread for both clicks and the hotkey's doClick.
     */
    ThreadProfiler                      profiler;

    

    public ThreadProfilerPanel()
    {
        setupGUI();
    }


    /**
     * Lays out five rows: name, delay, status with the button and idler, the tree scroll pane and
     * a centered dump button. One constraints object is reused, so each field changed for one row
     * must be reset for the next.
     */
    private void setupGUI()
    {
        setLayout(new GridBagLayout());

        GridBagConstraints      c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(4,4,4,4);
        c.anchor = GridBagConstraints.EAST;
        add(new JLabel("Thread Name:"), c);
        
        c.gridx++;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER lets the name field span every column, including the four that the status row
        // uses.
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(threadName, c);
        
        c.gridy++;
        c.weightx = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        add(new JLabel("Sampling Delay:"), c);
        
        c.gridx++;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        // fill is reset to NONE so the spinner keeps its preferred width; the status row inherits
        // this setting.
        c.fill = GridBagConstraints.NONE;
        add(delaySpinner, c);
        
        c.gridy++;
        c.weightx = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        add(new JLabel("Profiling Status:"), c);

        c.gridx++;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        add(statusLabel, c);

        c.gridx++;
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        add(button, c);

        c.gridx++;
        add(idler, c);

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Only this row has weighty 1, so all extra vertical space goes to the tree.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(scrollPane, c);

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        add(dumpButton, c);

        // Hidden until a session starts; start is called here once, apart from any profiling
        // session.
        idler.setVisible(false);
        setBorder(new EmptyBorder(6, 6, 6, 6));

        button.addActionListener(buttonListener);
        dumpButton.addActionListener(buttonListener);
        
        idler.start();
    }
}
