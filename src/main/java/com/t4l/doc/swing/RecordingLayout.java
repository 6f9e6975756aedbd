/*
 * Lays nothing out: each addRow call only records its stretch flag as a client property on the
 * control, which isStretched reads later. Gaps, labels, separators and clear are ignored.
 */
package com.t4l.doc.swing;

import com.t4l.awt.InspectorLayout;
import com.t4l.i18n.LocalizedString;

import javax.swing.JComponent;
import javax.swing.JSeparator;

class RecordingLayout implements InspectorLayout {

   // the addRow(...) methods store their stretch flag in the control's
   // client property under this key
   public static final String STRETCH = "RecordingLayout.stretch";

   public void addGap() {}

   public void addRow(JComponent j, int anchor, boolean stretch) {
      if (j != null) {
         j.putClientProperty(STRETCH, new Boolean(stretch));
      }
   }

   /**
    * Only the control is tagged; labels and side components never get a flag.
    */
   public void addRow(JComponent controlLabel, JComponent control, boolean stretch) {
      if (control != null) {
         control.putClientProperty(STRETCH, new Boolean(stretch));
      }
   }

   public void addRow(JComponent al1, JComponent j, boolean stretch, JComponent ar1) {
      if (j != null) {
         j.putClientProperty(STRETCH, new Boolean(stretch));
      }
   }

   public void addLabel(LocalizedString text) {}

   public JSeparator addSeparator() { return null; }

   public static boolean isStretched(JComponent jc) {
      Boolean b = (Boolean)jc.getClientProperty(STRETCH);

      // A component never passed to addRow counts as not stretched.
      if (b == null) {
         return false;
      }

      return b.booleanValue();
   }

   public void clear() {}

}
