/*
 * Supplies the trial-period registrar with ImageBlender's registration image, window icon,
 * version, name and completion address.
 */
package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.registrar.TrialPeriodRegistrar;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Trial-period registrar for ImageBlender. A single shared instance is kept in global.
 */
public class ImageBlenderRegistrar extends TrialPeriodRegistrar {

	/**
	 * One shared instance, created when the class loads.
	 */
	public static final ImageBlenderRegistrar global = new ImageBlenderRegistrar();

	public BufferedImage getImage() {
		return Tech4Learning.getImage("ib/resources/regdialog.png");
	}

	public Image getIcon() {
		// Resolved against the Tech4Learning class, not this one, so the relative path starts from
		// that class's package.
		URL regImageURL = Tech4Learning.class.getResource("ib/resources/ibFrame.jpg");
		return Utilities.loadImage(regImageURL);
	}

	public int getApplicationVersion() { return 3; }

	public String getApplicationName() { return "ImageBlender"; }

	public String getCompletionURL() {
		// Ends with an empty regcode parameter.
		return "http://register.example/imageblender.php?regcode=";
	}
}
