/*
 * Modal dialog that asks for the debugging password: OK copies the field's characters into
 * password and hides, while Cancel only hides, leaving password as it was, which is "" for a new
 * dialog. It also offers a recursive dump of a component tree's sizes to standard output.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

class PasswordDialog extends JDialog
{
	JPasswordField passField = new JPasswordField();
	
	JButton cancelButton = new JButton("Cancel");
	JButton okButton = new JButton("OK");
	
	/**
	 * One listener serves both buttons and tells them apart by event source; it only runs after
	 * construction, when both buttons exist.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == cancelButton)
				hide();
			else if(src == okButton) {
				setPassword(new String(passField.getPassword()));
				hide();
			}
		}
	};
	
    public PasswordDialog(Frame host)
    {
    	// Modal, so setVisible(true) blocks the caller until hide() runs.
    	super(host, "Debugging Password", true);
    	
    	JPanel panel = new JPanel(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	
    	SimpleTextBox s = new SimpleTextBox(UIManager.getFont("Panel.font"), "Please enter your password to enter debugging mode.  If you did not mean to enter debugging mode, please click the \"Cancel\" button below.", Color.black, true);
    	s.setHorizontalAlignment(0.0f);
    	SimpleTextBoxComponent t = new SimpleTextBoxComponent(s, 350f);
    	c.gridx = 0; c.gridy = 0;
    	c.fill = GridBagConstraints.BOTH;
    	c.insets = new Insets(5,5,5,5);
    	c.weightx = 1.0f; c.weighty = 1.0f;
    	panel.add(t,c);
    	// GridBagLayout copies the constraints on add, so changing c for the next row leaves
    	// earlier rows' constraints unchanged.
    	c.gridy++;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	panel.add(passField,c);
    	
    	c.gridy++;
    	JPanel buttonRow = new JPanel(new GridBagLayout());
    	panel.add(buttonRow,c);
    	c.fill = GridBagConstraints.NONE;
    	// Reset to cell (0, 0) because these constraints now place the buttons inside buttonRow,
    	// not panel.
    	c.gridx = 0; c.gridy = 0;
    	buttonRow.add(cancelButton,c);
    	c.gridx++;
    	buttonRow.add(okButton,c);

    	MiscAWT.equalizeButtons(new JComponent[] { cancelButton, okButton });

    	getContentPane().add(panel);

    	cancelButton.addActionListener(buttonListener);
    	okButton.addActionListener(buttonListener);
    	okButton.setDefaultCapable(true);
    	
    	// Pressing Enter in the dialog activates OK.
    	getRootPane().setDefaultButton(okButton);
    	
    	pack();
    	// Called after pack, so the final size is known when positioning against host.
    	setLocationRelativeTo(host);
    }
    
    String password  = "";
    
    public void setPassword(String s) { password = s; }
    
    public String getPassword() { return password; }
    
    public static void printComponent(Component c) { printComponent(c,""); }
    
    /**
     * Prints each component and then its actual and preferred sizes, recursing into containers
     * with four more spaces of indent per level.
     */
    private static void printComponent(Component c, String indent) {
    	System.out.println(indent + c);
    	System.out.println(indent + " " + c.getSize().width + "x" + c.getSize().height + " " + c.getPreferredSize().width + "x" + c.getPreferredSize().height);
    	if(c instanceof Container) {
    		indent += "    ";
    		Container container = (Container) c;
    		for(int i = 0;i < container.getComponentCount();i++)
    			printComponent(container.getComponent(i),indent);
    	}
    }
}
