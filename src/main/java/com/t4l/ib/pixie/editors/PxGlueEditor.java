/*
 * Glues the selected visual members into the main image: it paints them into a new image, layers
 * that image onto the main image and removes them, all in one combined action. The toolbar button
 * and the context-menu item share one listener, which drops events that arrive within 500 ms of
 * the last accepted one. Locks on the nodes and on the main image are taken before painting. They
 * are released by a hook on the action, or directly when perform reports no change. The editor
 * accepts a selection only in default preview mode and only when it contains no locked members and
 * neither the main image nor the background image.
 */
package com.t4l.ib.pixie.editors;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.Paintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedActionListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.LayerImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class PxGlueEditor extends Editor {

	LocalizedMenuItem menuItem = new LocalizedMenuItem(
			"PxGlueEditor.Glue");

	/**
	 * Time of the last accepted trigger, in the milliseconds given by ActionEvent.getWhen.
	 */
	long last = 0;

	public PxGlueEditor(ApplicationFrame frame) {
		super(frame);
		menuItem.addActionListener(actionListener);
		label = new LocalizedLabel(new LocalizedString.Basic(Strings.getDefaultStrings(),
		"PxGlueEditor.GlueLabel"));
		button = new LocalizedButton(glueIcon);
		button.setOpaque(false);
		button.setToolTipText(new LocalizedString.Basic(
				"PxGlueEditor.GlueTip"));
		button.addActionListener(actionListener);
		button.setBorderPainted(false);
		button.setBorder(new EmptyBorder(0, 0, 0, 0));
	}

	@Override
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp!=null && vcp.getMode() == ScrollablePreview.DEFAULT_MODE) {
			return acceptsAllInSelection(false);
		}
		return false;
	}

	public void glue() throws LockedException {
		DocumentNode[] obj = getSelectionModel().getSelection();
		if (obj.length < 1) {
			return;
		}
		// Text editing is ended first, so boxes are painted in their non-editing state.
		appFrame.setTextBoxEditing(obj, false);
		VisualCanvas vc = appFrame.getCanvas();
		Set<DocumentNode> gluedNodes = Sets.newHashSet();
		
		
		// Each node is replaced by getChildInPath(canvas, node). The set drops duplicates, so
		// nodes that map to the same result are glued once, and the selection is updated to match.
		for (DocumentNode node : obj) {
			gluedNodes.add(DocumentNodeUtils.getChildInPath(vc, node));
		}
		
		obj = DocumentNodeUtils.toDocumentNodeArray(gluedNodes);
		getSelectionModel().setSelection(obj);
		
		VisualImage i = Pixie.getMainImage(appFrame.getCanvas());
		// One random ID names this transaction for acquiring and releasing its locks, and for the
		// main-image lock name.
		final long transactionID = new Random().nextLong();
		
		final ArrayList<DocumentNodeLock.LockProperties> locks = Lists.newArrayList(Iterables.concat(
				DocumentNodeLock.lockProperties(obj), 
				DocumentNodeLock.lockProperties("glue"+transactionID, i)));
		
		boolean locksOK = appFrame.getActionManager().acquireLocks(transactionID,
				locks);
		// If the locks cannot all be acquired, glue returns without changing anything.
		if (!locksOK) {
			return;
		}
		
		
		BufferedImage bi = ImageUtilities.checkoutImage(i.getWidth(),
				i.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		ImageUtilities.prepImageForTiger(bi, true);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		// Nodes are painted in the canvas's sorted order into an image the size of the main image;
		// locked components are skipped.
		obj = vc.sortChildren(obj);
		for (int index = 0; index < obj.length; index++) {
			if (!((VisualComponent) obj[index]).isLocked()
					&& obj[index] instanceof Paintable) {
				((Paintable) obj[index]).paint(g, false);
			}
		}
		g.dispose();
		ImageFactory.fixTigerImage(bi);
		try {
			Action.InitiatingActionContext actionContext = appFrame.getDocumentEditor()
			.getActionManager().newActionContext();
			LayerImageAction paintAction = new LayerImageAction(actionContext, i, bi, null, 3);
			
			RemoveAction removeAction = new RemoveAction(actionContext, obj);
			
			// The remove and the layering run as one combined action.
			CombinedAction glueAction = new CombinedAction(actionContext, removeAction, paintAction);
			
			// release the locks once the glue action has run
			glueAction.addActionHook(new ActionHook() {
				public void run(Action.ActionContext context, Action action) {
					appFrame.getActionManager().releaseLocks(transactionID, locks);
				}
			});
			
			appFrame.getDocumentEditor().getActionManager()
					.perform(glueAction);
		} catch (NoChangeException nce) {
			// When perform reports no change, the locks are released on this path.
			appFrame.getActionManager().releaseLocks(transactionID, locks);
		}
	}

	/**
	 * Holds the editor through WeaklyReferencedActionListener, and the same instance serves both
	 * the button and the menu item.
	 */
	static class GlueActionListener extends WeaklyReferencedActionListener<PxGlueEditor> {
		public GlueActionListener(PxGlueEditor object) {
			super(object);
		}
		public void actionPerformed(PxGlueEditor editor, ActionEvent e) {
			// ignore events arriving within 500 ms of the last one
			if (editor.last - e.getWhen() > -500) {
				return;
			}
			editor.last = e.getWhen();
			try {
				editor.glue();
			} catch (LockedException le) {
				le.printStackTrace();
			}
		}
	}
	ActionListener actionListener = new GlueActionListener(this);
	
	/**
	 * Rejects anything that is not a VisualMember, the main and background images, and locked
	 * members.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (!(obj instanceof VisualMember)) {
			return false;
		}
		if (Pixie.isMainImage(obj) || Pixie.isBackgroundImage(obj)) {
			return false;
		}
		if (obj instanceof VisualMember) {
			if (((VisualMember) obj).isLocked()) {
				return false;
			}
		}
		return true;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] {
				new JComponent[0]
		}
		;
	}

	public static final ImageIcon glueIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/buttonGlue.png"));
	LocalizedLabel label;
	LocalizedButton button;

	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D p) {
		// A separator is added only when the menu already has items, so an empty menu does not
		// start with one.
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		menuItem.updateLocale(Locale.getDefault());

		menu.add(menuItem);
	}

	public void updateComponents() {}

}
