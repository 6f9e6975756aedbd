/*
 * Audio entry that speaks text instead of playing a clip. The text comes from a text box in a
 * document, found through a stored id, or from the stored string when no box matches. getTTS
 * resolves the text and writes it back, and play waits for a start time, then passes that text to
 * TTS.
 */
package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import javax.swing.SwingUtilities;

public class TTSEntry extends AudioEntry {

	public String toString(){ return "TTSEntry[name=\"" + getName() + "\" looping=" + isLooping() + " string=\"" + getString() + "\" id=" + getTextBoxID() + "]"; }
	public static final String TEXT_BOX_DOCUMENT_KEY = "text box document";
	/**
	 * Copies all values from toClone, among them the text, text box id and text box root.
	 */
	public TTSEntry(TTSEntry toClone){
		super();
		assignValues(toClone, true);
	}
	public TTSEntry(Document doc){
		setTextBoxRoot(doc);
	}
	//construction
	public TTSEntry(){
		super();
	}

	public DocumentNode cloneNode(){
		return new TTSEntry(this);
	}

	/**
	 * Prefers the linked box's name; without a stored id or a matching node, the inherited name is
	 * used.
	 */
	public String getName(){
		VisualMember vtb = getTextBox(getTextBoxRoot());
		if (vtb != null){
			return vtb.getName();
		}
		return super.getName();
	}

	public Document getTextBoxRoot(){
		return (Document)getTransientValue(TEXT_BOX_DOCUMENT_KEY);
	}
	public void setTextBoxRoot(Document doc){
		setTransientValue(TEXT_BOX_DOCUMENT_KEY, doc);
	}


	/**
	 * Starts from the stored text. A bubble is unwrapped to its child at index 1 and a scroll pane
	 * to its child at index 0, and the live text wins only if a text box is reached. The result is
	 * stored back, so getString returns what was last spoken.
	 */
	public String getTTS(){
		String textToTalk = (String)getValue(TEXT_KEY);
		VisualMember vtb = getTextBox(getTextBoxRoot());
		if (vtb != null){
			if (vtb instanceof VisualBubble)
				vtb = (VisualMember)vtb.getChildAt(1);

			if (vtb instanceof VisualScrollPane)
				vtb = (VisualMember)vtb.getChildAt(0);

			if (vtb instanceof VisualTextBox){
				VisualTextBox vTextBox = (VisualTextBox)vtb;
				textToTalk = vTextBox.getTextBox().getText();
			}
		}
		setValue(TEXT_KEY, textToTalk);
		return textToTalk;
	}
	public double getDuration(){
		// Reports -1 rather than a length.
		return -1;
	}
	public void play(boolean blocking, final long startTime){

		Runnable runnable = new Runnable(){
			public void run(){
				// Polls every 25 ms until the wall clock reaches startTime; an interrupt only
				// yields, and the wait goes on.
				while( System.currentTimeMillis()<startTime){
					try{
						Thread.sleep(25);
					}catch (InterruptedException ie){
						Thread.yield();
					}
				}

				String s = getTTS();
				if (s != null){
					TTS.setText(s);
					TTS.start();
				}

			}
		};
		// When blocking, the wait and the speech run on the caller's thread; otherwise a new
		// thread does both.
		if (blocking){
			runnable.run();
		}else{
			new Thread(runnable).start();
		}
	}

	public void stop(){
		TTS.stop();
	}
	public void stopPlaying(){
		TTS.stop();
	}
	public static final String TEXT_BOX_ID_KEY = "text box id";
	public static final String TEXT_KEY = "text";

	public long getTextBoxID(){
		// Returns Long.MIN_VALUE if no id was ever stored.
		Number n = (Number)getValue(TEXT_BOX_ID_KEY);
		if (n == null)
			return Long.MIN_VALUE;
		return n.longValue();
	}
	public void setTextBoxID(long id){
		setValue(TEXT_BOX_ID_KEY, new Long(id));
	}
	public String getString(){
		return (String)getValue(TEXT_KEY);
	}
	public void setString(String string){
		setValue(TEXT_KEY, string);
	}
	/**
	 * Long.MIN_VALUE marks an unset id, so any stored id is looked up. Only a VisualTextBox or
	 * VisualScrollPane is returned; any other node gives null.
	 */
	public VisualMember getTextBox(Document doc){
		long id = getTextBoxID();
		if (id > Long.MIN_VALUE){
			DocumentNode dn = doc.getObjectByID(id,false);
			if (dn instanceof VisualTextBox){
				return (VisualTextBox)dn;
			}else if (dn instanceof VisualScrollPane){
				return (VisualScrollPane)dn;
			}
		}
		return null;
	}
}
