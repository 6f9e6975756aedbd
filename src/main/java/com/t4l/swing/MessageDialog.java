package com.t4l.swing;

import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

/**
 * Static helpers for modal message dialogs. A result can be remembered under the "messageDialog."
 * preference family so that later calls return it without showing anything.
 */
public class MessageDialog {
    public static final String OK_TEXT_KEY = "MessageDialog.OK";

    public static final String CANCEL_TEXT_KEY = "MessageDialog.Cancel";

    public static final String NO_TEXT_KEY = "MessageDialog.No";

    public static final String YES_TEXT_KEY = "MessageDialog.Yes";

    /**
     * Option set codes for interpretOptions. The returned button index follows the order of the
     * labels listed for each code.
     */
    public static final int YES_NO_OPTIONS = 0;

    public static final int CANCEL_NO_YES_OPTIONS = 1;

    public static final int NO_YES_OPTIONS = 2;

    public static final int CANCEL_OK_OPTIONS = 3;

    public static final int CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS = 4;

    public static Icon INFORMATION_ICON = UIManager
            .getIcon("OptionPane.informationIcon");

    public static Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");

    public static Icon QUESTION_ICON = UIManager
            .getIcon("OptionPane.questionIcon");

    public static Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");

    public static int showWarningDialog(Component component, String text, String dontShowAgainKey) {
        // Marks a dialog as under construction so that isMessageShowing reports true before the
        // dialog exists.
        contructingDialog = true;
        return showDialog(component,Strings.Get("MessageDialog.WarningTitle"), WARNING_ICON, text,null, null, null, null, dontShowAgainKey, true);
    }
    
    /**
     * Shows a warning dialog with the given options.
     * @param component
     * @param text
     * @param options one of the option constants, such as MessageDialog.YES_NO_OPTIONS.
     * @return the index of the button that was pressed, or -1 if none was pressed.
     * @see MessageDialog#CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS 
     * @see MessageDialog#CANCEL_NO_YES_OPTIONS 
     * @see MessageDialog#CANCEL_OK_OPTIONS 
     * @see MessageDialog#NO_YES_OPTIONS 
     * @see MessageDialog#YES_NO_OPTIONS 
     */
    public static int showWarningDialog(Component component, String text, int options)
    {
    	String[] s = interpretOptions(options);
        return showDialog(component, Strings.Get("MessageDialog.WarningTitle"), WARNING_ICON, text, null,s, null, null, null, true);
    }
    
    /**
     * Shows a warning dialog with a custom title.
     * @param component
     * @param text
     * @param title
     * @param options one of the option constants, such as MessageDialog.YES_NO_OPTIONS.
     * @return the index of the button that was pressed, or -1 if none was pressed.
     * @see MessageDialog#CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS 
     * @see MessageDialog#CANCEL_NO_YES_OPTIONS 
     * @see MessageDialog#CANCEL_OK_OPTIONS 
     * @see MessageDialog#NO_YES_OPTIONS 
     * @see MessageDialog#YES_NO_OPTIONS 
     */
    public static int showWarningDialog(Component component, String text, String title, int options)
    {
    	String[] s = interpretOptions(options);
        return showDialog(component, title, WARNING_ICON, text, null,s, null, null, null, true);
    }

    /**
     * Shows a question dialog with the given options.
     * @param component
     * @param text
     * @return the index of the button that was pressed, or -1 if none was pressed.
     */
    public static int showQuestionDialog(Component component, String text, int options)
    {
    	return showQuestionDialog(component, text, options, null);
    }


    /**
     * Shows a question message dialog.
     * @param component
     * @param text
     * @return the index of the button that was pressed, or -1 if none was pressed.
     */
    public static int showQuestionDialog(Component component, String text, int options, String title)
    {
    	if ( title == null )
    		title = Strings.Get("MessageDialog.QuestionTitle");
    	
    	String[] s = interpretOptions(options);
        return showDialog(component, title, QUESTION_ICON, text,null,s, null, null, null, true);
    }
    
    /**
     * Shows a Question dialog with a 'don't show again' option.
     * @param component
     * @param text
     * @param options
     * @param title
     * @param doNotShowAgainKey
     */
    public static int showQuestionDialog(Component component, String text, int options, String title, String doNotShowAgainKey)
    {
    	if ( title == null )
    		title = Strings.Get("MessageDialog.QuestionTitle");
    	
    	String[] s = interpretOptions(options);

        return showDialog(component, title, QUESTION_ICON, text, null, s, null, null, doNotShowAgainKey, true);
    }

    /**
     * Shows a question message dialog.
     * @param component
     * @param text
     * @return the index of the button that was pressed, or -1 if none was pressed.
     */
    public static int showQuestionDialog(Component component, String text, String[] options, String title)
    {
    	if ( title == null )
    		title = Strings.Get("MessageDialog.QuestionTitle");
    	
        return showDialog(component, title, QUESTION_ICON, text, null,options, null, null, null, true);
    }

    public static String getWarningTitleText()
    {
        return Strings.Get("MessageDialog.WarningTitle");
    }
    
    public static String getErrorTitleText()
    {
        return Strings.Get("MessageDialog.ErrorTitle");
    }

    public static String getYesText()
    {
        return Strings.Get("MessageDialog.Yes");
    }

    public static String getNoText()
    {
        return Strings.Get("MessageDialog.No");
    }
    
    public static String getOkText()
    {
    	return Strings.Get("MessageDialog.OK");
    }

    public static String getCancelText()
    {
        return Strings.Get("MessageDialog.Cancel");
    }

    /**
     * Returns the text for the buttons specified by the given options
     * @param options
     */
    public static String[] interpretOptions(int options)
    {
    	// Button labels in display order; the last label is the default button. Any code not
    	// listed throws IllegalArgumentException.
    	switch(options)
    	{
	    	case YES_NO_OPTIONS:
	    	{
	    		return(new String[]{  	Strings.Get("MessageDialog.Yes")
										, Strings.Get("MessageDialog.No")});
									
	    	}
	    	case CANCEL_NO_YES_OPTIONS:
	    	{
	    		return(new String[]{  	Strings.Get("MessageDialog.Cancel")
										, Strings.Get("MessageDialog.No")
										, Strings.Get("MessageDialog.Yes")});
									
	    	}
	    	case NO_YES_OPTIONS:
	    	{
	    		return(new String[]{  	  Strings.Get("MessageDialog.No")
										, Strings.Get("MessageDialog.Yes")});
									
	    	}
	    	case CANCEL_OK_OPTIONS:
	    	{
	    		return(new String[]{  	 Strings.Get("MessageDialog.Cancel")
										, Strings.Get("MessageDialog.OK")});
									
	    	}
	    	case CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS:
	    	{
	    		return(new String[]{  	 Strings.Get("MessageDialog.Cancel")
										, Strings.Get("MessageDialog.ChooseAgain")
										, Strings.Get("MessageDialog.Continue")});
									
	    	}
	    	default:
	    	{
	    		throw new IllegalArgumentException( "Unrecognized options value: "
									    			+ options
													+".  This should be one of the static members of MessageDialog, such as YES_NO_OPTIONS.");
	    	}
    	}
    }
    
    /**
     * Updates the strings for the dialog messages.
     * @param l
     */
    public static void updateLocale(Locale l)
    {
    	// Loads the default strings before applying the locale.
    	Strings.getDefaultStrings();
    	Strings.updateLocale(l);
		
    }

    public static void showErrorDialog(Component component, String text) {
        showDialog(component, Strings.Get("MessageDialog.ErrorTitle"), ERROR_ICON,
                text, null, null, null, null, null, true);
    }

    /**
     * Show a scrollable big message error dialog with the given text.
     * 
     * @param component
     * @param text
     * @param scrollingPanel
     */
    public static void showErrorDialog(Component component, String text,
            String scrollingPanel) {
        showDialog(component, getErrorTitleText(), ERROR_ICON, text, scrollingPanel, null,
                null, null, null, true);
    }

    /**
     * Shows a warning dialog with an OK button.
     * 
     * @param component
     * @param text
     */
    public static void showWarningDialog(Component component, String text) {
        showWarningDialog(component, text, false);
    }

    /**
     * Shows a warning dialog.
     * 
     * @param component
     * @param text
     * @param offerCancel
     *            - true if a cancel option should be offered.
     * @return true if OK was pressed or no cancel was offered, false otherwise.
     */
    public static boolean showWarningDialog(Component component, String text,
            boolean offerCancel) {
        return showWarningDialog(component, text, null, null, offerCancel);
    }

    /**
     * Shows a warning dialog.
     * 
     * @param component
     * @param text
     * @param offerCancel
     *            - true if a cancel option should be offered.
     * @param scrollingPanel
     * @return true if OK was pressed or no cancel was offered, false otherwise.
     */
    public static boolean showWarningDialog(Component component, String text,
            String scrollingPanel, String warningPrefKey, boolean offerCancel) {
        // With cancel offered, buttons are [Cancel, OK], so OK is index 1. Any other result,
        // including closing the window (-1), returns false and stores null under the
        // "messageDialog." key.
        if (offerCancel) {
            int i = showDialog(component, Strings.Get("MessageDialog.WarningTitle"), WARNING_ICON,
                    text, scrollingPanel, new String[] {
                            Strings.Get("MessageDialog.Cancel"),
                            Strings.Get("MessageDialog.OK") }, null, null,
                            warningPrefKey, true);
            if (i == 1)
                return true;
            else {
                if (warningPrefKey != null)
                    PreferenceManager.roaming.setString("messageDialog."
                            + warningPrefKey, null);
                return false;
            }
        } else {
            // Without cancel the result is ignored, so this path always returns true.
            showDialog(component, Strings.Get("MessageDialog.WarningTitle"), WARNING_ICON, text,
                    scrollingPanel, new String[] { Strings.Get("MessageDialog.OK") }, null, null,
                    warningPrefKey, true);
            return true;
        }
    }

    public static void showMessageDialog(Component component, String text) {
        showMessageDialog(component, text, Strings.Get("MessageDialog.MessageTitle"));
    }

    public static void showMessageDialog(Component component, String text,
            String title) {
        showMessageDialog(component, text, title, INFORMATION_ICON);
    }

    public static void showMessageDialog(Component component, String text,
            String title, Icon icon) {
    	
        showDialog(component, title, icon, text, null, new String[]{Strings.Get("MessageDialog.OK")},
                null, null, null, true);
    }

    /**
     * Removes every remembered response stored under the "messageDialog" family.
     */
    public static void clearAutomaticResponses() {
        Properties p = PreferenceManager.roaming.getFamily("messageDialog");
        Enumeration e = p.keys();
        while (e.hasMoreElements()) {
            String s = e.nextElement().toString();
            PreferenceManager.roaming.remove(s);
        }
    }

    public static boolean areAutomaticResponsesDefined() {
        Properties p = PreferenceManager.roaming.getFamily("messageDialog");
        if (p.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Convenience method for displaying a dialog with a dont show again option
     * that is immediately saved. If in the future the dontShowAgainKey has been
     * set, this dialog will immediately return the saved value. This prevents
     * repeated reportings of the same message.
     * 
     * @param component
     *            The parent component
     * @param dialogTitle
     *            The title of the message
     * @param icon
     *            The icon to display (null if no icon)
     * @param text
     *            The text to display
     * @param scrollingPanel
     *            Text in an optional scrolling panel
     * @param buttons
     *            The buttons to display (null for a default button).
     * @param font
     * @param dontShowAgainKey
     *            The name of the state under the "messageDialog" family.
     */
    public static int showDialog(final Component component,
            String dialogTitle, Icon icon, String text, String scrollingPanel,
            String[] buttons, Font font, final String alwaysApplyKey,
            final String dontShowAgainKey, boolean makeLastButtonDefault) {
    	
    	// This flag is raised early so isMessageShowing covers the setup phase; the full overload
    	// clears it once the dialog has been created.
    	contructingDialog = true;
    	
        return showDialog(component, dialogTitle, icon, text, scrollingPanel,
                buttons, font, alwaysApplyKey, dontShowAgainKey,
                makeLastButtonDefault, true);
    }
    
    private static JDialog currentDialog = null;
    private static boolean contructingDialog = false;

    /**
     * Returns the zero-based index of the button pressed, or -1 if the dialog was closed without
     * pressing one. A remembered dontShowAgain value takes priority over an alwaysApply value.
     */
    public static int showDialog(final Component component,
            String dialogTitle, Icon icon, String text, String scrollingPanel,
            String[] buttons, Font font, String alwaysApplyKey,
            String dontShowAgainKey, boolean makeLastButtonDefault,
            boolean equalizeButtons) {

        contructingDialog = true;
    	
        // Both keys are namespaced under "messageDialog.", which is the family that
        // clearAutomaticResponses removes.
        if (dontShowAgainKey != null)
            dontShowAgainKey = "messageDialog." + dontShowAgainKey;
        
        if (alwaysApplyKey != null)
            alwaysApplyKey = "messageDialog." + alwaysApplyKey;
        
        if (dontShowAgainKey != null && PreferenceManager.roaming != null
                && PreferenceManager.roaming.isDefined(dontShowAgainKey)) {
            // A dontShowAgain entry is written as -1, so a suppressed dialog returns -1 here.
            contructingDialog = false;
            return (PreferenceManager.roaming.getInt(dontShowAgainKey, -1));
        }

        if (alwaysApplyKey != null && PreferenceManager.roaming != null
                && PreferenceManager.roaming.isDefined(alwaysApplyKey)) {
            contructingDialog = false;
            return (PreferenceManager.roaming.getInt(alwaysApplyKey, -1));
        }
        
        final int[] returnValue = new int[1];
        
        final AbstractDialog dialog;
        final AbstractDialog d;
        // When a modal dialog is already open, the new one is owned by that dialog so it shows
        // above it, rather than by the given component.
        if (currentDialog == null || !currentDialog.isModal()) {
            d = AbstractDialogFactory.getGlobal().createDialog(component);
        }
        else {
            d = AbstractDialogFactory.getGlobal().createDialog(currentDialog);
            if (Debugger.isDebugging()) {
                System.err.println("Showing a message while another message is showing.");
                Thread.dumpStack();
            }
        }
        
        d.setTitle(dialogTitle);
        dialog = d;
        if (dialog instanceof JDialog)
            currentDialog = (JDialog)dialog;
        else
            currentDialog = null;
        
        contructingDialog = false;
        returnValue[0] = -1;
        // The pressed button's index is counted among JButton siblings only, so the spacer panel
        // in the button row is not counted. For example, pressing the third button gives index 2.
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JButton b = (JButton) e.getSource();
                Container c = b.getParent();
                int i = 0;
                for (int index = 0; index < c.getComponentCount(); index++) {
                    Component c2 = c.getComponent(index);
                    if (c2 instanceof JButton) {
                        if (c2 == b)
                            returnValue[0] = i;
                        else
                            i++;
                    }
                }
                // Hiding the dialog returns control from the blocking setVisible(true) below.
                dialog.setVisible(false);
            }
        };
        MessagePanel mp = new MessagePanel(icon, text, scrollingPanel, font,
        	alwaysApplyKey, dontShowAgainKey, buttons, makeLastButtonDefault, buttonListener, equalizeButtons);
        dialog.getContentPane().add(mp);
        mp.updateDefaultButton(dialog.getRootPane());
        dialog.pack();
        dialog.setLocationRelativeTo(component);
        dialog.setResizable(false);
        dialog.getContentPane().invalidate();
        dialog.getContentPane().validate();
        dialog.getContentPane().repaint();
        
        // brief pause before the dialog is shown
        try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}
        
        dialog.setVisible(true);
        // Because setVisible(true) blocks until the modal dialog closes, clearing the field here
        // marks that no dialog is showing.
        currentDialog = null;
        // Choices are remembered only when a button was actually pressed, not when the window was
        // closed.
        if (returnValue[0] != -1) {
            if (dontShowAgainKey != null
                    && mp.isDontShowAgainSelected()) {
                PreferenceManager.roaming.setInt(dontShowAgainKey, -1);
            }
            if (alwaysApplyKey != null
                    && mp.isAlwaysApplySelected()) {
            	// If we always want to apply this, then ALWAYS
            	// apply it... regardless of what the button is or was.
                PreferenceManager.roaming.setInt(alwaysApplyKey,
                        returnValue[0]);
            }
        }
        return returnValue[0];
    }
    
    public static boolean isMessageShowing() {
        return (contructingDialog || currentDialog != null);
    }
}
