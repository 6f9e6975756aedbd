/*
 * Speaks what lies under the mouse once it rests. eventDispatched records the latest mouse event
 * and its time, and a background thread checks every 500 ms. Once that event is older than
 * eventTimer, the thread finds the deepest component at the point and derives text through
 * fallbacks: list selection, tooltip, component name, accessible names and description, text
 * component contents, then a combo-box button's item. New text stops current speech and is spoken
 * only while the foremost frame is focused. getDefaultInterface hands out one lazily created
 * instance, and setRunning starts or ends the thread.
 */
package com.t4l.audio.tts;

import com.t4l.debug.Debugger;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Nameable;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

public class TalkingInterface implements AWTEventListener {
	/*********************************************
	 * Static handling of a single instance
	 */
	private static TalkingInterface runtimeInterface;
	public static final TalkingInterface getDefaultInterface(){
		if (runtimeInterface == null){
			runtimeInterface = new TalkingInterface();
		}
		return runtimeInterface;
	}

	/******************************************************
	 * Implementation
	 */
	long eventTimer = 500l;
	long lastEvent = -1;
	MouseEvent currentEvent;
	Object lastTextSource = null;
	String lastText = "";
	boolean run = true;
	TalkingInterface() {}

	Runnable talkingRunnable = new Runnable(){
		boolean output = false;
		public void run(){
			while(run){
				long current = System.currentTimeMillis();
				if (currentEvent != null && ((current - lastEvent)) > eventTimer){
					//process last event
					Object src = currentEvent.getSource();
					Point p = currentEvent.getPoint();
					String text = null;
					// A JDialog is not a JComponent, so its content pane is used for the deep
					// lookup below.
					if (src instanceof JDialog){
						src = ((JDialog)src).getContentPane();
					}
					if (src instanceof JComponent){
						Object fa = ((JComponent)src).findComponentAt(p);
						if (fa != null){
							src = fa;
						}
					}
					if (src instanceof JComponent){
						JComponent jc = (JComponent)src;
						// When output is set, prints the component's class hierarchy and the
						// result of each step.
						if (output){
							Class currentClass = src.getClass();
							String indent = "";
							while (currentClass != Object.class){
								System.out.println(indent + currentClass.getName());
								currentClass = currentClass.getSuperclass();
								indent += "\t";
							}
						}
						if (src instanceof JList){
							Object v = ((JList)src).getSelectedValue();
							if (v instanceof String){
								text = ((String)v);
							}else if (v instanceof JLabel){
								text = ((JLabel)v).getText();
							}else if (v instanceof Nameable){
								text = ((Nameable)v).getName();
							}else if (v instanceof LocalizedString){
								text = ((LocalizedString)v).getLocalizedText();
							}else{
								if (output){
									if (v != null){
										System.out.println("	" + v.getClass().getName());
									}
								}
							}
							if (output){
								System.out.println("	list: \"" + text + "\"");
							}
						}
						// The tooltip comes first; the component name is used only when no
						// non-empty tooltip exists.
						if (text == null && jc.getToolTipText() != null && !jc.getToolTipText().equals("")){
							text = jc.getToolTipText();
							if (output){
								System.out.println("	tooltip: \"" + text + "\"");
							}
						}else if (text == null){
							text  = jc.getName();
							if (output){
								System.out.println("	name: \"" + text + "\"");
							}
							if (text != null){
								//take out code that probably is not text
								boolean foundWhiteSpace = false;
								boolean foundPeriod = false;
								for (int charIndex=0; charIndex<text.length(); charIndex++){
									char ch = text.charAt(charIndex);
									if (Character.isWhitespace(ch)){
										foundWhiteSpace = true;
									}else if (ch == '.'){
										foundPeriod = true;
									}
								}
								if (foundPeriod && !foundWhiteSpace){
									text = null;
								}
							}
						}
						AccessibleContext ac = jc.getAccessibleContext();
						if (text == null && ac != null){
							AccessibleSelection as = ac.getAccessibleSelection();
							if (as != null){
								int selectionCount = as.getAccessibleSelectionCount();
								// Takes the first selected child with a non-null accessible name,
								// then falls back to the component's own accessible name.
								for (int i = 0; i<selectionCount; i++){
									if (as.getAccessibleSelection(i) != null){
										AccessibleContext sc = as.getAccessibleSelection(i).getAccessibleContext();
										if (sc != null){
											text = sc.getAccessibleName();
											if (text != null){
												break;
											}
										}

									}
								}
							}
							if (text == null){
								text = ac.getAccessibleName();
							}
							if (output){
								System.out.println("	accessible: \"" + text + "\"");
							}
						}
						if (text == null && ac != null){
							text = ac.getAccessibleDescription();
							if (output){
								System.out.println("	accessible description: \"" + text + "\"");
							}
						}


					}
					// This check sits outside the chain above, so a text component's contents
					// replace any text found earlier, the tooltip included.
					if (src instanceof JTextComponent){
						JTextComponent te = (JTextComponent)src;
						text = te.getText();
						if (output){
							System.out.println("	textcomponent: \"" + text + "\"");
						}
					}
					if (text == null || text.length() == 0){
						// Matches combo-box arrow buttons by class name and asks them for their
						// combo box through reflection; any failure leaves text unchanged.
						if (src.getClass().getName().indexOf("ComboBoxButton") != -1){
							try {
								Method m = src.getClass().getDeclaredMethod("getComboBox");
								Object comp = m.invoke(src);
								if (comp instanceof JComboBox){
									Object item = ((JComboBox)comp).getSelectedItem();
									if (item instanceof JLabel){
										text = ((JLabel)item).getText();
									}else if (item instanceof String){
										text = (String)item;
									}
								}
							}catch (Throwable th){}
							if (output){
								System.out.println("	comboboxbutton: \"" + text + "\"");
							}
						}
					}
					if (text == null){
						if (Debugger.isDebugging()){
							System.err.println("Couldn't read anything for " + src);
						}
					}
					// Speaks when the source changed or the text differs ignoring case, so resting
					// again on the same component stays silent. lastText keeps the raw text,
					// before any HTML is converted.
					if (text != null && (lastTextSource == null || lastTextSource != src || !lastText.equalsIgnoreCase(text))){
						lastTextSource = src;
						lastText = text;
						if (text.indexOf("<html>") != -1) text = HTMLUtils.HTMLtoText(text);
						// Current speech is cut before focus is checked, so it stops even when the
						// frame is not focused.
						TTS.stop();

						if (WindowManager.isForemostFrameFocused()){
							TTS.setText(text);
							TTS.start();
						}
					}
					// Marks the event handled, so one rest gives at most one speech attempt.
					currentEvent = null;
				}
				try{
					Thread.sleep(500);
				}catch (InterruptedException ie){
					ie.printStackTrace();
				}
			}
		}
	};
	Thread talkingThread;
	/**
	 * A Thread cannot be started twice, so a live thread is left alone.
	 */
	private void startThread(){
		if (talkingThread == null){
			talkingThread = new Thread(talkingRunnable, "Talking Interface");
		}
		if (talkingThread.isAlive()){
			return;
		}
		talkingThread.start();
	}
	public void setRunning(boolean b){
		run = b;
		if (run){
			startThread();
		}else{
			// Dropping the reference lets the next setRunning(true) make a new thread; the old
			// loop exits at its next check of run.
			talkingThread = null;
		}
	}
	/**
	 * Casts every event to MouseEvent, so the listener must be registered for mouse events only.
	 * Each call replaces the pending event and restarts the rest timer.
	 */
	public void eventDispatched(AWTEvent event){
		lastEvent = System.currentTimeMillis();
		currentEvent = (MouseEvent)event;

	}
}
