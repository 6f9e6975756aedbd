/*
 * Reports edits to a text field as action events. Enter commits at once, losing focus commits, and
 * any other key queues commitRunnable, which reposts itself on the event queue until
 * getKeyTypeWait milliseconds pass with no key press and then commits. commit compares getData
 * before and after commitData and fires when the value changed, so subclasses shape events by
 * overriding getData and commitData, plus the arrow and keyTyped hooks.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DataTextField extends JTextField {

	/**
	 * Created lazily; addActionListener ignores duplicates.
	 */
	Vector listeners;//ActionListeners

	/**
	 * The idle time in milliseconds after the last key press before a pending commit runs.
	 */
	protected long getKeyTypeWait () {
		return 2500;
	}

	/**
	 * The timestamp of the last keyPressed event; -1 before any key.
	 */
	long lastKeyPressedAt = -1;
	/**
	 * Keeps at most one commitRunnable queued at a time.
	 */
	boolean runnableIsWaiting;
	/**
	 * For example, after a key at 10000, runs at 10100 see 100 ms, which is not above 2500, and
	 * repost. The first run after 12500 commits without replacing the text.
	 */
	Runnable commitRunnable = new Runnable () {
		public void run () {
			long t = System.currentTimeMillis();
			synchronized (this) {
				runnableIsWaiting = false;
				if (t - lastKeyPressedAt > getKeyTypeWait()) {
					commit(false);
				} else if (!runnableIsWaiting) {
					runnableIsWaiting = true;
					SwingUtilities.invokeLater(commitRunnable);
				}
			}
		}
	};
	KeyListener keyListener = new KeyAdapter () {
		public void keyTyped (KeyEvent e) {
			DataTextField.this.keyTyped(e);
		}
		public void keyPressed (KeyEvent e) {
			// Every key, including Enter and the arrows, updates the timestamp, so a pending
			// commit keeps waiting.
			lastKeyPressedAt = e.getWhen();
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				commit(true);
			} else if (e.getKeyCode() == KeyEvent.VK_UP) {
				upArrow(e);
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				downArrow(e);
			} else {
				// Keys other than Enter and the arrows queue a delayed commit unless one is
				// already queued.
				synchronized (this) {
					if (!runnableIsWaiting) {
						runnableIsWaiting = true;
						SwingUtilities.invokeLater(commitRunnable);
					}
				}
			}
		}
	};
	public void removeActionListener (ActionListener a) {
		if (listeners == null) {
			return;
		}
		listeners.remove(a);
	}
	public void addActionListener (ActionListener a) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (listeners.contains(a)) return;
		listeners.add(a);
	}
	/**
	 * Listeners are called synchronously in order, with id 0 and the command "int changed".
	 */
	protected void fireActionEvent () {
		if (listeners == null) {
			return;
		}
		for (int a = 0; a < listeners.size(); a++) {
			((ActionListener)listeners.elementAt(a)).actionPerformed(new ActionEvent(this, 0, "int changed", 0));
		}
	}
	
	public DataTextField () {
		super();
		initialize();
	}
	public DataTextField (int columns) {
		super(columns);
		initialize();
	}

	private void initialize() {
		// Seeds the last committed text, so a commit before any edit fires nothing from
		// commitData.
		lastCommittedText = getText();
		addKeyListener(keyListener);
		addFocusListener(new FocusListener () {
			public void focusGained (FocusEvent e) {
			}
			public void focusLost (FocusEvent e) {
				commit(false);
			}
		});
	}
	protected void downArrow (KeyEvent e) {}
	protected void upArrow (KeyEvent e) {}
	protected void keyTyped (KeyEvent e) {
	}
	/**
	 * A null-aware comparison: fires when exactly one of the old and new values is null, or when
	 * both are non-null and unequal; when both are null it fires nothing.
	 */
	final public void commit (boolean shouldReplaceText) {
		Object oldData = getData();
		commitData(shouldReplaceText);
		Object newData = getData();
		if (oldData == null && newData == null) return;
		if (oldData == null || newData == null) fireActionEvent();
		else if (!oldData.equals(newData)) fireActionEvent();
	}
	public Object getData () {
		return getText();
	}
	/**
	 * Restores the previous selection ends only where they still fall inside the new text. For
	 * example, a selection from 3 to 5 with new text "abcd" keeps the start at 3 but not the end.
	 */
	public void setText (String s) {
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		
		super.setText(s);
		
		if( s != null && selectionStart >= 0 && selectionStart < s.length()) 
			setSelectionStart(selectionStart);
		if( s != null && selectionEnd >= 0 && selectionEnd < s.length())
			setSelectionEnd(selectionEnd);
	}
	private String lastCommittedText;
	/**
	 * The default ignores shouldReplaceText; subclasses receive true from Enter and false from
	 * focus loss or the idle timer.
	 */
	protected void commitData (boolean shouldReplaceText) {
		// By default this fires only when the text differs from the text at the last commit, and
		// commit may then fire a second time when getData changes.
		String text = getText();
		if (Objects.equals(lastCommittedText, text)) return;
		lastCommittedText = text;
		fireActionEvent();
	}

}
