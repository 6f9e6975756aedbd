/*
 * Base for editors that work either on a fixed settings object passed in at construction or on the
 * settings stored on the document root. A non-null settings field marks the predefined case;
 * otherwise getSlideShowSettings reads, and on first use creates, the root's slideshowSettings
 * value through the frame's document editor.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

/**
 * Base class for editors of the slide show settings, either predefined ones or
 * the ones stored in the document root.
 */
public abstract class SlideShowEditor extends Editor {

    /**
     * Null when the editor follows the open document's settings.
     */
    private VisualCanvasSlideShowSettings settings;

    public SlideShowEditor(ApplicationFrame appFrame) {
        super(appFrame);
    }

    public SlideShowEditor(ApplicationFrame appFrame, Inspector inspector,
            VisualCanvasSlideShowSettings settings) {
        super(appFrame, inspector, null);
        this.settings = settings;
    }

    /**
     * Skips empty cells and labels, so labels stay enabled while their controls are switched.
     */
    protected void setEnabled(boolean b) {
        JComponent[][] jc = getComponents();
        for (int y = 0; y < jc.length; y++) {
            for (int x = 0; x < jc[y].length; x++) {
                if (jc[y][x] != null && !(jc[y][x] instanceof JLabel))
                    jc[y][x].setEnabled(b);
            }
        }
    }

    /** gets the slide show settings */
    public VisualCanvasSlideShowSettings getSlideShowSettings() {

        if (settings != null)
            return settings;

        DocumentEditor docEditor = appFrame.getDocumentEditor();

        if (docEditor == null)
            return null;

        return getSlideShowSettings(docEditor);
    }

    public boolean isSlideShowSettingsPredefined() {
        return settings != null;
    }

    /** static access to the slide show settings */
    public static VisualCanvasSlideShowSettings getSlideShowSettings(
            DocumentEditor docEditor) {
        Document doc = docEditor.getDocument();
        DocumentNode root = doc.getRoot();
        VisualCanvasSlideShowSettings s = (VisualCanvasSlideShowSettings) root
                .getValue("slideshowSettings");
        // Created on demand and stored on the root, so later calls return the same object.
        if (s == null) {
            s = new VisualCanvasSlideShowSettings((Element) null, null);
            root.setValue("slideshowSettings", s);
            // New settings wait for sound; settings already there keep their own choice.
            s.setWaitingForSound(true);
        }

        // Set on every call, so the HTML title page text follows the document editor's current
        // name.
        s.setHtmlTitlePageText(docEditor.getName());

        return s;
    }

}
