package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class ExitManager {
	/**Programs that can be quit should use this method to integrate
	 * with the underlying operating system appropriately.
	 * 
	 * If a null {@link KeyStroke} is provided, the menu item
	 * will receive no {@link KeyStroke}.
	 * 
	 * @return A quit action that can be assigned to a menu, or null
	 * if the operating system already integrates the action
	 * (e.g. Cmd-Q on OS X).
	 */
	public static Action addExitHandler(){
		KeyStroke acc=null;
		// Alt-F4 is set as the shortcut only on Windows; elsewhere the action has no shortcut.
		if(OSTricks.usingWindows) acc=KeyStroke.getKeyStroke(KeyEvent.VK_F4,KeyEvent.ALT_MASK);
		return addExitHandler(new ExitHandler() {
										public void exit() {
											System.out.println("Received request to exit the application.");
											WindowManager.tryToQuit(true,false);
										}
							}
					,acc
			);
	}
	/**
	 * Tries the Mac quit hooks in turn; any Throwable, including a missing class, moves on to the
	 * next option. A null return means the system quit command already calls the handler.
	 */
	public static Action addExitHandler(final ExitHandler h,KeyStroke shortcut){
		try{
			new Mac141QuitHandler(h);
			return null;
		}catch(Throwable t){}
		try{
			new Mac131QuitHandler(h);
			return null;
		}catch(Throwable t){}

		Action exitAction = new AbstractAction("exit") {
			public void actionPerformed(ActionEvent e) {
				h.exit();
			}
		};
		exitAction.putValue(Action.NAME,Strings.Get("exit"));
		if(shortcut!=null) exitAction.putValue(Action.ACCELERATOR_KEY,shortcut);
		return exitAction;
	}
}
