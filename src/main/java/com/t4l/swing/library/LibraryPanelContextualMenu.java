/*
 * Builds and shows the right-click menu for the library list, combining items supplied by the
 * selected label with a fixed item that turns the selected image into the page fill. Choosing that
 * item runs doSetFill(ResourceLabel), which leaves the event thread and downloads URL resources to
 * a file. It then hands the file to doSetFill(File), which sizes it to the canvas through
 * getPageImage and submits a SetFillAction through the editor's action manager. Subclasses can
 * change item visibility, margin policy, background colour and the fill targets through the
 * protected hooks.
 */
package com.t4l.swing.library;

import com.obberex.image.pixel.Scaling;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.HasBounds;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class LibraryPanelContextualMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	protected final ApplicationFrame appFrame;
	protected final LibraryPanel libraryPanel;
	/**
	 * Created once in the constructor and added again on every show, because show empties the menu
	 * first.
	 */
	protected final LocalizedMenuItem setFillMenu;

	/**
	 * Shared listener that reacts only to setFillMenu. It reads the label from the list's current
	 * selection, which show sets to the clicked label before the menu appears.
	 */
	ActionListener menuActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == setFillMenu) {
				ResourceLabel label = (ResourceLabel) libraryPanel.getList()
						.getSelectedValue();
				doSetFill(label);
			}
		}
	};

	/**
	 * Queued for a later pass of the event queue so the menu opens after the current mouse event
	 * is handled. The isShowing check stops a second queued request from reopening a menu that is
	 * already on screen.
	 */
	class ShowContextualMenuRunnable implements Runnable {
		Point mouseLoc;

		public ShowContextualMenuRunnable(Point p) {
			mouseLoc = p;
		}

		public void run() {
			if (!LibraryPanelContextualMenu.this.isShowing()) {
				LibraryPanelContextualMenu.this.show(libraryPanel.getList(),
						mouseLoc.x, mouseLoc.y);
			}
		}
	}

	public LibraryPanelContextualMenu(ApplicationFrame appFrame,
			LibraryPanel libraryPanel) {
		super();

		this.appFrame = appFrame;
		this.libraryPanel = libraryPanel;

		setFillMenu = new LocalizedMenuItem("LibraryPanel.SetPageFill");
		setFillMenu.addActionListener(menuActionListener);
	}

	/**
	 * Rebuilds the menu from scratch on each call: the label's own items come first, then a
	 * separator and the set-fill item if the selection is an image the fill can use.
	 * currentDirectory is not read. If nothing was added, the menu is not shown and the list
	 * selection is left as it was.
	 */
	public void show(Object currentDirectory, ResourceLabel selectedLabel,
			Point loc) {
		this.removeAll();

		// A label that is not a LibraryResourceLabel, or that returns null, adds no items of its
		// own.
		if (selectedLabel instanceof LibraryResourceLabel
				&& ((LibraryResourceLabel) selectedLabel)
						.getContextualMenuItems() != null) {
			JMenuItem[] items = ((LibraryResourceLabel) selectedLabel)
					.getContextualMenuItems();
			for (int i = 0; i < items.length; i++) {
				this.add(items[i]);
			}
		}

		// Called before the visibility test so a subclass can hide the set-fill item for this
		// showing.
		updateMenuItems();
		if (canSetFill(selectedLabel) && setFillMenu.isVisible()) {
			// The separator is added only when label items come before the set-fill item, so the
			// menu never starts with a separator.
			if (this.getComponentCount() > 0)
				addSeparator();
			add(setFillMenu);
		}

		// no items? no menu!
		if (this.getComponentCount() > 0) {
			this.setSize(this.getPreferredSize());
			// Selects the clicked label so the set-fill listener, which reads the list selection,
			// acts on this same label.
			libraryPanel.getList().setSelectedValue(selectedLabel, false);
			Runnable runnable = new ShowContextualMenuRunnable(loc);
			SwingUtilities.invokeLater(runnable);
		}
	}

	protected void updateMenuItems() {
		setFillMenu.setVisible(true);
	}

	/**
	 * Accepts only a non-container label whose object is a File, ExtendedURL or URL that
	 * ImageUtilities accepts. A null label or a container returns false. Any other object type is
	 * reported on standard error and also returns false.
	 */
	protected boolean canSetFill(ResourceLabel selectedLabel) {
		if (selectedLabel != null && !selectedLabel.isContainer()) {
			Object selObject = selectedLabel.getObject();
			if (selObject instanceof File) {
				return ImageUtilities.accepts((File) selObject);
			} else if (selObject instanceof ExtendedURL) {
				return ImageUtilities.accepts(((ExtendedURL) selObject)
						.getURL());
			} else if (selObject instanceof URL) {
				return ImageUtilities.accepts((URL) selObject);
			} else {
				System.err.println("Can't set fill with label: "
						+ selectedLabel.getName());
				System.err.println("    " + selObject);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * When called on the event dispatch thread, it starts a new thread that calls this method
	 * again and returns at once. The second call runs off the event thread and goes on to the
	 * download and fill work.
	 */
	protected void doSetFill(final ResourceLabel clickedLabel) {
		// should happen in its own thread
		if (SwingUtilities.isEventDispatchThread()) {
			Thread thread = new Thread("Setting Fill") {
				public void run() {
					doSetFill(clickedLabel);
				}
			};
			thread.start();
			return;
		}

		// A File object is used as it is. An ExtendedURL is unwrapped to its URL, and any URL is
		// downloaded to a file, with progress reported through a task description.
		File fillFile = null;
		if (clickedLabel != null && !clickedLabel.isContainer()) {
			Object selObject = clickedLabel.getObject();
			if (selObject instanceof File) {
				fillFile = (File) selObject;
			}
			if (selObject instanceof ExtendedURL)
				selObject = ((ExtendedURL) selObject).getURL();
			if (selObject instanceof URL) {
				URL url = (URL) selObject;
				TaskDescription td = appFrame.createTaskDescription(Strings
						.Get("IO.DownloadingFileMessageColon", clickedLabel
								.getText()), Strings
						.Get("IO.DownloadingFileMessage"));

				// If the download fails the exception is printed and the task ends without setting
				// a fill.
				try {
					fillFile = MiscIO.downloadURL(url, null, td);
				} catch (Exception e) {
					e.printStackTrace();
					td.finish();
					return;
				}

				td.checkCancellation();
				td.finish();
			}
			doSetFill(fillFile);
		} else {
			return;
		}
	}

	/**
	 * Takes the page size from the first fillable, and only when that node implements HasBounds: a
	 * VisualMember supplies its canvas, and a VisualCanvas is used itself. Otherwise pageSize
	 * stays null. An empty fillables array throws.
	 */
	protected void doSetFill(final File file) {
		DocumentNode[] fillables = getFillables();
		if (fillables.length == 0)
			throw new RuntimeException();

		Dimension pageSize = null;
		if (fillables[0] instanceof HasBounds) {
			VisualCanvas canvas = null;
			if (fillables[0] instanceof VisualMember) {
				VisualMember member = (VisualMember) fillables[0];
				canvas = member.getCanvas();
			} else if (fillables[0] instanceof VisualCanvas) {
				canvas = (VisualCanvas) fillables[0];
			}
			if (canvas != null)
				pageSize = new Dimension(canvas.getWidth(), canvas.getHeight());
		}
		BufferedImage pageImage = getPageImage(file, pageSize);

		doSetFill(pageImage, pageSize);
	}

	/**
	 * Wraps the image in a texture paint anchored at the page rectangle and applies it to every
	 * fillable through one SetFillAction performed by the editor's action manager. pageSize must
	 * not be null. Failures while building or performing the action are printed and not rethrown.
	 */
	protected void doSetFill(final BufferedImage image, Dimension pageSize) {
		CachingTexturePaint newPaint = new CachingTexturePaint(image,
				new Rectangle(0, 0, pageSize.width, pageSize.height));
		try {
			DocumentNode[] fillables = getFillables();

			DocumentEditor docEditor = appFrame.getDocumentEditor();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), fillables,
					newPaint, true, new Long(System.currentTimeMillis()));
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the file as an image. If its orientation differs from the page and margins are
	 * enabled, it draws the image proportionally scaled and centred on a page-sized canvas filled
	 * with the background colour. For example, an 800x600 image gives orientation 1 and a 600x800
	 * page gives -1, so the margin path runs. When the orientations match, the loaded image is
	 * returned as it is.
	 */
	protected BufferedImage getPageImage(File file, Dimension pageSize) {
		BufferedImage fileImage;

		Dimension imageSize = ImageUtilities.readImageDimensions(file);
		Dimension scaledImageSize = Scaling.scaleDimensionsProportionally(
				imageSize, pageSize);

		if (scaledImageSize.width <= imageSize.width
				&& scaledImageSize.height <= imageSize.height) {
			/* TODO : Fix image loading/scaling */
			fileImage = ImageUtilities.createBufferedImage(file);
		} else {
			// performing no bilinear scaling until it gets fixed.
			fileImage = ImageUtilities.createBufferedImage(file);
		}

		// TODO: warn the user at some point that we're cropping the image.
		if (getOrientation(imageSize.width, imageSize.height) != getOrientation(
				pageSize.width, pageSize.height)) {
			if (addImageMargins()) {

				BufferedImage pageImage = ImageUtilities
						.createBufferedImage(
								pageSize.width,
								pageSize.height,
								BufferedImage.TYPE_INT_ARGB, false);
				Graphics2D g = pageImage.createGraphics();

				g.setColor(getBackgroundFillColor());
				g
						.fillRect(0, 0, pageImage.getWidth(), pageImage
								.getHeight());

				// Maps the whole image rectangle onto the scaled size, centred on the page.
				// Integer halving rounds the offset down: a page width of 601 and a scaled width
				// of 400 give x = 300 - 200 = 100.
				AffineTransform t = AffineTransformUtils.createTransform(
						new Rectangle(0, 0, fileImage.getWidth(), fileImage
								.getHeight()), new Rectangle(pageSize.width / 2
								- scaledImageSize.width / 2, pageSize.height
								/ 2 - scaledImageSize.height / 2,
								scaledImageSize.width, scaledImageSize.height));

				g.setTransform(t);

				g.drawImage(fileImage, 0, 0, null);
				g.dispose();
				return pageImage;
			}
		}
		return fileImage;
	}

	/**
	 * If the image is a different orientation than the page to place it on,
	 * should scaling include margins, to fit the image to the page? Or should
	 * the image be cropped in that direction. Margins are better for letting
	 * people see the entire image they're dropping, but not all images are
	 * going to be pictures.
	 */
	protected boolean addImageMargins() {
		return true;
	}

	protected Color getBackgroundFillColor() {
		return Color.white;
	}

	/**
	 * Returns 0 for a square, 1 for wider than tall and -1 for taller than wide. A square image
	 * therefore counts as a mismatch on any non-square page.
	 */
	private int getOrientation(int w, int h) {
		if (w == h)
			return 0;
		else if (w > h)
			return 1;
		else
			return -1;
	}

	/**
	 * By default the only fill target is the frame's current canvas. When there is no canvas it
	 * throws instead of returning an empty array.
	 */
	protected DocumentNode[] getFillables() {
		VisualCanvas canvas = appFrame.getCanvas();
		if (canvas == null)
			throw new NullPointerException();
		DocumentNode f[] = { canvas };
		return f;
	}
}
