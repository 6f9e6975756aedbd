/*
 * Wraps the export panel in a modal dialog whose title comes from the localized strings; the panel
 * fills the content pane with an 8-pixel margin. The OK/Cancel footer is created here and handed
 * to the panel, which adds it to its own layout and attaches the export action to OK. The two
 * buttons are then relabeled through Strings.Get with the "Export" and "Cancel" keys.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.DialogFooter;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;

public class PixieExportDocDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, 1);
	PixieExportDocPanel panel;
	
	public PixieExportDocDialog(PixieFrame host, Pixie3Document doc, boolean hideStudentName) {
		super(host, Strings.Get("PixieExportDialog.dialogTitle"), true);
		panel = new PixieExportDocPanel(host, doc, footer, hideStudentName);
		getContentPane().setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(8,8,8,8);
		getContentPane().add(panel, c);
		
		footer.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("Cancel"));
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("Export"));
	}
}
