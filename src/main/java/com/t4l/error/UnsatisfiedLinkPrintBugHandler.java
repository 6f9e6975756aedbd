package com.t4l.error;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

/**Handles the UnsatisfiedLinkError about getDefaultPrinterName that can occur
 * while printing, by disrupting the event queue.
 *
 */
public class UnsatisfiedLinkPrintBugHandler implements ErrorHandler{
	/**
	 * Only an UnsatisfiedLinkError whose message mentions getDefaultPrinterName is handled; any
	 * other throwable returns false.
	 */
	public boolean handleThrowable(Object src, Throwable t) {
		if(!(t instanceof UnsatisfiedLinkError))return false;
		String message=t.getMessage();
		if(message.contains("getDefaultPrinterName")){
			disruptEventQueue("An error occurred while printing.");
			return true;
		}
		return false;
	}
	
	/**Posts an event that kills the event dispatch thread with a ThreadDeath
	 * when it is dispatched, after scheduling the given error message (if any)
	 * to be shown.
	 */
	public static void disruptEventQueue(String errorMessage){
		EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // The event is queued rather than thrown directly, so the ThreadDeath happens on the event
        // dispatch thread while the event is being dispatched.
        eq.postEvent(new DisruptEvent(eq,0,errorMessage));
	}
	
	/**An event that throws a ThreadDeath when its source is requested
	 * during dispatch.
	 *
	 */
	static class DisruptEvent extends AWTEvent{
		String errorMessage;
		private DisruptEvent(Object source, int id, String errorMessage) {
			super(source, id);
			this.errorMessage=errorMessage;
		}
		protected void consume() {
			super.consume();
		}
		public int getID() {
			return super.getID();
		}
		public Object getSource() {
			// Only a call made from inside dispatchEvent kills the thread; other callers, such as
			// logging, get the normal source.
			String s=ErrorManager.getStackTrace();
			if(s.indexOf("dispatchEvent")!=-1){
				if(errorMessage!=null){
					Runnable showError=new Runnable(){
						public void run() {
							ErrorManager.showErrorDialog(errorMessage);							
						}
					};
					// Scheduled before the throw so the dialog still appears on the replacement
					// dispatch thread.
					SwingUtilities.invokeLater(showError);
				}
				throw new ThreadDeath();
			}
			return super.getSource();
		}
		protected boolean isConsumed() {
			return super.isConsumed();
		}
		public String paramString() {
			return super.paramString();
		}
		public void setSource(Object newSource) {
			super.setSource(newSource);
		}
		public String toString() {
			return super.toString();
		}
	}
}
