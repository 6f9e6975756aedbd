package com.t4l.visual.swing;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.awt.Fillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A canvas panel that takes files and web addresses dropped on it: pictures are added to the
 * canvas where they are dropped.
 */
public class DroppableVisualCanvasPanel extends VisualCanvasPanel {

	private static final long serialVersionUID = 1L;

	/** What to do with one dropped file or address. */
	public static enum DropResponse {
		ADD_TO_DOCUMENT, OPEN_AS_NEW_DOCUMENT, REJECT
	}

	private boolean dropEnabled = true;

	public DroppableVisualCanvasPanel(VisualDocumentEditor editor) {
		super(editor);
		// The DropTarget registers itself with this panel, so no reference to it is kept.
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void dragEnter(DropTargetDragEvent e) {
				// Refused here so the pointer shows that no drop is possible; handleDrop checks
				// again, because the setting may change during the drag.
				if (!isDropEnabled())
					e.rejectDrag();
			}

			public void drop(DropTargetDropEvent e) {
				handleDrop(e);
			}
		}, true);
	}

	/** A plain panel on the same document, with dropping turned off, shows the full-screen view. */
	protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow w) {
		DroppableVisualCanvasPanel panel = new DroppableVisualCanvasPanel(getDocumentEditor());
		// The full-screen view refuses drops.
		panel.setDropEnabled(false);
		return panel;
	}

	public boolean isDropEnabled() {
		return dropEnabled;
	}

	public void setDropEnabled(boolean b) {
		dropEnabled = b;
	}

	/** Whether a fill dropped on the target would be taken. */
	public boolean isDropFillable(VisualComponent target, Transferable transferable, Point2D point, int dropAction) {
		return isDropEnabled() && target instanceof Fillable && !target.isLocked();
	}

	/** By default pictures are added to the document and everything else is refused. */
	protected DropResponse getDropResponse(ExtendedURL url, final VisualComponent dropObject) {
		File file = url.createFile();
		String name = file != null ? file.getName() : url.getFileName();
		// Addresses with no local file are matched by the name in the URL, and the filter gets a
		// null directory.
		if (name != null && Tech4Learning.getGraphicImageFileFilter().accept(file == null ? null : file.getParentFile(), name))
			return DropResponse.ADD_TO_DOCUMENT;
		return DropResponse.REJECT;
	}

	private void handleDrop(DropTargetDropEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrop();
			return;
		}
		// The drop is accepted before the transferable is read, because AWT drag and drop allows
		// reading the data only after acceptance.
		e.acceptDrop(e.getDropAction());
		boolean success = false;
		try {
			ExtendedURL[] urls = getURLs(e.getTransferable());
			Point p = e.getLocation();
			Point2D abstractPoint = transformToAbstract(p);
			// The component under the drop point is passed to getDropResponse for every URL.
			VisualComponent dropObject = getComponentAtPoint(abstractPoint, true, 0.0f, false, false, true, false);
			List<ExtendedURL> toAdd = new ArrayList<ExtendedURL>();
			for (ExtendedURL url : urls) {
				DropResponse r = getDropResponse(url, dropObject);
				if (r == DropResponse.ADD_TO_DOCUMENT) {
					toAdd.add(url);
				} else if (r == DropResponse.OPEN_AS_NEW_DOCUMENT) {
					File file = url.createFile();
					// The document is opened only when the root frame can open documents;
					// otherwise the URL is skipped without a message.
					if (file != null && getDocumentEditor().getRootFrame() instanceof com.t4l.doc.DocumentOpener)
						((com.t4l.doc.DocumentOpener) getDocumentEditor().getRootFrame()).openDocument(file);
				}
			}
			if (toAdd.size() > 0)
				addFiles(toAdd.toArray(new ExtendedURL[toAdd.size()]), p, e.getDropAction(), new TaskDescription(),
						dropObject);
			// A drop counts as successful even when nothing was added.
			success = true;
		} catch (UserCancelledException ex) {
			// the user chose not to go on with the drop
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
		// Called on every path that accepted the drop, cancellation included, so the drag-and-drop
		// operation always ends.
		e.dropComplete(success);
	}

	private static ExtendedURL[] getURLs(Transferable t) throws Exception {
		List<ExtendedURL> list = new ArrayList<ExtendedURL>();
		// A file list is used in preference to text.
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
			for (Object f : files)
				list.add(new ExtendedURL(((File) f).toURI().toURL()));
		} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			String s = (String) t.getTransferData(DataFlavor.stringFlavor);
			// Text is split on whitespace, each piece taken as an address: "a.png b.png" gives
			// two.
			for (String line : s.split("\\s+")) {
				if (line.length() > 0)
					list.add(new ExtendedURL(line));
			}
		}
		return list.toArray(new ExtendedURL[list.size()]);
	}

	/**
	 * Adds the pictures at the URLs to the canvas as one undoable step, the first centred on the
	 * drop point (in screen coordinates) and each further one a little below and to the right.
	 */
	protected void addFiles(ExtendedURL[] urls, Point p, int dropAction, final TaskDescription task,
			final VisualComponent dropObject) throws Exception {
		VisualCanvas canvas = getCanvas();
		DocumentEditor docEditor = getDocumentEditor();
		if (canvas == null || docEditor == null || urls.length == 0)
			return;
		Point2D center = transformToAbstract(p);
		List<DocumentNode> members = new ArrayList<DocumentNode>();
		for (int i = 0; i < urls.length; i++) {
			File file = urls[i].createFile();
			// URLs for which createFile gives null are skipped and do not count towards the
			// offset.
			if (file == null)
				continue;
			VisualImage image = new VisualImage(file, task);
			Rectangle2D r = image.getBounds(true, false);
			// Each picture is shifted by 10 units per picture already added: the third lands 20
			// right of and 20 below the first.
			image.translate(center.getX() - r.getCenterX() + 10 * members.size(),
					center.getY() - r.getCenterY() + 10 * members.size());
			members.add(image);
		}
		if (members.size() == 0)
			return;
		Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
		// All pictures go in one AddAction after the existing children, so a single undo removes
		// them all.
		AddAction action = new AddAction(context, canvas, members.toArray(new DocumentNode[members.size()]),
				canvas.getChildCount(), false, AddAction.TYPE_NORMAL);
		docEditor.getActionManager().perform(action);
	}
}
