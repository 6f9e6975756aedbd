/*
 * Records keyboard and mouse input as a space-separated command string in the roaming preference
 * under prefKey, or replays a stored string with java.awt.Robot, chosen through stateChanged
 * whenever the Debugger ROBOT mask is on. With no stored string, init registers a global AWT event
 * listener that feeds recordEvent, which turns each press, release or move into a command and
 * saves the whole string after every event. With a stored string, init splits it into commands and
 * a background thread performs them at their recorded offsets, then clears the ROBOT mask. Turning
 * the mask off unregisters the recorder, so once any event was saved the next turn-on replays it.
 */
package com.t4l.debug;

import com.t4l.prefs.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RobotChangeListener implements ChangeListener {
    /**
     * Raw string read from preferences in init; null there is what selects recording over replay.
     */
    String savedPath;
    boolean ready = false;
    boolean record;
    /**
     * Tokens of the saved string, read in groups: command name, time offset, then one or two
     * arguments.
     */
    String[] commands;
    /**
     * When of the first recorded event; zero means none yet, and every recorded time is an offset
     * from it.
     */
    long baseTime;
    /**
     * Non-null only while recording, so stateChanged knows there is a listener to unregister.
     */
    AWTEventListener recordListener;

    public RobotChangeListener() {
    }

    /**
     * The whole string is read from preferences and written back on each event, so the recording
     * survives between runs; event ids not handled below leave desc empty and nothing is saved.
     */
    private void recordEvent(AWTEvent event) {
        if (!Debugger.getMask(Debugger.Mask.ROBOT)) {
            return;
        }

        String desc = "";

        if (event instanceof MouseEvent) {
            MouseEvent m = (MouseEvent) event;
            Point p = m.getPoint();
            // Robot works in screen coordinates, so the component-relative point is converted in
            // place.
            SwingUtilities.convertPointToScreen(p, (Component) m.getSource());

            // Example: a first event with when 1000 sets baseTime, and a button 1 press at 1250 is
            // then saved as mouse.press 250 1.
            if (baseTime == 0) {
                baseTime = m.getWhen();
            }

            if (m.getID() == MouseEvent.MOUSE_DRAGGED || m.getID() == MouseEvent.MOUSE_MOVED) {
                // The doubled space is harmless: StringTokenizer skips runs of spaces, so this
                // still yields four tokens.
                desc = "mouse.move " + (m.getWhen() - baseTime) + " " + " " + p.x + " " + p.y;
            } else if (m.getID() == MouseEvent.MOUSE_PRESSED) {
                desc = "mouse.press " + (m.getWhen() - baseTime) + " " + m.getButton();
            } else if (m.getID() == MouseEvent.MOUSE_RELEASED) {
                desc = "mouse.release " + (m.getWhen() - baseTime) + " " + m.getButton();
            }

        } else if (event instanceof KeyEvent) {
            KeyEvent key = (KeyEvent) event;

            if (baseTime == 0) {
                baseTime = key.getWhen();
            }

            if (key.getID() == KeyEvent.KEY_PRESSED) {
                desc = "key.press " + (key.getWhen() - baseTime) + " " + key.getKeyCode();
            } else if (key.getID() == KeyEvent.KEY_RELEASED) {
                desc = "key.release " + (key.getWhen() - baseTime) + " " + key.getKeyCode();
            }
        }

        if (desc.length() > 0) {
            String soFar = PreferenceManager.roaming.getString(prefKey, "");

            // The separator goes only between commands, so the first command gets no leading
            // space.
            if (soFar.length() > 0) {
                soFar += " ";
            }

            soFar += desc;

            PreferenceManager.roaming.setString(prefKey, soFar);
        }
    }

    String prefKey = "robot.path";
    static int idCtr = 0;

    private void init() {
        if (this.ready) {
            return;
        }

        // Null means nothing was ever saved and selects recording; any stored string selects
        // replay, and an empty one replays nothing and just clears the mask.
        savedPath = PreferenceManager.roaming.getString(this.prefKey, null);

        if (savedPath == null) {
            record = true;
            AWTEventListener listener = new AWTEventListener() {
                public void eventDispatched(AWTEvent event) {
                    recordEvent(event);
                }
            };
            // The three masks are distinct bits, so adding them gives the same value as OR-ing
            // them.
            final long mask = AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK;

            Toolkit.getDefaultToolkit().addAWTEventListener(listener, mask);
            recordListener = listener;
        } else {
            StringTokenizer tk = new StringTokenizer(savedPath);
            Vector<String> dump = new Vector<String>();

            while (tk.hasMoreTokens()) {
                dump.add(tk.nextToken());
            }

            commands = dump.toArray(new String[dump.size()]);
            // Replay sleeps between commands, so it runs on its own thread rather than the
            // caller's.
            Thread t = new Thread() {
                public void run() {
                    try {
                        Robot robot = new Robot();
                        // Offsets are measured from this start, so gaps between commands keep
                        // their recorded lengths.
                        long t = System.currentTimeMillis();

                        for (int i = 0; i < commands.length;) {
                            // The second token of every group is its offset, whatever the command.
                            long time = Long.parseLong(commands[i + 1]);

                            while (System.currentTimeMillis() < (t + time)) {
                                long dt = time - (System.currentTimeMillis() - t);

                                // Time can pass between the loop test and this line; the clamp
                                // keeps Thread.sleep from getting a negative value, which it
                                // rejects.
                                if (dt < 0) {
                                    dt = 0;
                                }
                                try {
                                    Thread.sleep(dt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Checked before each command, so turning the ROBOT mask off stops
                            // replay partway through.
                            if (!Debugger.getMask(Debugger.Mask.ROBOT)) {
                                return;
                            }

                            if (commands[i].startsWith("mouse")) {

                                if (commands[i].endsWith("press")) {
                                    robot.mousePress(InputEvent.BUTTON1_MASK);
                                    // Press and release groups hold three tokens (name, offset,
                                    // button); a move group holds four (name, offset, x, y).
                                    i += 3;
                                } else if (commands[i].endsWith("release")) {
                                    robot.mouseRelease(InputEvent.BUTTON1_MASK);
                                    i += 3;
                                } else if (commands[i].endsWith("move")) {
                                    int x = Integer.parseInt(commands[i + 2]);
                                    int y = Integer.parseInt(commands[i + 3]);

                                    robot.mouseMove(x, y);
                                    i += 4;
                                } else {
                                    throw new RuntimeException("Unrecognized command \"" + commands[i] + "\"");
                                }
                            } else if (commands[i].startsWith("key")) {
                                if (commands[i].endsWith("press")) {
                                    robot.keyPress(Integer.parseInt(commands[i + 2]));
                                    i += 3;
                                } else if (commands[i].endsWith("release")) {
                                    robot.keyRelease(Integer.parseInt(commands[i + 2]));
                                    i += 3;
                                } else {
                                    throw new RuntimeException("Unrecognized command \"" + commands[i] + "\"");
                                }
                            } else {
                                throw new RuntimeException("Unrecognized command \"" + commands[i] + "\"");
                            }
                        }
                    } catch (RuntimeException e) {
                        // Parse errors and short groups surface as RuntimeExceptions; printing
                        // every token first shows which saved string failed before the error
                        // propagates.
                        for (int i = 0; i < commands.length; i++) {
                            System.err.println(commands[i] + " ");
                        }

                        System.err.println();

                        throw e;
                    } catch (AWTException e) {
                        e.printStackTrace();
                    }

                    // Reached after a full replay or a failed Robot constructor, but not after the
                    // early return above or a rethrown error.
                    Debugger.setMask(Debugger.Mask.ROBOT, false);
                }
            };

            t.start();
        }
    }

    public void stateChanged(ChangeEvent e) {
        // Starts recording or replay when the ROBOT mask turns on, and stops recording when it
        // turns off.
        if (Debugger.getMask(Debugger.Mask.ROBOT)) {
            init();
        } else if (recordListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(recordListener);
            recordListener = null;
        }
    }
}
