package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The general interface with which all operations regarding
 * registration are conducted.
 */
public abstract class Registrar 
{
	
	/**
	 * Set only by showDialog, so registerOnline needs the dialog to have been shown first.
	 */
	RegistrationDialog dialog;
	
	
	public abstract String getApplicationName();
	public abstract String getText();
	
	/**
	 * Specifies the default action taken when the 
	 * dialog's purchase code button is pressed
	 */
	public void buyCode()
	{	OSTricks.openURL ("http://www.vendor.example/"
			+getApplicationName().toLowerCase()+"/");
	}
	
	/**
	 * Attempt to register online with the given code.
	 */
	public abstract boolean showRegisterOnline(String code);

	public abstract boolean isLockedDown();
	
	/**
	 * Used to determine whether or not to show the buy code button
	 */
	public boolean isPurchasable()
	{	return true;
	}
	
	public String registrationDialogTitle()
	{	return getApplicationName() + " "
			+Strings.Get ("Registrar.RegistrationDialogTitle");
	}
	
	/**
	 * Specifies the method for handling the actual text that came 
	 * from the dialog box.
	 */
	public abstract boolean canRegister();
	public abstract String normalize(String code);
	public abstract String register(String code, 
		String currentRegistrationNumber,
		boolean wasResponseForOnlineRegistration);
	
	/**
	 * Has the product been registered?
	 */
	public abstract boolean isRegistered();
	
	public abstract String getCompletionURL();

	public abstract void unregister();
	
	public BufferedImage getImage()
	{	return Tech4Learning.getImage ("registrar/registration.png");
	}

	public Image getIcon()
	{	return Tech4Learning.frameIconImage;
	}

	/**
	 * Returns only after the dialog is hidden, polling every 50 ms. A dialog taller than 800
	 * pixels is laid out and packed once more.
	 */
	public void showDialog()
	{	dialog = new RegistrationDialog (this);
		dialog.pack();
		dialog.pack();
		if (dialog.getHeight() > 800)
		{	System.err.println ("Registration Dialog HUGE Bounds: "
				+dialog.getSize());
			dialog.invalidate();
			dialog.validate();
			dialog.pack();
		}
		WindowManager.centerWindow (dialog);
		dialog.setVisible (true);
		// block until the dialog is closed
		while (true)
		{	try {Thread.sleep(50);}
			catch (InterruptedException err) {}
			if (!dialog.isVisible()) break; 
		}
	}
	
	public JFrame getDialog()
	{	return dialog;
	}

	public boolean registerOnline()
	{	return dialog.registerOnline();
	}
}
