/*
 * Provides editor commands for text boxes and the bubble or scroll-pane wrappers around them,
 * working on whatever the current selection holds. Each command gathers the affected nodes from
 * the selection, builds undoable actions (set fill, set stroke, replace node, change bubble type)
 * and hands them to the document's action manager. A listener on the document manager refreshes
 * the editor's components whenever an action of one of the wrapping or fill kinds is performed,
 * including inside combined actions. Commands that rewrap a text box read a "changed" value stored
 * on it to decide whether to keep the existing fill and stroke or to reset them to defaults.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.raster.looks.Look;
import com.t4l.reflect.Reflection;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;
import com.t4l.visual.action.SetBubbleTypeAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class TextBoxEditor extends Editor{
	public TextBoxEditor(ApplicationFrame appFrame){
		super(appFrame);
		// The listener is registered on the shared document manager, so it sees actions performed
		// from any editor, not only from this one.
		appFrame.getDocumentManager().addActionListener(new ActionManagerListener(){
			public void actionPerformed(ActionManagerEvent e){
				Action action = e.getSourceAction();
				process(action);
			}
			// Combined actions are unpacked recursively, so a wrapping change nested at any depth
			// still triggers a refresh.
			private void process(Action action){
				if(action instanceof CombinedAction){
					CombinedAction combined = (CombinedAction)action;
					Action[] actions = combined.getActions();
					for(int i = 0; i < actions.length; i++){
						process(actions[i]);
					}
					return;
				}
				if(action instanceof SetBubbleTypeAction || action instanceof ReplaceAction ||
					action instanceof ChangeScrollPaneAction || action instanceof SetBackgroundFillAction){
					TextBoxEditor.this.updateComponents();
				}
			}
		});
	}
	/**
	 * Switches background fill on or off for every fillable node in the selection. Scroll panes
	 * are marked "changed" only after perform returns, so a LockedException leaves the marks
	 * untouched.
	 */
	public void doBackgroundActive(boolean active) throws LockedException{
		VisualMember[] nodes = getAllBackgroundFillables();
		DocumentEditor docEditor = getDocumentEditor();
		SetBackgroundFillAction action = new SetBackgroundFillAction(
			docEditor.getActionManager().newActionContext(),
			nodes, active);
		docEditor.getActionManager().perform(action);
		Vector scrollPanes = getScrollPanes();
		for(int i = 0; i < scrollPanes.size(); i++){
			((VisualScrollPane)scrollPanes.get(i)).setValue("changed", Boolean.TRUE);
		}
	}
	/**
	 * The selection after the action is set to the selection before it, so undo and redo leave the
	 * same nodes selected.
	 */
	public void doStrokeFill(Color paint, Object eventKey) throws LockedException{
		VisualBubble[] nodes = getAllBubbles();
		DocumentEditor docEditor = getDocumentEditor();
		SetStrokeAction action = new SetStrokeAction(
			docEditor.getActionManager().newActionContext(),
			nodes, paint, eventKey);
		action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager().getActionContext()));
		action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
		docEditor.getActionManager().perform(action);
	}
	public Vector<VisualScrollPane> getScrollPanes(){
		return VisualMemberUtils.getScrollPanes(getSelection());
	}
	/**
	 * Removes the bubble from each selected text box, leaving either the bare text box or its
	 * scroll pane. A text box directly inside a bubble replaces that bubble. A scroll pane inside
	 * a bubble replaces the bubble and gets the requested scroll bar state. A scroll pane without
	 * a bubble only gets toggle actions for the properties that differ. All actions run together
	 * through execute.
	 */
	protected void doScrollPaneOnly(boolean showScrollBar) throws LockedException{
		Vector<Action> actions = new Vector<Action>();
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox[] textBoxes = getTextBoxes();
		Vector<DocumentNode> selection = new Vector<DocumentNode>();
		for(int i = 0; i < textBoxes.length; i++){
			// Editing is switched off before any node is cloned or replaced, so the replacement
			// starts from the box's current content.
			appFrame.setTextBoxEditing(textBoxes[i], false);
			// The flag is missing until something sets it, so an untouched box counts as unchanged
			// and receives default styling.
			Boolean changedFlag = (Boolean)textBoxes[i].getValue("changed");
			if(changedFlag == null){
				changedFlag = Boolean.FALSE;
			}
			boolean changed = changedFlag.booleanValue();
			if(textBoxes[i].getParent() instanceof VisualBubble){
				VisualBubble bubble = (VisualBubble)textBoxes[i].getParent();
				VisualTextBox newTextBox = (VisualTextBox)textBoxes[i].cloneNode();
				if(showScrollBar){
					throw new RuntimeException();
				}
				transferAttributes(bubble, newTextBox);
				if(changed){
					newTextBox.setBackgroundFill(bubble.getBackgroundFill());
					newTextBox.setBackgroundFillActive(bubble.isBackgroundFillActive());
				}else{
					newTextBox.setBackgroundFill(Color.white);
					newTextBox.setBackgroundFillActive(showScrollBar);
				}
				ReplaceAction replaceAction = new ReplaceAction(
					docEditor.getActionManager().newActionContext(),
					bubble, newTextBox);
				replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
				actions.add(replaceAction);
				// If the bubble is the topmost member, the new text box itself is selected.
				// Otherwise the topmost enclosing group is selected, because the bubble is being
				// replaced inside it.
				if(getParentGroup(bubble) == bubble){
					selection.add(newTextBox);
				}else{
					selection.add(getParentGroup(bubble));
				}
			}else if(textBoxes[i].getParent() instanceof VisualScrollPane){
				VisualScrollPane scrollPane = (VisualScrollPane)textBoxes[i].getParent();
				if(scrollPane.getParent() instanceof VisualBubble){
					VisualBubble bubble = (VisualBubble)scrollPane.getParent();
					VisualScrollPane newScrollPane = (VisualScrollPane)scrollPane.cloneNode();
					newScrollPane.setVerticalScrollBarVisible(showScrollBar);
					transferAttributes(bubble, newScrollPane);
					if(changed){
						newScrollPane.setBackgroundFill(bubble.getBackgroundFill());
						newScrollPane.setStroke(bubble.getStroke());
						newScrollPane.setStrokeActive(bubble.isStrokeActive());
						newScrollPane.setStrokePaint(bubble.getStrokePaint());
						newScrollPane.setBackgroundFillActive(bubble.isBackgroundFillActive());
					}else{
						newScrollPane.setBackgroundFill(Color.white);
						newScrollPane.setStroke(new BasicStroke(1f));
						newScrollPane.setStrokeActive(showScrollBar);
						newScrollPane.setStrokePaint(Color.gray);
						newScrollPane.setBackgroundFillActive(showScrollBar);
					}
					ReplaceAction replaceAction = new ReplaceAction(
						docEditor.getActionManager().newActionContext(),
						bubble, newScrollPane);
					replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
					actions.add(replaceAction);
					if(getParentGroup(bubble) == bubble){
						selection.add(newScrollPane);
					}else{
						selection.add(getParentGroup(scrollPane));
					}
				}else{
					// The scroll bar, fill and stroke are each checked separately, so a pane
					// already in the requested state adds no action, and execute then does
					// nothing.
					if(scrollPane.isVerticalScrollBarVisible() != showScrollBar){
						actions.add(new ChangeScrollPaneAction(
							docEditor.getActionManager().newActionContext(),
							new VisualMember[] {scrollPane}, ChangeScrollPaneAction.TYPE_TOGGLE_VERTICAL_SCROLLBAR, showScrollBar));
					}
					if(scrollPane.isBackgroundFillActive() != showScrollBar){
						actions.add(new SetBackgroundFillAction(
							docEditor.getActionManager().newActionContext(),
							new VisualMember[] {scrollPane}, showScrollBar));
					}
					// Stroke is left alone when the pane was marked changed, so a user-set stroke
					// survives toggling.
					if(!changed && scrollPane.isStrokeActive() != showScrollBar){
						SetStrokeAction action = new SetStrokeAction(
							docEditor.getActionManager().newActionContext(),
							new VisualMember[] {scrollPane}, showScrollBar);
						action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
						actions.add(action);
					}
					selection.add(getParentGroup(scrollPane));
				}
			}
		}
		execute(actions, selection.toArray(new VisualMember[selection.size()]));
	}
	@Override
	public boolean acceptsObject(DocumentNode obj){
		if(obj instanceof VisualGroup){
			for(int i = 0; i < obj.getChildCount(); i++){
				if(!acceptsObject(obj.getChildAt(i))){
					return false;
				}
			}
			return true;
		}else if(obj instanceof VisualTextBox || obj instanceof VisualScrollPane ||
			obj instanceof VisualBubble){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Unpacks a code in the form built by getTextBoxType: the high byte is the bubble type and the
	 * low byte the anchor type. For example, 0x0302 gives bubble type 3 and anchor type 2.
	 */
	protected void doBubbleType(int type) throws LockedException{
		doBubbleType(((type >> 8)&0xff), (type&0xff));
	}
	/**
	 * Turning the bubble on restores the body and tail last used for each box, through the
	 * BODY_LAST and TAIL_LAST sentinels. Turning it off strips the bubble with the scroll bar
	 * hidden.
	 */
	protected void setBubbleActive(boolean active) throws LockedException{
		if(active){
			doBubbleType(BODY_LAST, TAIL_LAST);
		}else{
			doScrollPaneOnly(false);
		}
	}
	/**
	 * Climbs while the parent is still a VisualMember and returns the topmost such ancestor, or
	 * the node itself when its parent is not a member.
	 */
	private DocumentNode getParentGroup(DocumentNode node){
		while(node.getParent() instanceof VisualMember){
			node = node.getParent();
		}
		return node;
	}
	/**
	 * Gives each selected text box a bubble of the given body and anchor type. Existing bubbles
	 * get a SetBubbleTypeAction only when a type differs. Bare text boxes and bare scroll panes
	 * are cloned, wrapped with VisualBubble.createBubble and swapped in with a ReplaceAction.
	 * Boxes already inside a scroll pane that is inside a bubble are treated like boxes in a
	 * bubble.
	 */
	protected void doBubbleType(int bubbleType, int anchorType) throws LockedException{
		Vector<Action> actions = new Vector<Action>();
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox[] textBoxes = getTextBoxes();
		Vector<VisualBubble> bubbles = new Vector<VisualBubble>();
		// A set is used because several boxes in the same group would otherwise add that group to
		// the post-selection more than once.
		Set<DocumentNode> postSelection = new HashSet<DocumentNode>();
		for(int i = 0; i < textBoxes.length; i++){
			appFrame.setTextBoxEditing(textBoxes[i], false);
			Boolean changedFlag = (Boolean)textBoxes[i].getValue("changed");
			if(changedFlag == null){
				changedFlag = Boolean.FALSE;
			}
			boolean changed = changedFlag.booleanValue();
			int currentBubbleType;
			// BODY_LAST reads the body type remembered on this box, falling back to an ellipse. An
			// explicit type is stored instead, so a later BODY_LAST call restores it.
			if(bubbleType == BODY_LAST){
				Integer lastBody = (Integer)textBoxes[i].getTransientValue("last.bubble.body");
				if(lastBody == null){
					currentBubbleType = VisualBubble.BODY_ELLIPSE;
				}else{
					currentBubbleType = lastBody.intValue();
				}
			}else{
				currentBubbleType = bubbleType;
				textBoxes[i].setTransientValue("last.bubble.body", new Integer(bubbleType));
			}
			int currentAnchorType;
			// Anchors follow the same pattern, with a curved tail as the fallback when nothing is
			// remembered.
			if(anchorType == TAIL_LAST){
				Integer lastAnchor = (Integer)textBoxes[i].getTransientValue("last.bubble.anchor");
				if(lastAnchor == null){
					currentAnchorType = VisualBubble.TAIL_CURVED;
				}else{
					currentAnchorType = lastAnchor.intValue();
				}
			}else{
				currentAnchorType = anchorType;
				textBoxes[i].setTransientValue("last.bubble.anchor", new Integer(anchorType));
			}
			if(textBoxes[i].getParent() instanceof VisualBubble){
				VisualBubble bubble = (VisualBubble)textBoxes[i].getParent();
				if(bubble.getBubbleType() != currentBubbleType ||
					bubble.getAnchorType() != currentAnchorType){
					actions.add(new SetBubbleTypeAction(
						docEditor.getActionManager().newActionContext(),
						bubble, currentBubbleType, currentAnchorType));
				}
				bubbles.add(bubble);
				postSelection.add(getParentGroup(bubble));
			}else if(!(textBoxes[i].getParent() instanceof VisualScrollPane)){
				VisualTextBox textBox = (VisualTextBox)textBoxes[i].cloneNode();
				VisualBubble bubble = VisualBubble.createBubble(textBox);
				transferAttributes(textBoxes[i], bubble);
				// The bubble's second child gets its flags cleared and its looks reset to a fresh
				// Look's effects, so it does not carry attributes of its own.
				transferAttributes(null, (VisualMember)bubble.getChildAt(1));
				// Both branches give the new bubble a black 2-pixel stroke. They differ only in
				// whether the box's own fill is kept or replaced by white.
				if(changed){
					bubble.setBackgroundFill(textBox.getBackgroundFill());
					bubble.setStroke(new BasicStroke(2f));
					bubble.setStrokeActive(true);
					bubble.setStrokePaint(Color.black);
				}else{
					bubble.setBackgroundFill(Color.white);
					bubble.setStroke(new BasicStroke(2f));
					bubble.setStrokeActive(true);
					bubble.setStrokePaint(Color.black);
				}
				bubble.setBubble(currentBubbleType, currentAnchorType);
				ReplaceAction replaceAction = new ReplaceAction(
					docEditor.getActionManager().newActionContext(),
					textBoxes[i], bubble);
				replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
				actions.add(replaceAction);
				bubbles.add(bubble);
				// A box with no enclosing group selects both the new bubble and the old box. A box
				// inside a group selects that topmost group instead.
				if(getParentGroup(textBoxes[i]) == textBoxes[i]){
					postSelection.add(bubble);
					postSelection.add(textBoxes[i]);
				}else{
					postSelection.add(getParentGroup(textBoxes[i]));
				}
			}else if(textBoxes[i].getParent() instanceof VisualScrollPane){
				VisualScrollPane scrollPane = (VisualScrollPane)textBoxes[i].getParent();
				VisualBubble bubble;
				if(scrollPane.getParent() instanceof VisualBubble){
					bubble = (VisualBubble)scrollPane.getParent();
					if(bubble.getBubbleType() != currentBubbleType ||
						bubble.getAnchorType() != currentAnchorType){
						actions.add(new SetBubbleTypeAction(
							docEditor.getActionManager().newActionContext(),
							bubble, currentBubbleType, currentAnchorType));
					}
					bubbles.add(bubble);
				}else{
					VisualScrollPane newScrollPane = (VisualScrollPane)scrollPane.cloneNode();
					// The cloned pane loses its scroll bar and fill here and its stroke a few
					// lines below, so only the bubble around it is drawn.
					newScrollPane.setVerticalScrollBarVisible(false);
					newScrollPane.setBackgroundFillActive(false);
					bubble = VisualBubble.createBubble(newScrollPane);
					transferAttributes(scrollPane, bubble);
					transferAttributes(null, (VisualMember)bubble.getChildAt(1));
					// A changed pane passes its fill and stroke to the bubble. The stroke values
					// are read from the clone before its stroke is switched off.
					if(changed){
						bubble.setBackgroundFill(scrollPane.getBackgroundFill());
						bubble.setStroke(newScrollPane.getStroke());
						bubble.setStrokeActive(newScrollPane.isStrokeActive());
						bubble.setStrokePaint(newScrollPane.getStrokePaint());
					}else{
						bubble.setBackgroundFill(Color.white);
						bubble.setStroke(new BasicStroke(2f));
						bubble.setStrokeActive(true);
						bubble.setStrokePaint(Color.black);
					}
					newScrollPane.setStrokeActive(false);
					bubble.setBubble(currentBubbleType, currentAnchorType);
					ReplaceAction replaceAction = new ReplaceAction(
						docEditor.getActionManager().newActionContext(),
						scrollPane, bubble);
					replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
					actions.add(replaceAction);
					bubbles.add(bubble);
				}
				if(getParentGroup(scrollPane) == scrollPane){
					postSelection.add(bubble);
				}else{
					postSelection.add(getParentGroup(scrollPane));
				}
			}
		}
		DocumentNode[] postSelectionArray = postSelection.toArray(new DocumentNode[postSelection.size()]);
		execute(actions, postSelectionArray);
	}
	/**
	 * Moves the cloneable and protected flags from src to dst, clearing them on src, so only the
	 * new wrapper keeps them. A null src clears both flags on dst. Look effects for the pressed,
	 * rollover and default states are then copied, and a null src resets them to a fresh Look's
	 * effect. The same object passed as both arguments returns at once, since there is nothing to
	 * move.
	 */
	protected static void transferAttributes(VisualMember src, VisualMember dst){
		if(dst == src){
			return;
		}
		if(src == null){
			dst.setCloneable(false);
		}else if(src.isCloneable()){
			src.setCloneable(false);
			dst.setCloneable(true);
		}
		if(src == null){
			dst.setProtected(false);
		}else if(src.isProtected()){
			src.setProtected(false);
			dst.setProtected(true);
		}
		VisualMember.MouseState[] states = new VisualMember.MouseState[] {
			VisualMember.MouseState.PRESSED,
			VisualMember.MouseState.ROLLOVER,
			VisualMember.MouseState.DEFAULT
		};
		for(VisualMember.MouseState state : states){
			Look look = (src != null ? src.getLook(state) : new Look());
			dst.getLook(state).setEffect(look.getEffect());
		}
	}
	/**
	 * With no actions nothing is performed and an empty array is returned. One action is performed
	 * as it is. Several are wrapped in a single CombinedAction, so the post-selection applies once
	 * to the whole batch.
	 */
	protected Action[] execute(Vector<Action> actions, DocumentNode[] postSelection) throws LockedException{
		if(actions.size() == 0){
			return new Action[0];
		}
		Action action;
		DocumentEditor docEditor = getDocumentEditor();
		if(actions.size() == 1){
			action = actions.get(0);
		}else{
			Action[] array = actions.toArray(new Action[actions.size()]);
			action = new CombinedAction(
				docEditor.getActionManager().newActionContext(), array);
		}
		action.setSelectionAfterAction(postSelection);
		docEditor.getActionManager().perform(action);
		return new Action[] {action};
	}
	/**
	 * bufferLocally is passed to the action unchanged, and only the stroke-bearing nodes found by
	 * getHasStrokes are affected.
	 */
	public void doStrokeWidth(float newWidth, Object eventKey, boolean bufferLocally) throws LockedException{
		VisualMember[] nodes = getHasStrokes();
		DocumentEditor docEditor = getDocumentEditor();
		SetStrokeAction action = new SetStrokeAction(
			docEditor.getActionManager().newActionContext(),
			nodes, newWidth, SetStrokeAction.TYPE_CHANGE_WIDTH, eventKey);
		action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager().getActionContext()));
		action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
		action.setBufferedLocally(bufferLocally);
		docEditor.getActionManager().perform(action);
	}
	/**
	 * Scroll panes in the selection are marked "changed" after the fill is applied, in the same
	 * way as in doBackgroundActive.
	 */
	public void doBackgroundFill(Color paint, Object eventKey) throws LockedException{
		VisualMember[] nodes = getAllBackgroundFillables();
		DocumentEditor docEditor = getDocumentEditor();
		SetBackgroundFillAction action = new SetBackgroundFillAction(
			docEditor.getActionManager().newActionContext(),
			nodes, paint, eventKey);
		action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager().getActionContext()));
		docEditor.getActionManager().perform(action);
		Vector<VisualScrollPane> scrollPanes = getScrollPanes();
		for(int i = 0; i < scrollPanes.size(); i++){
			scrollPanes.get(i).setValue("changed", Boolean.TRUE);
		}
	}
	@Override
	public boolean acceptsSelection(){
		return acceptsAllInSelection(true);
	}
	/**
	 * True only when at least one fillable node exists and every one of them has its fill active.
	 * An empty selection gives false.
	 */
	public boolean isBackgroundActive(){
		VisualMember[] m = getAllBackgroundFillables();
		for(int i = 0; i < m.length; i++){
			if(!((BackgroundFillable)m[i]).isBackgroundFillActive()){
				return false;
			}
		}
		return m.length > 0;
	}
	/**
	 * The first bubble found takes precedence, then a scroll pane. White is returned when neither
	 * is present.
	 */
	public Color getBackgroundColor(){
		VisualBubble bubble = getBubble();
		if(bubble != null){
			return bubble.getBackgroundFill();
		}
		VisualScrollPane scrollPane = VisualMemberUtils.getScrollPane(getSelectionModel().getSelection());
		if(scrollPane != null){
			return scrollPane.getBackgroundFill();
		}
		return Color.white;
	}
	/**
	 * Only the first stroke-bearing node is read. A paint that is not a plain Color, or an empty
	 * selection, reports black.
	 */
	public Color getStrokeColor(){
		VisualMember[] strokes = getHasStrokes();
		if(strokes.length == 0){
			return Color.black;
		}
		Paint paint = ((HasStroke)strokes[0]).getStrokePaint();
		if(paint instanceof Color){
			return (Color)paint;
		}
		return Color.black;
	}
	/**
	 * Returns 0 when nothing in the selection can carry a stroke.
	 */
	public float getStrokeWidth(){
		VisualMember[] strokes = getHasStrokes();
		if(strokes.length == 0){
			return 0;
		}
		return SetStrokeAction.getStrokeWidth(((HasStroke)strokes[0]).getStroke());
	}
	/**
	 * Any bubble in the selection makes this true regardless of its stored stroke state. Otherwise
	 * the answer is a scroll pane's own flag, or false.
	 */
	public boolean isStrokeActive(){
		VisualBubble bubble = getBubble();
		if(bubble != null){
			return true;
		}
		VisualScrollPane scrollPane = VisualMemberUtils.getScrollPane(getSelectionModel().getSelection());
		if(scrollPane != null){
			return scrollPane.isStrokeActive();
		}
		return false;
	}
	/**
	 * Walks each text box up through an optional scroll pane and returns the first bubble reached,
	 * or null if none is.
	 */
	protected VisualBubble getBubble(){
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector text = new Vector();
		VisualMemberUtils.getTextBoxes(nodes, text);
		for(int i = 0; i < text.size(); i++){
			DocumentNode node = (VisualMember)text.get(i);
			if(node instanceof VisualTextBox){
				node = node.getParent();
			}
			if(node instanceof VisualScrollPane){
				node = node.getParent();
			}
			if(node instanceof VisualBubble){
				return (VisualBubble)node;
			}
		}
		return null;
	}
	/**
	 * A text box stands for its member parent. A scroll pane contributes itself and also its
	 * bubble if it has one. Anything else found is added as it is.
	 */
	protected VisualMember[] getAllBackgroundFillables(){
		Vector ret = new Vector();
		Vector textBoxes = new Vector();
		DocumentNode[] nodes = getSelectionModel().getSelection();
		VisualMemberUtils.getTextBoxes(nodes, textBoxes);
		for(int i = 0; i < textBoxes.size(); i++){
			VisualMember member = (VisualMember)textBoxes.get(i);
			if(member instanceof VisualTextBox && member.getParent() instanceof VisualMember){
				member = (VisualMember)member.getParent();
			}
			if(member instanceof VisualScrollPane){
				ret.add(member);
				if(member.getParent() instanceof VisualBubble){
					ret.add(member.getParent());
				}
			}else if(member instanceof VisualBubble){
				ret.add(member);
			}else{
				ret.add(member);
			}
		}
		return (VisualMember[])ret.toArray(new VisualMember[ret.size()]);
	}
	/**
	 * Collecting into a HashSet keeps each bubble once, even when several selected boxes share it.
	 */
	protected VisualBubble[] getAllBubbles(){
		HashSet<DocumentNode> ret = new HashSet<DocumentNode>();
		DocumentNode[] nodes = getSelectionModel().getSelection();
		getAllBubbles(nodes, ret);
		return ret.toArray(new VisualBubble[ret.size()]);
	}
	private void getAllBubbles(DocumentNode[] nodes, HashSet<DocumentNode> dest){
		for(int i = 0; i < nodes.length; i++){
			// A text box or scroll pane stands for the bubble around it. The ancestor is kept in
			// a local, so the array passed in is left as it is, and only groups in the array are
			// searched, never a group reached by climbing from a child.
			DocumentNode node = nodes[i];
			if(node instanceof VisualTextBox){
				node = node.getParent();
			}
			if(node instanceof VisualScrollPane){
				node = node.getParent();
			}
			if(node instanceof VisualBubble){
				dest.add(node);
			}
			if(nodes[i] instanceof VisualGroup){
				VisualGroup group = (VisualGroup)nodes[i];
				// Groups flagged as clip art or button are not searched, so bubbles inside them
				// are left out.
				if(group.isClipArt() || group.isButton()){
					continue;
				}
				DocumentNode[] children = group.getChildArray();
				getAllBubbles(children, dest);
			}
		}
	}
	public boolean isVerticalScrollBarVisible(){
		DocumentEditor docEditor = getDocumentEditor();
		return ScrollPaneEditor.isVerticalScrollBarVisible(docEditor);
	}
	/**
	 * Returns -1 when no bubble is found in the selection.
	 */
	public int getBubbleType(){
		VisualBubble bubble = getBubble();
		if(bubble == null){
			return -1;
		}
		int returnValue = bubble.getBubbleType();
		return returnValue;
	}
	/**
	 * Negative sentinels that doBubbleType takes to mean "reuse the type last remembered on the
	 * box".
	 */
	protected static final int BODY_LAST = -101;
	protected static final int TAIL_LAST = -102;
	/**
	 * TYPE_PLAIN is the next integer after TYPE_SCROLL_PANE. Both are returned by getTextBoxType
	 * for boxes without a bubble.
	 */
	protected static final int TYPE_SCROLL_PANE = Reflection.getUniqueInt(VisualBubble.class);
	protected static final int TYPE_PLAIN = TYPE_SCROLL_PANE+1;
	public VisualTextBox[] getTextBoxes(){
		Vector boxes = new Vector();
		VisualMemberUtils.getTextBoxes(getSelection(), boxes);
		return (VisualTextBox[])boxes.toArray(new VisualTextBox[boxes.size()]);
	}
	/**
	 * For each text box, the scroll pane between it and a bubble is skipped first. A bubble above
	 * is then collected, or else the scroll pane itself. A plain box with neither contributes
	 * nothing.
	 */
	public VisualMember[] getHasStrokes(){
		VisualTextBox[] boxes = getTextBoxes();
		Vector strokes = new Vector();
		for(int i = 0; i < boxes.length; i++){
			DocumentNode node = boxes[i];
			if(node.getParent() instanceof VisualScrollPane){
				node = node.getParent();
			}
			if(node.getParent() instanceof VisualBubble){
				strokes.add(node.getParent());
			}else if(node instanceof VisualScrollPane){
				strokes.add(node);
			}
		}
		return (VisualMember[])strokes.toArray(new VisualMember[strokes.size()]);
	}
	/**
	 * Holds each distinct answer once, in first-seen order, so the result has zero, one or two
	 * entries. For example, boxes that are plain, scrolled, then plain give {false, true}.
	 */
	public boolean[] isTextBoxScrollables(){
		VisualTextBox[] text = getTextBoxes();
		Vector<Boolean> scrollables = new Vector<Boolean>();
		for(int i = 0; i < text.length; i++){
			Boolean type = new Boolean(text[i].getParent() instanceof VisualScrollPane);
			if(!scrollables.contains(type)){
				scrollables.add(type);
			}
		}
		boolean[] array = new boolean[scrollables.size()];
		for(int i = 0; i < array.length; i++){
			array[i] = scrollables.get(i).booleanValue();
		}
		return array;
	}
	/**
	 * Holds each distinct type code once, in the order first met, so a uniform selection gives a
	 * single entry.
	 */
	public int[] getTextBoxTypes(){
		VisualTextBox[] text = getTextBoxes();
		Vector<Integer> types = new Vector<Integer>();
		for(int i = 0; i < text.length; i++){
			Integer type = new Integer(getTextBoxType(text[i]));
			if(!types.contains(type)){
				types.add(type);
			}
		}
		int[] array = new int[types.size()];
		for(int i = 0; i < array.length; i++){
			array[i] = types.get(i).intValue();
		}
		return array;
	}
	/**
	 * Renders each selected leaf member into an image of the same bounds and replaces the member
	 * with it, all in one combined action. Leaves that are not VisualMembers are skipped. Any
	 * exception is only reported to ErrorManager.
	 */
	public void convertToImage(){
		CombinedAction combinedAction = null;
		try{
			DocumentNode[] selected = getSelectionModel().getLeafObjects();
			List actions = new ArrayList<Action>();
			for(int i = 0; i < selected.length; i++){
				if(!(selected[i] instanceof VisualMember)){
					continue;
				}
				VisualImage image = new VisualImage(MiscAWT.paint(new Object[] {selected[i]},
					null, false, true, true));
				image.setBounds(((VisualMember)selected[i]).getBounds());
				ReplaceAction action = new ReplaceAction(appFrame.getDocumentEditor().getActionManager().newActionContext(),
					selected[i], image);
				actions.add(action);
			}
			combinedAction = new CombinedAction(appFrame.getDocumentEditor().getActionManager().newActionContext(), actions);
			combinedAction.setSelectionBeforeAction(selected);
			appFrame.getDocumentEditor().getActionManager().perform(combinedAction);
		}catch(Exception ex){
			ErrorManager.println(ex);
			combinedAction = null;
		}
	}
	/**
	 * Packs a bubble's body type into the high byte and its anchor type into the low byte. For
	 * example, body 2 and anchor 1 give (2 << 8) | 1 = 513, which doBubbleType(int) splits back
	 * into 2 and 1. Boxes without a bubble give TYPE_SCROLL_PANE when the pane shows a vertical
	 * scroll bar, else TYPE_PLAIN.
	 */
	public int getTextBoxType(VisualTextBox text){
		VisualScrollPane scroll = (text.getParent() instanceof VisualScrollPane ?
			(VisualScrollPane)text.getParent() : null);
		DocumentNode node = scroll;
		if(node == null){
			node = text;
		}
		VisualBubble bubble = (node.getParent() instanceof VisualBubble ? (VisualBubble)node.getParent() : null);
		if(bubble != null){
			return (bubble.getBubbleType() << 8)|bubble.getAnchorType();
		}else if(scroll != null && scroll.isVerticalScrollBarVisible()){
			return TYPE_SCROLL_PANE;
		}else{
			return TYPE_PLAIN;
		}
	}
	/**
	 * Returns -1 when the selection holds no bubble.
	 */
	public int getAnchorType(){
		VisualBubble bubble = getBubble();
		if(bubble == null){
			return -1;
		}
		return bubble.getAnchorType();
	}
}
