package com.t4l.doc.swing;

import com.t4l.window.WindowManager;

import javax.swing.SwingUtilities;

public abstract class MultiFrameApplication extends ApplicationFrame {
	/** Stubbed serial id number */
	private static final long serialVersionUID = 1L;

	public MultiFrameApplication(String s) {
		super(s);
	}

	public MultiFrameApplication() {
		super();
	}

	/**
	 * Asks to close the whole project when only one frame is left; otherwise
	 * tries to close just this frame.
	 */
	public void doClose() {
		WindowManager.preparingDialog();
		if (count() == 1) {
			askToCloseProject();
		} else {
			WindowManager.tryToClose(this, true);
		}
	}
	
	protected abstract void closeProject();

	protected void askToCloseProject() {
		// Asking runs on a separate thread. Only closeProject runs back on the event thread, and
		// invokeAndWait blocks the asking thread until it finishes.
		Thread askToCloseThread = new Thread() {
			public void run() {
				boolean canClose = WindowManager
						.askToClose(getDocumentEditor(), true, MultiFrameApplication.this);
				if (canClose) {
					try { // Completely close it down
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								closeProject();
							}
						});
					} catch (Exception e) {
					}
				}
			}
		};
		askToCloseThread.start();
	}

}
