/*
 * Wraps another list cell renderer so combo box cells use the look-and-feel's ComboBox colours,
 * and draws separator entries as a thin etched line. Each call first asks the wrapped renderer for
 * its component. Unless that component's client property "standardized.combobox.colors" is false,
 * it then recolours the component and sets its opacity. Any JSeparator returned gets the shared
 * separator UI instead of the colours.
 */
package com.t4l.doc.swing;

import com.t4l.OSTricks;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.SeparatorUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

class StandardizedComboBoxRenderer implements ListCellRenderer {
    
    /**
     * One UI object shared by every instance and every separator cell. Painting only reads the
     * component passed in, so the sharing holds no per-cell state.
     */
    static SeparatorUI separatorUI = new BasicSeparatorUI() {
        
        public void paint(Graphics g, JComponent c) {
            g.setColor(UIManager.getColor ("ComboBox.background"));
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
            g.setColor (c.getForeground ());
            // Draws a foreground line at mid-height with a background-coloured line just below it.
            // At the preferred height of 6, the lines fall at y 3 and y 4.
            int y = c.getHeight () / 2;
            g.drawLine (0, y, c.getWidth (), y);
            g.setColor (c.getBackground ());
            g.drawLine (0, y + 1, c.getWidth (), y + 1);
        }
        
        public Dimension getMaximumSize(JComponent c) {
            Dimension d = getPreferredSize(c);
            // Reports a very large width so layouts may stretch the separator across the list. The
            // height stays the preferred 6.
            d.width = Integer.MAX_VALUE / 4;
            return d;
        }
        
        public Dimension getMinimumSize(JComponent c) { return getPreferredSize(c);}
        public Dimension getPreferredSize (JComponent c) { return new Dimension(6, 6); }
    };
    
    /**
     * Produces every cell component; it must be non-null, because each call delegates to it before
     * anything else.
     */
    ListCellRenderer renderer;
    /**
     * Only its focus state is read, when the combo box's own display cell is rendered.
     */
    JComboBox comboBox;
    
    public StandardizedComboBoxRenderer (JComboBox box,
                                         ListCellRenderer renderer) {
        this.renderer = renderer;
        this.comboBox = box;
    }
    
    public Component getListCellRendererComponent (JList list,
                                                   Object value,
                                                   int index,
                                                   boolean isSelected,
                                                   boolean cellHasFocus)
    {
        Component comp = renderer.getListCellRendererComponent (list, value,
                                                                index, isSelected, cellHasFocus);
        
        if (comp instanceof JComponent) {
            JComponent jc = (JComponent)comp;
            // An absent property counts as true, so a component opts out only by setting it to
            // Boolean.FALSE.
            Boolean apply = (Boolean)jc.getClientProperty ("standardized.combobox.colors");
            if (apply == null) apply = true;
            
            if (apply) {
                boolean applyHighlight = isSelected;
                // Swing renders the closed combo box's display area with index -1. That cell stays
                // transparent, while cells in the popup list are opaque.
                boolean opaque = index != -1;
                
                // Exception to the rule above: when OSTricks reports OS code 10 and the combo box
                // has focus, the selected display cell stays opaque so its highlight background
                // shows.
                if ((comboBox.hasFocus ()) &&
                    (index == -1) &&
                    (isSelected) &&
                    (OSTricks.getOS () == 10))
                {
                    opaque = true;
                }
                
                // Separators take the shared UI in place of the colours. Opacity is still set
                // after this branch.
                if ((jc instanceof JSeparator) && (apply)) {
                    ((JSeparator)jc).setUI (separatorUI);
                }
                
                else {
                    if (applyHighlight) {
                        jc.setBackground (UIManager.getColor ("ComboBox.selectionBackground"));
                        jc.setForeground (UIManager.getColor ("ComboBox.selectionForeground"));
                    }
                    else {
                        jc.setBackground (UIManager.getColor ("ComboBox.background"));
                        jc.setForeground (UIManager.getColor ("ComboBox.foreground"));
                    }
                }
                jc.setOpaque (opaque);
            }
        }
        
        return comp;
    }
}
