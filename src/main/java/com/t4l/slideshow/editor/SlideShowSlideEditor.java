/*
 * Adds duplicate and remove items to the context menu when a VisualCanvas is clicked in slide
 * mode, and forwards their clicks to the application frame. The two menu items are created once
 * and reused: each menu build switches their keys between single and multiple wording, based on
 * the selection size, before adding them.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Adds duplicate and remove items to the contextual menu of slides in slide
 * mode.
 */
public class SlideShowSlideEditor extends Editor {

    protected static final String DUPLICATE_KEY = "SlideShow.Duplicate";
    protected static final String DUPLICATE_MULTIPLE_KEY = "SlideShow.DuplicateMultiple";
    protected static final String REMOVE_KEY = "SlideShow.Remove";
    protected static final String REMOVE_MULTIPLE_KEY = "SlideShow.RemoveMultiple";

    /**
     * Routes menu clicks by source: remove calls delete(false) on the frame, and duplicate calls
     * duplicate().
     */
    ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {

            if (e.getSource() == removeContextItem) {
                appFrame.delete(false);

            } else if (e.getSource() == duplicateContextItem) {
                appFrame.duplicate();
            }
        }
    };

    LocalizedMenuItem removeContextItem = Editor.makeMenuItem(REMOVE_KEY, null,
            REMOVE_KEY);

    LocalizedMenuItem duplicateContextItem = Editor.makeMenuItem(
            DUPLICATE_KEY, null, DUPLICATE_KEY);

    /** Constructor as the Editor super one */
    public SlideShowSlideEditor(ApplicationFrame frame) {
        super(frame);

        duplicateContextItem.addActionListener(listener);
        removeContextItem.addActionListener(listener);
    }

    public boolean acceptsSelection() {
        // Null-checked because the frame may report no mode; any mode other than slide mode
        // rejects the selection.
        return appFrame.getMode() != null
                && appFrame.getMode().equals("APPLICATION_FRAME_SLIDE_MODE");
    }

    public boolean acceptsObject(DocumentNode obj) {
        return true;
    }

    public void updateContextualMenu(JPopupMenu menu,
            DocumentNode clickedObject, Point2D p) {

        if (clickedObject instanceof VisualCanvas) {

            // A separator goes in only when the menu already holds items, so the menu never starts
            // with one.
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }

            boolean multipleSelected = appFrame.getSelectionModel()
                    .getSelectionSize() > 1;

            // With two or more selected items the multiple wording is used; one or none uses the
            // single wording.
            if (multipleSelected) {
                duplicateContextItem.setKey(DUPLICATE_MULTIPLE_KEY);
                removeContextItem.setKey(REMOVE_MULTIPLE_KEY);
            } else {
                duplicateContextItem.setKey(DUPLICATE_KEY);
                removeContextItem.setKey(REMOVE_KEY);
            }

            duplicateContextItem.setEnabled(true);
            removeContextItem.setEnabled(true);

            menu.add(duplicateContextItem);
            menu.add(removeContextItem);

        }
    }

    public JComponent[][] getComponents() {
        // A single empty row: this editor adds only menu items and no controls.
        return new JComponent[][] { {} };
    }

    public void updateComponents() {

    }

}
