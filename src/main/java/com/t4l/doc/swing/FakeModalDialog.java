/*
 * Imitates a modal dialog with a non-modal JDialog. While it is visible, an owning
 * ApplicationFrame is blocked with the default cursor and has its menu bar disabled, and a window
 * listener brings the dialog back to the front whenever the owner is activated. setVisible, show
 * and hide each apply or undo these steps, and do nothing when the visibility already matches.
 * Owners that are not an ApplicationFrame get a one-time warning and only the listener.
 */
package com.t4l.doc.swing;

import com.t4l.error.ErrorManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public class FakeModalDialog extends JDialog {
	
	Cursor defaultCursor = Cursor.getDefaultCursor();
	
	protected Frame frame;

	public FakeModalDialog(Frame f) throws HeadlessException {
		super(f, false);
		initialize(f);
	}
	
	public FakeModalDialog(Frame f, String title) throws HeadlessException {
		super(f, title, false);
		initialize(f);
	}
	
	private void initialize(Frame f) {
		if(!(f instanceof ApplicationFrame )) {
			String name = null;
			// With a null owner the name stays null, so the warning ends in "null".
			if(f != null) name = f.getClass().getName();
			ErrorManager.printOnce("Warning: the FakeModalDialog class is designed to work with the ApplicationFrame.  It was instead attached to a "+name);
		}
		frame = f;
	}

	/**
	 * Keeps the dialog above its owner: activating the owner calls toFront on the dialog.
	 */
	WindowListener puller = new WindowAdapter(){
		public void windowActivated(WindowEvent e) {
			toFront();
		}
	};
	
	public void setVisible(boolean b){
		if(b == isVisible()) return;
		
		if(b){
			if(frame instanceof ApplicationFrame){
				((ApplicationFrame)frame).block(defaultCursor);	
				((ApplicationFrame)frame).getJMenuBar().setEnabled(false);
			}
			if(frame != null) frame.addWindowListener(puller);
		}else{
			if(frame instanceof ApplicationFrame){
				((ApplicationFrame)frame).unBlock();
				((ApplicationFrame)frame).getJMenuBar().setEnabled(true);
			}
			if(frame != null) frame.removeWindowListener(puller);
		}
		super.setVisible(b);
	}
	
	public void show(){
		
		if(isVisible()) return;
		
		if(frame instanceof ApplicationFrame){
			((ApplicationFrame)frame).block(defaultCursor);
			((ApplicationFrame)frame).getJMenuBar().setEnabled(false);
		}
		
		if(frame != null) frame.addWindowListener(puller);
		super.show();
	}
	
	public void hide(){
		// This checks the dialog's visibility.
		if(!isVisible()) return;
		
		if(frame instanceof ApplicationFrame){
			((ApplicationFrame)frame).unBlock();
			((ApplicationFrame)frame).getJMenuBar().setEnabled(true);
		}
		
		if(frame != null) frame.removeWindowListener(puller);
		super.hide();
	}
}
