package com.t4l.ib.pixie;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Trial-period registrar for Pixie. A single shared instance is kept in global.
 */
public class PixieRegistrar extends TrialPeriodRegistrar {

	public static final PixieRegistrar global = new PixieRegistrar();
	
	public BufferedImage getImage() {
		return Tech4Learning.getImage( "ib/pixie/resources/regdialog.png" );
	}

	public Image getIcon() {
		URL regImageURL =  Tech4Learning.class.getResource( "ib/pixie/resources/pixieFrame.png" );
		return Utilities.loadImage(regImageURL);
	}
	
	public int getApplicationVersion() { return 3; }

	public String getApplicationName() { return "Pixie"; }

	public String getCompletionURL() {
		return "http://register.example/pixie.php?regcode=";
	}

	/**
	 * Registers the serial number. Upgrade codes additionally require a
	 * registration code from an older version.
	 */
	public String register( String serialNumber, String name, boolean commit ) {
		
		// A non-committing call only validates, so it goes straight to the superclass.
		if( !commit ) return super.register( serialNumber, name, commit );
		
		// Validates first without committing, through the branch above.
		String r = this.register(serialNumber, name, false);
		// check the serial number without committing it
		boolean isValid = r == null;
		// An invalid serial is passed to the superclass commit so that its error handling applies.
		if( !isValid ) return super.register(serialNumber, name, commit);
		
		// This message is the result whenever an upgrade code is not matched with a valid older
		// code.
		String ret = Strings.Get("PixieRegistrar.MissingCode");
		// an upgrade code is only accepted together with an older registration code
		if( Code.isUpgradeCode(serialNumber) ) {
			JFrame dialog = this.getDialog();
			// The registration window is hidden while the prompt is open, and reshown only if the
			// older code fails.
			if( dialog != null && dialog.isVisible() ) dialog.setVisible(false);
			Font font = new Font( "Dialog", Font.PLAIN, (int)(MiscAWT.getDialogFontSize() + 0.5f) );
			String msg = Strings.Get("PixieRegistrar.EnterUpgradeRegCode");
			SimpleTextBox stb = new SimpleTextBox(font,msg,Color.black,true);
			stb.setAlignment(SwingConstants.CENTER);
			SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb,350);
			// A null result means the user cancelled. An older code that fails the check is
			// treated the same way.
			String ocode = JOptionPane.showInputDialog(null, stbc);
			if( ocode == null ) {
			} else if( !Code.isOldCode(ocode, 10) ) {
				ocode = null;
			}
			if( ocode != null ) {
				// a valid old code was entered, so register
				ret = super.register(serialNumber, name, commit);
				// The completion page is opened with the serial number appended to the query
				// string.
				if( this.registerOnline() ) {
					String url = this.getCompletionURL();
					OSTricks.openURL( url + serialNumber );
				}
				return ret;
			} else {
				String err = Strings.Get("PixieRegistrar.InvalidUpdateRegCode");
				MessageDialog.showErrorDialog((Frame) null, err);
				if( dialog != null )
					dialog.setVisible(true);
				// Returns the missing-code message, not the superclass result, so nothing is
				// committed.
				return ret;
			}
		}
		
		// A serial that is not an upgrade code registers normally.
		return super.register(serialNumber, name, commit);
	}
	
	/**
	 * Reads the registration code from imageblender.ini, looking in the
	 * default installation location first.
	 * 
	 * @return String the registration code, or null if none was found
	 */
	private String digupOldRegCode() {
		String path = null;
		if( OSTricks.usingMac )
			path = "/Applications/ImageBlender/imageblender.ini";
		else
			path = "C:\\Program Files\\Tech4Learning\\ImageBlender\\imageblender.ini";
		File file = new File(path);
		if( !file.exists() ) {
			// couldn't find it in the normal place. try to find it somewhere else on the hard drive
			file = MiscFile.findFile("imageblender.ini", null);
			if( file == null || !file.exists() ) return null;
		}
		String objectData = null;
		try {
			BufferedReader reader = new BufferedReader( new FileReader(file) );
			// If several lines match, the last one wins.
			for( String line; (line = reader.readLine()) != null; ) {
				if( line.startsWith( "Registration Code" ) )
					objectData = line;
			}
			reader.close();
		} catch( IOException ignore ) { }
		String code = null;
		if( objectData != null && objectData.length() > 1 ) {
			Hashtable hash = MiscIO.readTable( objectData );
			code = (String)hash.get( "Registration Code" );
		}
		return code;
	}
}
