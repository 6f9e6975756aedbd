/*
 * Edits the fill of selected text and offers a button that turns the main canvas image into a
 * texture fill for the selected text boxes. A color change in the observable is passed through an
 * inner FillableEditor as a SetFillAction. When that inner editor refreshes, it copies the
 * recorded paint back into the observable. While it does so the adjusting counter is raised, so
 * the observer does not send the value back as a new action. makeCoolWords renders the main image,
 * builds a texture fill for each distinct selected box, may add a main-image replacement, and
 * performs the result as one action.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.gui.AbstractColorObservableEditor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class PxFontFillEditor  extends AbstractColorObservableEditor {
	ApplicationFrame frame;
	FillableEditor	fillEditor;
	private static final ImageIcon coolwordIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/panelCoolWords.png"));
	AbstractButton coolWordButton = new ToolbarButton(coolwordIcon,
			"PxCoolWordsEditor.CoolWord", 3, false, false);

	public PxFontFillEditor(ApplicationFrame frame) {
		super(frame, null);
		this.frame = frame;
		// Runs for every observable change except those made while adjusting is above zero; a null
		// action from setFill means nothing was set, so there is nothing to wait for.
		getObservable().addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// ignore changes made while syncing from the recorded paint
				if (adjusting > 0) return;
				if (shouldShow()) {
					Paint c = getObservable().getPaint();
					SetFillAction action = fillEditor.setFill(c, getObservable().getEventKey());
					if (action != null) {
						ActionManager actionManager = getDocumentEditor().getActionManager();
						actionManager.waitForAction(action.getActionID());
					}
				}
			}
		});
		// The inner editor adds one empty row of components, so only its selection logic and
		// refresh behaviour matter here.
		fillEditor = new FillableEditor(frame, false) {
			public JComponent[][] getComponents() {
				return new JComponent[][] {
						new JComponent[0]
				};
			}
			// After each action the lead text box's paint is recorded for the canvas panel, so
			// updateComponents can read it back later.
			protected void processActionPerformed(ActionManagerEvent e) {
				super.processActionPerformed(e);
				Fillable f = getLeadFillable();
				DocumentEditor docEditor = frame.getDocumentEditor();
				if (docEditor != null) {
					if (f instanceof VisualTextBox) {
						recordPaint(f, getVisualCanvasPanel());
					}
				}
			}


			@Override
			public DocumentNode[] getFillableSelection() {
				DocumentEditor docEditor = frame.getDocumentEditor();
				if (docEditor == null) {
					return new DocumentNode[0];
				}
				DocumentNode[] obj = docEditor.getSelectionModel().getSelection();
				Vector<DocumentNode> v = new Vector<DocumentNode>();
				DocumentNode ob;
				for (int i = 0; i< obj.length; i++) {
					ob = obj[i];
					// unwrap bubbles and scroll panes down to the text box
					if (ob instanceof VisualBubble) {
						ob = ((VisualBubble) ob).getChildAt(1);
					}
					if (ob instanceof VisualScrollPane) {
						ob = ((VisualScrollPane) ob).getChildAt(0);
					}
					if (ob instanceof VisualTextBox && !v.contains(ob)) {
						v.add(ob);
					} else if (ob instanceof VisualGroup) {
						VisualGroup g = (VisualGroup) ob;
						if (g.isButton() || g instanceof VisualTextGroup) {
							// Children are walked from last to first, so they enter the result in
							// reverse child order.
							for (int ii = g.getChildCount() - 1; ii >= 0; ii--) {
								Object o = g.getChildAt(ii);
								if (o instanceof VisualScrollPane) {
									o = ((VisualScrollPane) o).getChildAt(0);
								}
								if (o instanceof VisualTextBox && !v.contains(g.getChildAt(ii))) {
									v.add(g.getChildAt(ii));
								}
							}
						}
					}
				}
				return DocumentNodeUtils.toDocumentNodeArray(v);
			}

			@Override
			public Fillable getLeadFillable() {
				Object lead = frame.getSelectionModel().getLeadingSelection();
				if (lead instanceof VisualScrollPane) {
					lead = ((VisualScrollPane) lead).getChildAt(0);
				}
				if (lead instanceof VisualTextBox) {
					return (Fillable) lead;
				}
				if (lead instanceof VisualGroup) {
					VisualGroup g = (VisualGroup) lead;
					if (g.isButton()) {
						for (int i = g.getChildCount() - 1; i >= 0; i--) {
							Object o = g.getChildAt(i);
							if (o instanceof VisualScrollPane) {
								o = ((VisualScrollPane) o).getChildAt(0);
							}
							if (o instanceof VisualTextBox) {
								return (Fillable) g.getChildAt(i);
							}
						}
					}
				}
				return null;
			}


			@Override
			public void updateComponents() {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp!=null) {
					HasOptionalFill hof = getRecordedPaint(vcp);
					
					// Only solid Color fills are copied into the observable, so a texture fill
					// made by makeCoolWords leaves the observable's paint unchanged.
					if (shouldShow() && hof != null && hof.isFillActive() && hof.getFill() instanceof Color) {
						adjusting++;
						try {
							getObservable().setPaint(hof.getFill());
						} finally {
							adjusting--;
						}
					}
				}
				// The outer editor is refreshed even when no canvas panel exists.
				PxFontFillEditor.this.updateComponents();
			}


			@Override
			protected boolean postEvent(Object[] sel) {
				return sel.length>0;
			}
			
		};
		coolWordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				makeCoolWords();
			}});
	}
	
	/**
	 * Nesting counter; any value above zero makes the observer ignore changes.
	 */
	private int adjusting = 0;

	public int getEditingPanelAlignment() {
		return 3;
	}

	protected JComponent getCustomComponent() {
		return coolWordButton;
	}

	/**
	 * A group is accepted only if every child is accepted, checked recursively, so an empty group
	 * is accepted. A scroll pane is judged by its child 0.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualGroup) {
			for (int i = 0; i < obj.getChildCount(); i++) {
				if (!acceptsObject(obj.getChildAt(i))) {
					return false;
				}
			}
			return true;
		}
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		boolean isText = obj instanceof VisualTextBox;
		if (!isText) {
			isText = VisualMemberUtils.isTextOrTextBubble(obj);
		}
		return isText;
	}
	public void updateComponents() {
		super.updateComponents();
	}
	
	
	public void makeCoolWords() {
		VisualCanvas canvas = frame.getCanvas();
		// A canvas-sized ARGB image receives a snapshot of the main image and is the texture
		// shared by every fill built below.
		BufferedImage bi = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		VisualImage vi = Pixie.getMainImage(canvas);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		vi.paint(g, true);
		g.dispose();
		// The image stays checked out while texture paints built below reference it.
		bi.flush();
		VisualMember[] c = getTextBoxes();
		// getTextBoxes yields only text boxes and scroll panes, so the exception branch is not
		// reached from it.
		for (int i = 0; i < c.length; i++) {
			VisualTextBox t;
			if (c[i] instanceof VisualTextBox) {
				t = (VisualTextBox) c[i];
			} else if (c[i] instanceof VisualScrollPane) {
				t = ((VisualTextBox)((VisualScrollPane) c[i]).getChildAt(0));
			} else {
				throw new RuntimeException("Unrecognized text box type: " + c[i].getClass().getName());
			}
			if (t.isEditing()) {
				int[] ii = t.getSelection();
				// A box leaves editing mode only when the second entry of its selection is -1.
				if (ii[1] == -1) {
					t.setEditing(false, false);
				}
			}
		}
		DocumentEditor docEditor = frame.getDocumentEditor();
		// each text box gets the main image as a texture fill
		Vector<Action> actions = new Vector<Action>();
		Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
		try {
			Set<VisualMember> scheduledToFill = new HashSet<VisualMember>();
			for (int i = 0; i < c.length; i++) {
				float x = (float) c[i].getBounds().getX();
				float y = (float) c[i].getBounds().getY();
				VisualMember toFill = c[i];
				if (c[i] instanceof VisualScrollPane) {
					x +=  ((VisualScrollPane) c[i]).getInsets().left;
					y +=  ((VisualScrollPane) c[i]).getInsets().top;
					toFill = (VisualMember) ((VisualScrollPane) c[i]).getChildAt(0);
				}
				// A box reached both directly and through its scroll pane gets a single fill
				// action.
				if (scheduledToFill.contains(toFill)) {
					continue;
				} else {
					scheduledToFill.add(toFill);
				}
				// Each texture is anchored at the canvas origin with the canvas size, so all boxes
				// share one placement of the image.
				Rectangle2D r = new Rectangle2D.Float(0,0, canvas.getWidth(), canvas.getHeight());
				CachingTexturePaint tp = new CachingTexturePaint(bi, r);
				SetFillAction action = new SetFillAction(actionContext, new DocumentNode[] {toFill}, tp, null);
				actions.add(action);
			}
		} catch (LockedException le) {
			
		}
		// With no fill actions, the snapshot is returned to the pool right away.
		if (actions.isEmpty()) {
			ImageUtilities.checkinImage(bi);
		}
		BufferedImage clearImage = null;
		try {
			// Controlled by a roaming preference that defaults to true, and the replacement image
			// matches the main image's size and type.
			if (isClearingMainImage()) {
				BufferedImage b;
				b = vi.getBufferedImage();
				clearImage = ImageUtilities.checkoutImage(b.getWidth(), b.getHeight(), b.getType(), true);
				ReplaceImageAction action = new ReplaceImageAction(actionContext, vi, clearImage);		
				actions.add(action);
			}
			// A single action is performed as is. Otherwise the actions are combined, and the
			// selection is set back to the text boxes afterwards.
			if (actions.size()==1) {
				docEditor.getActionManager().perform(actions.get(0));
			} else {
				CombinedAction action = new CombinedAction(actionContext, actions);
				action.setSelectionAfterAction(c);
				docEditor.getActionManager().perform(action);
			}
			// The performed action now holds the clear image, so it is not checked in.
			clearImage = null;
			return;
		} catch (LockedException le) {
		} catch (NoChangeException nce) {
			ErrorManager.println(nce);
		} finally {
			// Runs on every exit. After a successful perform clearImage is null; on a lock or
			// no-change failure the replacement image goes back to the pool.
			ImageUtilities.checkinImage(clearImage);
		}
	}
	
	/**
	 * Collects the text box under each bubble (child 1), every selected scroll pane as is, and
	 * every selected text box. Groups are ignored and duplicates are kept; makeCoolWords removes
	 * them.
	 */
	public VisualMember[] getTextBoxes() {
		Vector<VisualMember> v = new Vector<VisualMember>();
		Object[] obj = getSelectionModel().getSelection();
		VisualBubble bubble;
		VisualMember m;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualBubble) {
				bubble = (VisualBubble)obj[i];
				m = (VisualMember) bubble.getChildAt(1);
				if (m instanceof VisualTextBox) {
					v.add(m);
				}
			}
			if (obj[i] instanceof VisualScrollPane) {
				v.add((VisualScrollPane) obj[i]);
			}
			if (obj[i] instanceof VisualTextBox) {
				v.add((VisualTextBox) obj[i]);
			}
		}
		return v.toArray(new VisualMember[v.size()]);
	}
	
	public boolean isClearingMainImage() {
		return PreferenceManager.roaming.getBoolean("pixie.clearMainImageAfterMakingCoolWord", true);
	}

}
