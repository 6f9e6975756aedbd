/*
 * Applies font, style and alignment changes to the text-bearing nodes in the current selection and
 * records each chosen value on the document editor. Selection gathering unwraps scroll panes,
 * buttons and groups into HasText nodes. Each setter stores its value through ed.set, removes
 * duplicates and asks the subclass's postEvent whether to go on; it then performs an undoable
 * action through the editor's action manager. Font size changes work differently: they snapshot
 * the original nodes to a temp file per id and rebuild replacements from that snapshot on each
 * call. Each instance adds itself to a shared Vector under FONT_EDITOR_KEY and refreshes the
 * recorded values whenever the selection changes.
 */
package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.FontList;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.text.TextRules;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Subclasses supply postEvent, which decides whether a change reaches the selected texts.
 */
public abstract class FontEditor extends Editor {


	/**
	 * Size, bold, italic and family are stored on the editor before postEvent is asked, so they
	 * stay recorded even when the change is refused. A LockedException from the action manager
	 * drops the change without notice.
	 */
	public void setFont(HasText[] selection,Font f,Object id) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("fontSize",new Float(f.getSize2D()));
		ed.set("bold",new Boolean(f.isBold()));
		ed.set("italic",new Boolean(f.isItalic()));
		ed.set("fontFamily",f.getFamily());
		// Duplicates are removed before postEvent so the subclass and the action each see a node
		// only once.
		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),f,id);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	/**
	 * Every name and value in the attribute set is copied into the editor settings, and the whole
	 * set is then applied in one SetFontAction with no id.
	 */
	public void setAttributes(HasText[] selection,AttributeSet as) {
		DocumentEditor ed=getDocumentEditor();

		Enumeration e=as.getAttributeNames();
		while(e.hasMoreElements()) {
			Object o=e.nextElement();
			Object obj=as.getAttribute(o);
			ed.set(o,obj);
		}

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),as,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	/**
	 * Returns an empty array when no document editor exists. Because a HashSet collects the nodes,
	 * duplicates are dropped and the order of the result is not the selection order.
	 */
	public HasText[] getHasTexts() {
		DocumentEditor docEditor=getDocumentEditor();
		if (docEditor==null) return new HasText[0];
		DocumentNode[] sel=docEditor.getSelectionModel().getSelection();

		HashSet set=new HashSet();
		getHasTexts(sel,set);
		return (HasText[])set.toArray(new HasText[set.size()]);
	}
	/**
	 * Recursive helper that writes a scroll pane's first child back into the given array in place
	 * of the pane. Clip-art groups add nothing. Button groups add only their direct HasText
	 * children. Every other group is searched recursively.
	 */
	private void getHasTexts(DocumentNode[] sel,HashSet set) {
		for(int i=0;i<sel.length;i++) {
			if (sel[i] instanceof VisualScrollPane) {
				sel[i]=((VisualScrollPane)sel[i]).getChildAt(0);
			}
			if (sel[i] instanceof HasText) {
				set.add(sel[i]);
			}
			else if (sel[i] instanceof VisualGroup) {
				VisualGroup g=(VisualGroup)sel[i];
				if (g.isClipArt() || g.isButton()) {
					if (g.isButton()) {
						for(int j=g.getChildCount()-1;j>=0;j--) {
							if (g.getChildAt(j) instanceof HasText) set.add(g.getChildAt(j));
						}
					}
					continue;
				}
				DocumentNode[] members=g.getChildArray();
				getHasTexts(members,set);
			}
		}
	}

	/**
	 * A LinkedHashSet keeps the first occurrence of each node in its original order, so [a, b, a]
	 * becomes [a, b].
	 */
	private HasText[] removeDuplicates(HasText[] sel) {
		Set foundNodes=new LinkedHashSet();
		foundNodes.addAll(Arrays.asList(sel));
		return (HasText[])foundNodes.toArray(new HasText[foundNodes.size()]);
	}

	/**
	 * Maps a size-change id to the temp file holding the serialized original nodes. It is cleared
	 * whenever a new snapshot is written, so it holds at most one id at a time.
	 */
	private Hashtable fontSizeFileTable=new Hashtable();
	/**
	 * Maps an id to the font size the nodes had when their snapshot was taken.
	 */
	private Hashtable fontSizeOriginalSizeTable=new Hashtable();
	/**
	 * Maps an id to the maximum font size computed from that snapshot.
	 */
	private Hashtable maxFontSizeTable=new Hashtable();

	/**
	 * Returns null for a null id, or for an id whose snapshot never stored a maximum.
	 */
	public Float getMaxFontSize(Object id) {
		if (id==null) return null;
		return (Float)maxFontSizeTable.get(id);
	}
	/**
	 * Scroll panes and text bubbles in the caller's array are replaced by their text boxes, and
	 * each text box gets the new default cursor size. Nodes inside a bubble are then lifted to the
	 * bubble so the whole bubble is replaced. Rebuilding from one snapshot per id keeps repeated
	 * calls from compounding. For example, with an original size of 12, a call 12→14 and then a
	 * call 14→16 under the same id both scale the 12-point originals, the second one straight to
	 * 16. Any exception is printed and null is returned.
	 */
	public String setFontSize(HasText[] selection,float oldSize,float newSize,Object id,boolean localBuffering) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("fontSize",new Float(newSize));

		for(int i=0;i<selection.length;i++) {
			if (selection[i] instanceof VisualScrollPane && ((VisualScrollPane)selection[i]).getChildAt(0) instanceof HasText) selection[i]=(HasText)((VisualScrollPane)selection[i]).getChildAt(0);
			if (VisualMemberUtils.isTextBubble(selection[i])) {
				selection[i]=(HasText)VisualMemberUtils.getTextBox((VisualMember)selection[i]);
			}
			if (selection[i] instanceof VisualTextBox) {
				((VisualTextBox)selection[i]).setDefaultCursorSize(newSize);
			}
		}

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return null;
		try {
			DocumentNode[] doc=convert(selection);
			for(int i=0;i<doc.length;i++) {
				if (doc[i].getParent() instanceof VisualBubble) {
					doc[i]=doc[i].getParent();
				}
			}

			// A null id never finds a file, so every call without an id takes a fresh snapshot.
			File f=id==null ? null : (File)fontSizeFileTable.get(id);
			DocumentNode[] oldTextBox=null;
			if (f==null) {
				oldTextBox=doc;
				// On the first call for an id, the live nodes themselves serve as the originals,
				// and a serialized copy is written for later calls.
				f=MiscIO.writeObjectToTempFile(doc);
				fontSizeFileTable.clear();
				if (id!=null) {
					fontSizeFileTable.put(id,f);
					fontSizeOriginalSizeTable.put(id,new Float(oldSize));

					// The maximum is computed once, from the nodes as they were at snapshot time.
					float max=TextRules.getMaxFontSize(doc,appFrame.getCanvas());
					maxFontSizeTable.put(id,new Float(max));
				}
			}
			else {
				oldTextBox=(DocumentNode[])MiscIO.readObjectFromFile(f);
				Float ofs=(Float)fontSizeOriginalSizeTable.get(id);
				// Later calls ignore the oldSize passed in and use the size stored with the
				// snapshot.
				oldSize=ofs.floatValue();
			}

			DocumentNode[] newTextBox=new DocumentNode[doc.length];
			for(int i=0;i<doc.length;i++) {
				VisualCanvas canvas=appFrame.getCanvas();
				// Working on a clone leaves both the snapshot and the live nodes untouched until
				// the ReplaceAction swaps them.
				newTextBox[i]=oldTextBox[i].cloneNode();
				VisualTextBox textBox=null;
				if (newTextBox[i] instanceof VisualBubble) {
					// A bubble's text box is taken as its child at index 1; any other layout fails
					// the cast, and the call returns null.
					textBox=(VisualTextBox)newTextBox[i].getChildAt(1);
				}
				else {
					textBox=(VisualTextBox)newTextBox[i];
				}

				TextRules.get().doTextSizeChange(textBox,canvas,oldSize,newSize);
			}
			// The current nodes are replaced by the rebuilt ones. The id is passed along with
			// them.
			Action a=new ReplaceAction(ed.getActionManager().newActionContext(),doc,newTextBox,id);
			if (localBuffering) a.setBufferedLocally(true);
			String returnValue=execute(ed,a);
			// With local buffering, the call blocks until the action manager reports this action
			// id as done.
			if (localBuffering) {
				ed.getActionManager().waitForAction(returnValue);
			}

			return returnValue;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Performs the action and returns its id, which setFontSize uses to wait for buffered actions.
	 */
	protected String execute(DocumentEditor ed,Action action) throws LockedException {
		ed.getActionManager().perform(action);
		return action.getActionID();
	}

	/** Returns whether the change should be applied to the given texts.
	*/
	protected abstract boolean postEvent(HasText[] texts);

	/**
	 * Each boolean style setter follows the same steps: record the value, remove duplicates, check
	 * postEvent, then run a SetFontAction of its own type.
	 */
	public void setFontBold(HasText[] selection,boolean b) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("bold",new Boolean(b));

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),b,SetFontAction.TYPE_BOLD,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	public void setFontStrikeThrough(HasText[] selection,boolean b) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("strikethrough",new Boolean(b));

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),b,SetFontAction.TYPE_STRIKE_THROUGH,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	public void setFontItalic(HasText[] selection,boolean b) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("italic",new Boolean(b));

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),b,SetFontAction.TYPE_ITALIC,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	/**
	 * The current state is read from whichever text getHasTexts yields first. With no selection
	 * the font is null and bold is switched on.
	 */
	public void toggleBold() {
		Font f=getSelectedFont();
		HasText[] selection=getHasTexts();
		if (f== null) {
			setFontBold(selection,true);
		}
		else {
			setFontBold(selection,!f.isBold());
		}
	}

	public void toggleItalic() {
		Font f=getSelectedFont();
		HasText[] selection=getHasTexts();
		if (f== null) {
			setFontItalic(selection,true);
		}
		else {
			setFontItalic(selection,!f.isItalic());
		}
	}

	/**
	 * A missing underline attribute counts as false, so the toggle switches underline on.
	 */
	public void toggleUnderline() {
		AttributeSet as=getSelectedAttributeSet();
		HasText[] selection=getHasTexts();
		if (as== null) {
			setFontUnderline(selection,true);
		}
		else {
			Boolean underline=(Boolean)as.getAttribute(BasicElement.Underline);
			if (underline==null) underline=Boolean.FALSE;
			setFontUnderline(selection,!underline.booleanValue());
		}
	}

	public void setFontSubscript(HasText[] selection,boolean b) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("subscript",new Boolean(b));

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),b,SetFontAction.TYPE_SUBSCRIPT,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	public void setFontSuperscript(HasText[] selection,boolean b) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("superscript",new Boolean(b));

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),b,SetFontAction.TYPE_SUPERSCRIPT,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	/**
	 * If the leading selection, after unwrapping a scroll pane, is a text box with a link, the
	 * canvas group's hyperlink underline value is also set. Failures there are ignored so the font
	 * action still runs.
	 */
	public void setFontUnderline(HasText[] selection,boolean b) {
		DocumentEditor ed=getDocumentEditor();
		ed.set("underline",new Boolean(b));

		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			Object o=selectionModel.getLeadingSelection();
			if (o instanceof VisualScrollPane) o=((VisualScrollPane)o).getChildAt(0);
			if (o instanceof VisualTextBox && (((VisualTextBox)o).getLink()!=null)) {
				try {
					appFrame.getCanvas().getCanvasGroup().setValue("hyperlink.underline",new Boolean(b));
				}
				catch(Exception e) {
					
				}
			}
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),b,SetFontAction.TYPE_UNDERLINE,null);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	/**
	 * Casts each HasText to DocumentNode; a text that is not a node throws ClassCastException.
	 */
	private static DocumentNode[] convert(HasText[] texts) {
		DocumentNode[] nodes=new DocumentNode[texts.length];
		for(int i=0;i<texts.length;i++) nodes[i]=(DocumentNode)texts[i];

		return nodes;
	}

	/**
	 * Where only web-safe fonts are allowed, a name known to WebSafeFont is mapped to its family;
	 * unknown names pass through unchanged. A failure while updating the recent-font list is
	 * printed and does not stop the change. A null value is not added to that list but is still
	 * applied.
	 */
	public void setFontFamily(HasText[] selection,String value,Object id,boolean onlyWebSafeFonts) {
		if (onlyWebSafeFonts) {
			WebSafeFont wsf=WebSafeFont.getWebSafeFont(value);
			if (wsf!=null) value=wsf.getFontFamily();
		}
		try {
			if (value!=null) FontList.recentFontList.add(value);
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		DocumentEditor ed=getDocumentEditor();
		ed.set("fontFamily",value);
		selection=removeDuplicates(selection);
		if (!postEvent(selection)) return;
		try {
			SetFontAction action=new SetFontAction(ed.getActionManager().newActionContext(),convert(selection),value,id);
			execute(ed,action);
		}
		catch(LockedException lockEx) { }
	}

	/** Gets the attributes of the first selected text, or null if none is selected.
	*/
	public AttributeSet getSelectedAttributeSet() {
		// The loop returns on its first pass, so the result is the first text's attributes, or
		// null when nothing is selected.
		HasText[] texts=getHasTexts();
		for(int i=0;i<texts.length;i++) {
			return texts[i].getAttributes();
		}
		return null;
	}
	public Font getSelectedFont() {
		HasText[] texts=getHasTexts();
		for(int i=0;i<texts.length;i++) {
			return texts[i].getFont();
		}
		return null;
	}

	public void setLeftAlignment() {
		setAlignment(StyleConstants.ALIGN_LEFT);
	}

	public void setRightAlignment() {
		setAlignment(StyleConstants.ALIGN_RIGHT);
	}

	public void setCenterAlignment() {
		setAlignment(StyleConstants.ALIGN_CENTER);
	}

	/**
	 * Left alignment is reported when nothing is selected.
	 */
	public int getAlignment() {
		HasText[] texts=getHasTexts();
		if (texts.length==0) return StyleConstants.ALIGN_LEFT;
		HasText tb=texts[0];
		return tb.getAlignment();
	}

	/**
	 * Unlike the font setters, this neither records a setting nor consults postEvent. It restores
	 * the current selection after the action, and any exception is swallowed.
	 */
	public void setAlignment(int align) {
		HasText[] texts=getHasTexts();
		if (texts.length==0) return;
		try {
			DocumentEditor ed=getDocumentEditor();
			SetAlignmentAction action=new SetAlignmentAction(ed.getActionManager().newActionContext(),texts,align);
			action.setSelectionAfterAction(ed.getSelectionModel().getSelection());
			execute(ed,action);
		}
		catch(Exception ex) {
		}
	}

	/** Updates the components of every font editor registered with the given document editor.
	*/
	public static void update(DocumentEditor ed) {
		// Does nothing when no editor list has been stored on the document editor.
		Vector v=(Vector)ed.get(FONT_EDITOR_KEY,null);
		if (v==null) return;
		for(int i=0;i<v.size();i++) {
			Editor editor=(Editor)v.get(i);
			editor.updateComponents();
		}
	}

	public static final String FONT_EDITOR_KEY="font editor ptr";

	/**
	 * The first editor created stores a new Vector under FONT_EDITOR_KEY, and every editor, the
	 * first included, appends itself to it.
	 */
	public FontEditor(ApplicationFrame f) {
		super(f);

		Vector v=(Vector)getDocumentManager().get(FONT_EDITOR_KEY,null);
		if (v==null) {
			v=new Vector();
			getDocumentManager().set(FONT_EDITOR_KEY,v);
		}
		v.add(this);

		// Each selection change refreshes the recorded font settings from the new leading
		// selection.
		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel,DocumentNode[] oldSelection,DocumentNode[] newSelection) {
				updateSettings();
			}
		});
	}

	/**
	 * Actions of these three types are the ones that require this editor to update.
	 */
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetFontAction.class,RectangularTransformAction.class,SetAlignmentAction.class);
	}

	LocalizedMenuItem item;
	LocalizedMenuItem contextualItem;
	/**
	 * The menu item is created once and reused. A separator goes before it only when the menu
	 * already has entries.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (item==null) {
			item=new LocalizedMenuItem("FontEditor.FontMenu");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AttributeSet as=getSelectedAttributeSet();
					AttributeSet result=FontAttributeSetChooser.getAttributeSet(appFrame,as,Strings.Get("FontEditor.FontDialogTitle"));
					if (result!=null) {
						HasText[] texts=getHasTexts();
						setAttributes(texts,result);
					}
				}
			});
		}
		if (menu.getComponentCount()>0) menu.addSeparator();
		menu.add(item);
	}
	/**
	 * Holds the object last right-clicked, so the shared listener acts on it when the item is
	 * chosen.
	 */
	DocumentNode[] contextualArray=new DocumentNode[0];

	/**
	 * Objects this editor cannot handle add no item. The selection is replaced by the clicked
	 * object only when it does not already contain it. The item is disabled for locked components.
	 */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (!acceptsObject(clickedObject)) return;
		contextualArray=new DocumentNode[] { clickedObject };
		if (contextualItem==null) {
			contextualItem=new LocalizedMenuItem("FontEditor.FontMenu");
			ActionListener actionListener=new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src=e.getSource();
					// The clicked object is selected first so the dialog shows and changes its
					// attributes.
					select(contextualArray,false);
					if (src==contextualItem) {
						AttributeSet as=getSelectedAttributeSet();
						AttributeSet result=FontAttributeSetChooser.getAttributeSet(appFrame,as,Strings.Get("FontEditor.FontDialogTitle"));
						if (result!=null) {
							HasText[] texts=getHasTexts();
							setAttributes(texts,result);
						}
					}
				}
			};
			contextualItem.addActionListener(actionListener);
		}
		SelectionModel selection=getSelectionModel();
		if (!selection.contains(contextualArray)) {
			selection.setSelection(contextualArray);
		}
		contextualItem.setEnabled(true);
		if ((clickedObject instanceof VisualComponent) && ((VisualComponent)clickedObject).isLocked()) contextualItem.setEnabled(false);
		if (menu.getComponentCount()>0) menu.addSeparator();
		menu.add(contextualItem);
	}

	public void updateEditorLocale(Locale l) {
		if (item!=null) item.updateLocale(l);
		if (contextualItem!=null) contextualItem.updateLocale(l);
	}
	/**
	 * Searches a group's children from last to first, recursing into nested groups and unwrapping
	 * scroll panes, and returns the first text box found. A nested group that contains no text box
	 * returns itself, which is how a miss is detected. When nothing is found, or obj is not a
	 * group, obj itself is returned.
	 */
	private Object findTextInButton(Object obj) {
		if (obj instanceof VisualGroup) {
			VisualGroup g=(VisualGroup)obj;
			for(int i=g.getChildCount()-1;i>=0;i--) {
				VisualMember m=(VisualMember)g.getChildAt(i);
				if (m instanceof VisualGroup) {
					Object t=findTextInButton(m);
					if (t!=m) return t;
				}
				else if (m instanceof VisualScrollPane) {
					m=(VisualMember)m.getChildAt(0);
				}
				if (m instanceof VisualTextBox) {
					return m;
				}
			}
		}
		return obj;
	}

	/**
	 * For a text leading selection, family, size, bold, italic and underline are recorded. With no
	 * leading selection all five are cleared to null. Any other leading type leaves them
	 * unchanged.
	 */
	public void updateSettings() {
		Object leading=selectionModel.getLeadingSelection();
		if (leading instanceof VisualGroup && (((VisualGroup)leading).isButton())) {
			leading=findTextInButton(leading);
		}
		if (leading instanceof VisualScrollPane) leading=((VisualScrollPane)leading).getChildAt(0);
		boolean stop=false;
		if (leading instanceof HasText) {
			Font f=((HasText)leading).getFont();
			DocumentEditor ed=getDocumentEditor();
			if (ed!=null && !stop) {
				// The name comes from a plain-styled derivation of the font, while bold and italic
				// are recorded separately.
				ed.set("fontFamily",f.deriveFont(Font.PLAIN).getFontName());
				ed.set("fontSize",new Float(f.getSize2D()));
				ed.set("bold",new Boolean(f.isBold()));
				ed.set("italic",new Boolean(f.isItalic()));
				ed.set("underline",new Boolean(((HasText)leading).isFontUnderline()));
			}
		} else if (leading==null) {
			DocumentEditor ed=getDocumentEditor();
			if (ed!=null && !stop) {
				ed.set("fontFamily",null);
				ed.set("fontSize",null);
				ed.set("bold",null);
				ed.set("italic",null);
				ed.set("underline",null);
			}
		}
	}

	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(false);
	}

	/**
	 * Netcasts are rejected. A group is accepted only if every child is accepted, which includes
	 * an empty group. A scroll pane is judged by its first child, and anything else must be
	 * HasText.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualNetcast) return false;
		if (obj instanceof VisualGroup) {
			for(int i=0;i<obj.getChildCount();i++) {
				if (!acceptsObject(obj.getChildAt(i))) return false;
			}
			return true;
		}
		if (obj instanceof VisualScrollPane) obj=obj.getChildAt(0);
		return obj instanceof HasText;
	}
}
