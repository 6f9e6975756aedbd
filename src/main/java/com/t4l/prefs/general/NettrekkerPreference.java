/*
 * Builds a panel for an online account: an enable checkbox, username and password fields, a
 * validate button and a wrapped results area, stored in the roaming preferences. One
 * ActionListener serves two sources: the button starts a background thread running
 * validateRunnable, and any other event, including the null one load sends, syncs the fields'
 * enabled state with the checkbox. Validation writes the typed credentials into the roaming
 * preferences, downloads the validation URL and shows a success text or a localized error picked
 * from a code in the response. save writes or clears the credentials, saves the preferences at
 * once and resets the service class; isDirty always reports false.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.Nettrekker;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

public class NettrekkerPreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();

	/** Whether the user wants to enter in his/her nettrekker account information */
	JCheckBox useNettrekker = new JCheckBox( strings.get( "Preference.UseNettrekker" ) );
	
	/** Nettrekker username label */
	JLabel nameLabel = new JLabel( strings.get( "Preference.NettrekkerUsername" ) );
	
	/** Nettrekker password label */
	JLabel passwordLabel = new JLabel( strings.get( "Preference.NettrekkerPassword" ) );
	
	/** Textfield for holding the username */
	JTextField nameField = new LocalizedTextField(15);

	/** Textfield for holding the password. Obfuscated. */
	JPasswordField passwordField = new JPasswordField(15);
	
	/** Possibly long text area for holding results of clicking the validate button */
	JTextArea resultsLabel = new JTextArea(2, 20);
	
	/** Button that triggers nettrekker validation */
	JButton testButton = new JButton( strings.get( "Preference.NettrekkerValidate" ) );

	TaskDescription taskDescription = new TaskDescription();
	ActionListener actionListener;
	JPanel panel;
	
	ApplicationFrame frame;
	
	public NettrekkerPreference(final ApplicationFrame frame)
	{
		super( strings.get( "Preference.Nettrekker" ), PreferenceGroup.NETTREKKER_GROUP );
		this.frame = frame;

		// The results area is a read-only-looking text area with the label's background, so long
		// messages wrap by word instead of widening the panel.
		resultsLabel.setFont( resultsLabel.getFont().deriveFont( Font.ITALIC ) );
		resultsLabel.setLineWrap( true );
		resultsLabel.setWrapStyleWord( true );
		resultsLabel.setBackground( nameLabel.getBackground() );
		
		useNettrekker.setToolTipText( strings.get( "Preference.UseNettrekkerTip" ) );
		nameField.setToolTipText( strings.get( "Preference.NettrekkerUsernameTip" ) );
		passwordField.setToolTipText( strings.get( "Preference.NettrekkerPasswordTip" ) );
		testButton.setToolTipText( strings.get( "Preference.NettrekkerValidateTip" ) );
		
		panel = new JPanel( new GridBagLayout() );
		final GridBagConstraints c = new GridBagConstraints();
		// indent has a left inset of 18 and norm one of 13; indent is used for column 0 and norm
		// for column 1.
		Insets indent = new Insets(3, 8 + 10, 3, 3);
		Insets norm = new Insets(3, 13, 3, 3);
		
		// Column 0 holds the labels and button and column 1 the fields and results; the checkbox
		// spans both columns in row 0.
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.weighty = 0;

		c.insets = norm;
		c.gridwidth = 2;
		// This assignment replaces norm, so the checkbox ends up with an inset of 3 on every side.
		c.insets = new Insets(3, 3, 3, 3);
		panel.add( useNettrekker, c );
		
		c.insets = norm;
		c.gridy++;
		c.insets = indent;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		panel.add( nameLabel, c );
		c.gridy++;		
		panel.add( passwordLabel, c );
		c.gridy++;
		panel.add( testButton, c );

		// Steps back from row 3 to row 1 so column 1 can be filled beside the labels.
		c.gridy--;
		c.gridy--;		
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		panel.add( nameField, c );
		c.gridy++;
		panel.add( passwordField, c );
		c.gridy++;
		c.weightx = 0;
		panel.add( resultsLabel, c );
		// An empty panel in row 4 with weighty 1 takes up the spare height, keeping the rows at
		// the top.
		c.weighty = 1;
		c.gridy++;
		c.weightx = 1;
		panel.add( new JPanel(), c );
		
		// Make the password look like all other text fields.
		passwordField.setFont( nameField.getFont() );
		actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// load passes null, which falls through to the else branch and only updates
				// enablement.
				if (e != null && e.getSource() == testButton)
				{
					// Validation runs on its own thread, so the download does not hold up the
					// listener's caller.
					final Thread t = new Thread( validateRunnable, "Nettrekker-Validate" );
					t.start();
				}
				else
				{
					boolean enable = useNettrekker.isSelected();
					nameField.setEnabled( enable );
					passwordField.setEnabled( enable );
					testButton.setEnabled( enable );
				}
			}
		};
		useNettrekker.addActionListener( actionListener );
		testButton.addActionListener( actionListener );
	}

	public boolean isDirty()
	{
		// Always false; save is what writes and persists the values.
		return false;
	}

	public void load() throws Exception
	{
		// The enable flag is read first but forced off when either credential is empty.
		useNettrekker.setSelected( PreferenceManager.roaming.getBoolean( "nettrekker.enable", false ) );
		String u = PreferenceManager.roaming.getString( "nettrekker.username", "" );
		String p = PreferenceManager.roaming.getString( "nettrekker.password", "" );
		if (StringUtils.isEmpty( u ) || StringUtils.isEmpty( p ))
		{
			useNettrekker.setSelected( false );
		}
		nameField.setText( u );
		passwordField.setText( p );
		// A null event makes the listener enable or disable the fields to match the checkbox just
		// loaded.
		actionListener.actionPerformed( null );
	}

	public boolean save() throws Exception
	{
		boolean use = useNettrekker.isSelected();
		PreferenceManager.roaming.setBoolean( "nettrekker.enable", use );
		// When the checkbox is off, both credentials are overwritten with empty strings rather
		// than kept.
		if (use)
		{
			PreferenceManager.roaming.setString( "nettrekker.username", nameField.getText() );
			PreferenceManager.roaming.setString( "nettrekker.password", passwordField.getText() );
		}
		else
		{
			PreferenceManager.roaming.setString( "nettrekker.username", "" );
			PreferenceManager.roaming.setString( "nettrekker.password", "" );
		}
		// Persists at once instead of waiting, then resets the service class.
		PreferenceManager.roaming.save();
		Nettrekker.reset();
		return true;
	}

	public JPanel getPanel()
	{
		return panel;
	}
	
	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale( l );
		// Only texts and tooltips built from strings are refreshed; the results area keeps its
		// current message.
		useNettrekker.setText( strings.get( "Preference.UseNettrekker" ) );
		nameLabel.setText( strings.get( "Preference.NettrekkerUsername" ) );
		passwordLabel.setText( strings.get( "Preference.NettrekkerPassword" ) );
		testButton.setText( strings.get( "Preference.NettrekkerValidate" ) );
		useNettrekker.setToolTipText( strings.get( "Preference.UseNettrekkerTip" ) );
		nameField.setToolTipText( strings.get( "Preference.NettrekkerUsernameTip" ) );
		passwordField.setToolTipText( strings.get( "Preference.NettrekkerPasswordTip" ) );
		testButton.setToolTipText( strings.get( "Preference.NettrekkerValidateTip" ) );
	}

	Runnable validateRunnable = new Runnable()
	{
		public void run()
		{
			// The typed values go into the roaming preferences before the validation URL is
			// requested, even if save is never called.
			PreferenceManager.roaming.setString( "nettrekker.username", nameField.getText() );
			PreferenceManager.roaming.setString( "nettrekker.password", passwordField.getText() );
			String url = Nettrekker.getValidationURL();
			String results = null;
			try {
				final byte[] val = MiscIO.download( new URL( url ), taskDescription );
				// A null or empty download leaves results null, which is handled as a failure with
				// the default message.
				if (val != null && val.length > 0)
				{
					results = new String( val );
				}
				if (results == null || results.indexOf( "<result>false</result>" ) > -1)
				{
					int errCode = -1;
					// Example: a response containing <code>3</code> is cut to the text after the
					// six-character tag, "3</code>...", then to its first character "3", giving
					// key Preference.NettrekkerValidateError3. Only the first digit is read, and
					// codes outside 1 to 5 keep the default key.
					if (results != null && results.indexOf( "<code>" ) > -1)
					{
						results = results.substring( results.indexOf( "<code>" ) + 6 );
						results = results.substring( 0, 1 );
						errCode = Integer.parseInt( results );
					}
					String messageKey = "Preference.NettrekkerValidateErrorDefault";
					if (errCode >= 1 && errCode <= 5)
					{
						messageKey = "Preference.NettrekkerValidateError" + errCode;
					}
					final String message = strings.get( messageKey );
					resultsLabel.setText( message );
				}
				else
				{
					resultsLabel.setText( strings.get( "Preference.NettrekkerValidateSuccess" ) );
				}
			}
			catch (Exception e)
			{
				// A non-digit after the code tag makes parseInt throw; by then results holds that
				// single character, which is printed with the stack trace, and the results area is
				// left unchanged.
				if (results != null)
				{
					System.err.println( results );
				}
				e.printStackTrace();
			}
		}
	};
}
