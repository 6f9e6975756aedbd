/*
 * A LocationPane whose UI is always a MyK12ShareLocationPaneUI, with a helper that shows it in a
 * modal dialog and a main that runs that dialog on its own. updateUI installs that UI type and
 * getUI casts back to it, so the two must stay in step.
 */
package com.t4l.export;

import com.obberex.plaf.LocationPaneUI;
import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;
import com.obberex.util.JVM;
import com.t4l.Application;
import com.t4l.awt.MiscAWT;
import com.t4l.online.MockWebBlender;
import com.t4l.prefs.PreferenceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class MyK12ShareLocationPane extends LocationPane {
	
	private static final String uiClassID = "MyK12ShareLocationPaneUI";
	
	/**
	 * Returns only after the modal dialog is hidden. Escape, or Command-period on a Mac, only
	 * hides it, while closing the window disposes it.
	 */
	public static void showDialog(final Frame parent) {
		final JDialog dialog = new JDialog(parent);
		dialog.setTitle("My K12Share");
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		//hit the 'esc' key to close the dialog
		AbstractAction escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		// The Escape keystroke maps to itself as the action key. On a Mac, the Command-period
		// keystroke maps to that same key, so both run escapeAction.
		dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, escapeKey);
		dialog.getRootPane().getActionMap().put(escapeKey, escapeAction);
		if(JVM.isMac) {
			dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(commandPeriodKey, escapeKey);
		}
		
		dialog.getContentPane().add(new MyK12ShareLocationPane());
		dialog.pack();
		
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
	
	public MyK12ShareLocationPane() {
		// Each pane gets its own new history, selection model and graphic cache.
		this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
	}
	
	public MyK12ShareLocationPane(LocationHistory directoryStack, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(directoryStack, selectionModel, graphicCache);
	}
	
	@Override
	public String getUIClassID() {
		return uiClassID;
	}
	
	@Override
	public void updateUI() {
		// RuntimeExceptions pass through unchanged. Any other Throwable becomes the cause of a new
		// RuntimeException, because updateUI cannot declare checked exceptions.
		try {
			setUI(new MyK12ShareLocationPaneUI(this));
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(Throwable t) {
			RuntimeException e = new RuntimeException();
			e.initCause(t);
			throw e;
		}
	}
	
	public void setUI(MyK12ShareLocationPaneUI newUI) {
		super.setUI(newUI);
	}

	public MyK12ShareLocationPaneUI getUI() {
		// The cast holds as long as the UI was installed through updateUI or this typed setUI.
		return (MyK12ShareLocationPaneUI) this.ui;
	}

	@Override
	public LocationPaneUI getLocationPaneUI() {
		return getUI();
	}
	
	public static void main(String[] args) throws IOException {
		// Preferences, a MockWebBlender runtime and the look and feel are set up before any Swing
		// work.
		PreferenceManager.initialize("DemoGUI", "DemoGUIHidden");
		Application.runtimeInstance = new MockWebBlender();
		Application.setLookAndFeel();
		
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			@Override
			public void run() {
				// The frame is never shown; it only parents the dialog. Because showDialog blocks
				// until the modal dialog is hidden, System.exit ends the demo once the user closes
				// it.
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				
				MyK12ShareLocationPane.showDialog(frame);
				
				System.exit(0);
			}
		});
	}
}
