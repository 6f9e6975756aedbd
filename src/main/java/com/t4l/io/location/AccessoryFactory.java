package com.t4l.io.location;

import com.obberex.swing.io.LocationPane;

import javax.swing.JComponent;

/**
 * Implementations may return null when no accessory applies, so callers must handle a missing
 * component.
 */
public interface AccessoryFactory {
   /** Creates an object that can be used to support a file-chooser in the indicated
    *  LocationPane
    *
    * @return A JComponent, or null if an accessory is unavailable.
    */
   public JComponent createAccessory(LocationPane pane);
}
