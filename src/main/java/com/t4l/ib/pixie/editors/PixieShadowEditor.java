/*
 * Lays out the inherited shadow controls as one inspector row through ModalUIControls: a check box
 * with a caption label for the normal layout, and a switch registered for touch-screen mode. It
 * accepts bubbles and their descendants, text boxes (bare or as the first child of a scroll pane),
 * shapes, images and groups, but never the main image.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicShadowLookEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ModalUIControls;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class PixieShadowEditor extends BasicShadowLookEditor {

    ModalUIControls modalControls = new ModalUIControls( );
    LocalizedLabel label = new LocalizedLabel("PxShadowEditor.Shadow");

    public PixieShadowEditor(ApplicationFrame appFrame) {
        super(appFrame, appFrame.getInspector( ), 
        		new ScrollablePreview.WorkspaceMode[ ] { 
        			PixiePreview.DEFAULT_MODE, PixiePreview.MARQUEE_MODE }  );
        // The check box gets empty text because the separate label beside it carries the caption;
        // clicking that label forwards to the box.
        shadow1.setText(new LocalizedString.Trivial(""));
        
        modalControls.addControls(shadow1, label, false, editButton, 0);
        modalControls.addControls(shadowSwitchLabel, switchButton1, 
        		false, editButton, UIPreference.Mode.touchScreen, 0);
        
        label.addMouseListener(new MouseAdapter( ) {
        	public void mouseClicked(MouseEvent e) {
        		shadow1.doClick( );
        	}
        });

    }


    /**
     * The main-image test runs first, so it overrides every acceptance rule below, including
     * bubbles.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if( Pixie.isMainImage(obj) )
            return false;

        if (obj instanceof VisualBubble || obj.isDescendantOf(VisualBubble.class))
            return true;
        if (obj instanceof VisualScrollPane && obj.getChildAt(0) 
        		instanceof VisualTextBox ) {
            return true;
        }
        if (obj instanceof VisualTextBox)
            return true;
        // Buttons and clip-art groups are accepted whole; any other group is accepted only if each
        // child passes this method recursively, so an empty group is accepted.
        if (obj instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) obj;
            if( g.isButton() || g.isClipArt() )
            	return true;
            for (int a = 0; a < g.getChildCount(); a++) {
                if (acceptsObject(g.getChildAt(a))==false)
                    return false;
            }
            return true;
        } else if (obj instanceof VisualShape )
            return true;
        else if( obj instanceof VisualImage )
            return true;
        return false;
    }


    /**
     * Returns one row built from control set 0 of ModalUIControls: its identifier, left-hand and
     * right-hand components.
     */
    public JComponent[][] getComponents() {
        return new JComponent[ ][ ] { {
            modalControls.getIdentifier(0),
            modalControls.getLHS(0),
            modalControls.getRHS(0) } };
    }
}
