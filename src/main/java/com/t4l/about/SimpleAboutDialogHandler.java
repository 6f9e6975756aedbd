/*
 * Builds an About panel once in the constructor and shows it in a dialog on request. The panel
 * holds the product image, with the about text and a session-log link laid over it, and an
 * unregister button below. aboutDialogRequested creates the dialog lazily, rebuilding it whenever
 * the foremost frame has changed. It then loads the image, fills in the registration code and
 * shows the dialog from a worker thread. A debugger change listener keeps the unregister button's
 * visibility in step with the UNREGISTER mask, and a mouse listener on the image closes the dialog
 * on a click, or asks for the debugger password after an Alt-then-Ctrl click sequence near the
 * left edge.
 */
package com.t4l.about;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLink;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.SessionManager;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** SimpleAboutDialogHandler is used to display the about dialog, with the option
 *  to remove the current registration info.
 */
class SimpleAboutDialogHandler implements AboutDialogHandler
{
	/**
	 * Built once; each new dialog that aboutDialogRequested creates gets this same panel added to
	 * it.
	 */
	JPanel        panel;
	/**
	 * Null until the first aboutDialogRequested call; the debugger listener checks for null, while
	 * the mouse and key listeners only fire once the dialog is showing.
	 */
	JDialog       dialog;
	String        dialogNameKey;
	/**
	 * Owner of the current dialog; replaced by the foremost frame whenever that changes.
	 */
	Frame         host;
	JButton       unregisterButton      = new JButton("Unregister");
	SimpleTextBoxComponent stbc;
	private final ChangeListener debuggerListener;

	ImagePanel    imagePanel;
	LocalizedString localizedText;
	TrialPeriodRegistrar registrar;
	
	class ImageMouseListener extends MouseAdapter
	{
		/**
		 * 0 means idle; 1 means an Alt-press within 16 pixels of the left edge has been seen and a
		 * Ctrl-press is awaited.
		 */
		int stage = 0;
		
		public void mousePressed(MouseEvent e)
		{
			if (!Debugger.isDebugging())
			{
				// Example: an Alt-press at x=5 sets stage 1, a following Ctrl-press at x=5 hides
				// the dialog and asks for the password, and any other press resets stage to 0;
				// nothing happens while debugging is already on.
				if (stage == 0 && e.isAltDown() && e.getX() < 16)
					stage = 1;
				else if (stage == 1 && e.isControlDown() && e.getX() < 16)
				{
					dialog.setVisible(false);
					stage = 0;
					Debugger.askPassword(host);
				}
				else
					stage = 0;
			}
		}
		/**
		 * Releasing at stage 0 closes the dialog, so an ordinary click dismisses it; at stage 1
		 * the dialog stays open so the Ctrl-press can follow.
		 */
		public void mouseReleased(MouseEvent e)
		{
			if (stage == 0)
			{
				dialog.setVisible(false);
			}
		}
	}
		
	public SimpleAboutDialogHandler(JFrame host, URL imgSource, TrialPeriodRegistrar registrar, String dialogNameKey, LocalizedString localizedText, Color textColor, Color linkColor)
	{
		this.localizedText = localizedText;
		this.registrar = registrar;
		this.dialogNameKey = dialogNameKey;
		// The link opens the session log with the OS; if that fails, the path is only printed to
		// standard output.
		LocalizedLink link = new LocalizedLink(Strings.getDefaultStrings(), "AboutDialogManager.OpenSessionLog", null);
		link.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { boolean b = OSTricks.openFile(SessionManager.getFile()); if (!b) System.out.println("OSTricks could not open \"" + SessionManager.getFile().getAbsolutePath() + "\""); } });
		if (linkColor != null) link.setForeground(linkColor);
		
		this.host = host;
		// Create a panel to hold the 'About' information.
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;

		imagePanel = new ImagePanel(imgSource)
		{
			// Made focus-traversable so the image can receive the Space or Enter presses that
			// close the dialog.
			public boolean isFocusTraversable() { return true; }
		};
		imagePanel.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent e){if ((e.getKeyChar() == ' ') || (e.getKeyCode() == KeyEvent.VK_ENTER)) dialog.setVisible(false);}});
		panel.add(imagePanel, c);

		Font font = UIManager.getFont("Panel.font");
		if (textColor ==null) textColor = Color.black;
		SimpleTextBox stb = new SimpleTextBox(font, localizedText.getLocalizedText() + "\n ", textColor, true);
		c.insets = new Insets(4,4,4,4);
		c.gridy ++;
		// Initial visibility follows the UNREGISTER debugger mask; debuggerListener keeps it in
		// sync afterwards.
		unregisterButton.setVisible(Debugger.getMask(Debugger.Mask.UNREGISTER));
		panel.add(unregisterButton, c);
		// Without a registrar the button stays in the layout but is disabled, so its action
		// listener, which dereferences registrar, cannot run.
		if (registrar == null)
		{
			unregisterButton.setText("No registrar available.");
			unregisterButton.setEnabled(false);
		}
	
		// Listen to mods on the debugger.
		debuggerListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				boolean b = Debugger.getMask(Debugger.Mask.UNREGISTER);
				if (unregisterButton.isVisible() != b)
				{
					unregisterButton.setVisible(b);
					// Repacks because showing or hiding the button changes the panel's preferred
					// size; skipped before any dialog exists.
					if (dialog != null) dialog.pack();
				}
			}
		};
		Debugger.addInstanceChangeListener(debuggerListener);
		
		// Hook up the button for unregistration of products.
		unregisterButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (registrar.isRegistered())
				{
					registrar.unregister();
					MessageDialog.showMessageDialog(SimpleAboutDialogHandler.this.host, "Registration information has been removed.");
					dialog.repaint();
				}
				else
				{
					MessageDialog.showMessageDialog(SimpleAboutDialogHandler.this.host, "There was no registration information to remove.");
				}
			}
		});

		// The image panel gets its own GridBagLayout so the text and link sit on top of the
		// picture.
		imagePanel.setLayout(new GridBagLayout());
		stb.setHorizontalAlignment(Application.ABOUT_DIALOG_BODY_TEXT_ALIGNMENT);
		stbc = new SimpleTextBoxComponent(stb, 300);
		// Application-supplied constraints override the default placement, which puts the text
		// across the bottom-left and the link at the bottom-right.
		if (Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS != null)
		{
			imagePanel.add(stbc, Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS);
		}
		else
		{
			c.insets = new Insets(6,6,6,6);
			c.anchor = GridBagConstraints.SOUTHWEST;
			c.gridy ++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			imagePanel.add(stbc, c);
		}
		if (Application.ABOUT_DIALOG_LINK_CONSTRAINTS != null)
		{
			imagePanel.add(link, Application.ABOUT_DIALOG_LINK_CONSTRAINTS);
		}
		else
		{
			c.insets = new Insets(6,6,6,6);
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.gridx ++;
			c.anchor = GridBagConstraints.SOUTHEAST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			imagePanel.add(link, c);
		}

		imagePanel.addMouseListener(new ImageMouseListener());
	}
	
	private void updateRegCode()
	{
		if (registrar != null)
		{
			if (registrar.isRegistered())
			{
				String regcode = registrar.normalize(registrar.getCode());
				String aboutText = localizedText.getLocalizedText() + "\n" + getCopyrightLine(regcode);
				stbc.setText(aboutText);
			}
		}
	}

	private String getCopyrightLine(String regcode)
	{
		// Tries the application-specific key first, such as "AboutDialogManager.infoCopyright2."
		// plus the application name, and falls back to the generic key when that returns null.
		String copyright = Strings.Get("AboutDialogManager.infoCopyright2." + Application.getApplicationName(), regcode);
		if (copyright == null) copyright = Strings.Get("AboutDialogManager.infoCopyright2", regcode);
		return copyright;
	}
	
	public void aboutDialogRequested()
	{
		Frame foremost = WindowManager.getForemostFrame();
		if (host == null) host = foremost;
		// Rebuilds on first use or when another frame has come to the front, so the dialog is
		// owned by the foremost frame; adding panel to the new dialog removes it from the old one.
		if (dialog == null || host != foremost)
		{
			host = foremost;
			dialog = new LocalizedDialog(host, Strings.getDefaultStrings(), dialogNameKey, true);
			dialog.getContentPane().add(panel);
			dialog.pack();
		}

		// A request while the dialog is already visible does nothing.
		if (!dialog.isVisible())
		{
			dialog.pack();
			
			// Load the image and show the dialog from a separate thread.
			Thread t = new Thread("Show About Dialog")
			{
				public void run()
				{
					imagePanel.callLazyConstructor();
					updateRegCode();
					dialog.invalidate();
					dialog.validate();
					dialog.pack();
					dialog.setResizable(false);
					dialog.setLocationRelativeTo(host);
					dialog.setVisible(true);
				}
			};
			t.start();
		}
	}
}
