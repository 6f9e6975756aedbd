/*
 * Library browser panel for Pixie. It limits files to graphic images plus txt, rtf and svg,
 * excludes a few media suffixes, and shows a fixed set of special folders and one clip art source.
 * It requires exact matches in searches and disables iTunes and the media server. Its context menu
 * is built lazily on first use and can set an image as the background of the fillable canvases as
 * a single undoable combined action.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.pixie.editors.PxMakeBackgroundImage;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryPanelContextualMenu;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.border.Border;

public class PixieLibraryPanel extends LibraryPanel {
  /**
   * Accepts files passing either the graphic image filter or the txt/rtf/svg suffix filter,
   * labelled with the localized supported-types string.
   */
  FilenameFilter combinedFilter = new CombinedFilenameFilter(new FilenameFilter[] {
      Tech4Learning.getGraphicImageFileFilter(),
      new SuffixFileFilter(new String[] {"txt", "rtf", "svg"})},
      Strings.Get("LibraryPanel.SupportedTypesFilter"));

  public PixieLibraryPanel(ApplicationFrame frame) {
    super(frame, true, true);
  }

  @Override
  protected Color getBorderColor() {
    return null;
  }

  @Override
  protected Border createBorder() {
    return null;
  }

  @Override
  public void setViewMode(LibraryViewPreference.Mode i) {
    super.setViewMode(i);
  }

  @Override
  protected String[] getClipArtKeys() {
    return new String[] {KEY_PICS4LEARNING};
  }

  LibraryPanelContextualMenu contextualMenu;

  protected LibraryPanelContextualMenu createContextualMenu() {
    return new LibraryPanelContextualMenu(frame, this) {
      private static final long serialVersionUID = 1L;

      // Stretches the image to the page size when it differs; for example, a 100x50 image on an
      // 800x600 page is drawn into a new 800x600 ARGB copy. It then gathers background-setting
      // actions for every fillable canvas into one combined action.
      protected void doSetFill(BufferedImage image, Dimension pageSize) {
        try {
          if (image.getWidth() != pageSize.width || image.getHeight() != pageSize.height) {
            BufferedImage copy =
                ImageUtilities.createBufferedImage(pageSize.width, pageSize.height,
                    BufferedImage.TYPE_INT_ARGB, false);
            Graphics2D g = copy.createGraphics();
            g.drawImage(image, 0, 0, pageSize.width, pageSize.height, 0, 0, image.getWidth(),
                image.getHeight(), null);
            g.dispose();
            image = copy;
          }

          // Each fillable node is cast to VisualCanvas; with no fillables, reading canvases[0]
          // below throws, the outer catch prints it, and no action is performed.
          DocumentNode canvases[] = getFillables();
          Vector<Action> actionsToPerform = new Vector<Action>();
          DocumentEditor docEditor = (DocumentEditor) appFrame.getDocumentEditor();
          for (int i = 0; i < canvases.length; i++) {
            VisualCanvas canvas = (VisualCanvas) canvases[i];
            PxMakeBackgroundImage.getSetBackgroundActions(docEditor, canvas, image, actionsToPerform);
          }
          CombinedAction action =
              new CombinedAction(docEditor.getActionManager().newActionContext(), actionsToPerform);

          // After the action runs, the selection becomes the main image of the first canvas.
          action.setSelectionAfterAction(
              new DocumentNode[] {Pixie.getMainImage((VisualCanvas) canvases[0])});
          // A failure inside perform is printed here and does not reach the outer catch.
          try {
            docEditor.getActionManager().perform(action);
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
  }

  /**
   * Builds the contextual menu on first use and reuses that same instance for later calls.
   */
  protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
    if (contextualMenu == null) {
      contextualMenu = createContextualMenu();
    }
    contextualMenu.show(currentDirectory, selectedLabel, loc);
  }

  @Override
  public boolean isFileSuffixSupported(String suffix) {
    // Rejects m4p, m4b and m4v in any letter case; every other suffix is accepted, including an
    // empty one.
    if (suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b")
        || suffix.equalsIgnoreCase("m4v")) {
      return false;
    }
    return true;
  }

  @Override
  protected Color getBackgroundColor() {
    return null;
  }

  @Override
  protected boolean allowBrowsing() {
    return true;
  }

  @Override
  protected boolean allowDraggingFolders() {
    return false;
  }

  @Override
  protected FilenameFilter getSupportedFilenameFilter() {
    return combinedFilter;
  }

  @Override
  protected boolean allowITunes() {
    return false;
  }

  @Override
  public LibraryQuery makeLibraryQuery(String query, Object parent) {
    LibraryQuery lq = super.makeLibraryQuery(query, parent);
    // Search results are restricted to exact matches on top of the base query behaviour.
    lq.setExactMatchesOnly(true);
    return lq;
  }

  @Override
  protected String[] getSpecialKeys() {
    return new String[] {KEY_MYDOCUMENTS, KEY_MYPICTURES, KEY_MYVIDEOS, KEY_CLIPART, KEY_PHOTOS};
  }

  @Override
  protected boolean addMediaServerToRoot() {
    return false;
  }
}
