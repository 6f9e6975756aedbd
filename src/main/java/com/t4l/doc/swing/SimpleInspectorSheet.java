/*
 * Builds an inspector sheet as a panel holding a read-only, word-wrapped text area, optionally
 * with a button below it, plus an optional menu item; the menu item and the button share one
 * action listener. The setters replace their localized texts afterwards, and updateLocale passes a
 * new locale to each part that exists.
 */
package com.t4l.doc.swing;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * SimpleInspectorSheet removes boilerplate code for creating InspectorSheets.
 */
public abstract class SimpleInspectorSheet implements InspectorSheet {

   /**
    * The sheet name is the text key itself, not the localized text.
    */
   final String name;
   LocalizedTextArea textArea;
   LocalizedMenuItem menuItem;
   JPanel contents = new JPanel(new GridBagLayout());
   LocalizedButton button;

   /**
    * @param inspectorSheetTextKey The key used as the name of the
    * InspectorSheet and also used to get the text of the
    * TextArea of the InspectorSheet.
    */
   public SimpleInspectorSheet(String inspectorSheetTextKey, String inspectorMenuTextKey) {
      // With no button key and no listener, the menu item is created disabled.
      this(inspectorSheetTextKey, inspectorMenuTextKey, null, null, null, false);
   }

   public SimpleInspectorSheet(String inspectorSheetTextKey, String inspectorMenuTextKey,
                               String inspectorButtonTextKey, String inspectorButtonTooltipKey,
                               ActionListener actionListener, boolean buttonTopAligned) {
      this.name = inspectorSheetTextKey;
      
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      
      // With the button top-aligned, the text area takes no extra height and the button row takes
      // all of it, anchored north, so the button sits right under the text. Otherwise the text
      // area grows and the button stays centred in its own row.
      if (buttonTopAligned) {
         c.weighty = 0;
      } else {
         c.weighty = 1;
      }
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(5, 5, 5, 5);

      textArea = new LocalizedTextArea(inspectorSheetTextKey);
      textArea.setEditable(false);
      
      // Transparent so the panel's background shows through.
      textArea.setOpaque(false);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setTabSize(3);
      textArea.setFont(Editor.defaultFont);
      // Minimum size is 200 by 400 pixels.
      textArea.setMinimumSize(new Dimension(200, 400));

      contents.add(textArea, c);
      
      if (inspectorMenuTextKey != null) {
         menuItem = new LocalizedMenuItem(inspectorMenuTextKey);
         // A menu item without a listener is shown disabled rather than left out.
         if (actionListener != null) {
            menuItem.addActionListener(actionListener);
         } else {
            menuItem.setEnabled(false);
         }
      }

      if (inspectorButtonTextKey != null) {
         // A button key requires a listener; a null listener fails at once.
         if (actionListener == null) {
            throw new NullPointerException();
         }
         button = new LocalizedButton(inspectorButtonTextKey);
         button.addActionListener(actionListener);
         // The button goes on the next grid row at its natural size.
         c.gridy++;
         c.fill = GridBagConstraints.NONE;
         
         if (buttonTopAligned) {
            c.anchor = GridBagConstraints.NORTH;
            c.weighty = 1;
         } else {
            c.anchor = GridBagConstraints.CENTER;
            c.weighty = 0;
         }
         contents.add(button, c);
         button.setFont(Editor.defaultFont);
         
         button.setToolTipText(new LocalizedString.Basic(inspectorButtonTooltipKey));
      }
   }

   public JPanel getContents() {
      return contents;
   }

   public String getName() {
      return name;
   }

   public void populateMenu(JMenu menu) {
      if (menuItem != null) {
         menu.add(menuItem);
      } else {
         // With no menu item, the whole menu is disabled.
         menu.setEnabled(false);
      }
   }
   public void updateLocale(Locale l) {
      textArea.updateLocale(l);
      if (menuItem != null) {
         menuItem.updateLocale(l);
      }
      if (button != null) {
         button.updateLocale(l);
      }
   }

   public void setTextKey(String key) {
      textArea.setText(new LocalizedString.Basic(key));
   }

   /**
    * Only valid on sheets built with a button key, since button is null otherwise.
    */
   public void setButtonKey(String key) {
      button.setText(new LocalizedString.Basic(key));
   }

   public void setButtonToolTipKey(String key) {
      button.setToolTipText(new LocalizedString.Basic(key));
   }
}
