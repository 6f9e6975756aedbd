/*
 * Resizes the text in the supported nodes from an old font size to a new one through TextRules. It
 * works on the current text selection, or on all of the text when nothing is selected. On the
 * first run each node is cloned into a table keyed by node ID and serialized to a temp file; undo
 * reads that file and assigns each clone back. Each node's selection state is recorded on the
 * first run and restored after resizing and before later runs, so a redo acts on the same range.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.Assignable;
import com.t4l.io.FileManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/** Changes the font size of the given text objects from one size to another
  * using TextRules.
  */
public class SetFontSizeAction extends AsynchronousAction
{
	private static final long serialVersionUID=1;
	
	float oldFontSize;
	float newFontSize;
	File origHash;
	
	public SetFontSizeAction(InitiatingActionContext context,
								 DocumentNode[] selection,
								 float oldSize,float newSize,Object eventKey)
	throws LockedException
	{
		super(context,SetFontAction.isolateObjects(selection),eventKey);
		oldFontSize=oldSize;
		newFontSize=newSize;
	}
	
	public boolean concatenateAfter(ActionContext context,Action earlierAction)
	{
		SetFontSizeAction earlier=(SetFontSizeAction)earlierAction;
		// Merging needs the earlier action's saved originals. This action's own file is deleted
		// and the earlier one is reused, and oldFontSize is taken over so the merged change spans
		// from the first size.
		if(earlier.origHash==null) return false;
		
		if(origHash!=null) origHash.delete();
		origHash=earlier.origHash;
		oldFontSize=earlier.oldFontSize;
		return true;
	}
	
	private boolean performedOnce=false;
	/**
	 * Parallel to obj, with null for any node that has no selection state.
	 */
	Object[] selectionStates;
	public void doWork(ActionContext context)
	{
		DocumentNode[] obj=SetFontAction.isolateObjects(getChangedObjects(context));
		
		if(origHash==null){
			Hashtable originals=new Hashtable();
			for(int i=0;i<obj.length;i++){
				originals.put(new Long(obj[i].getID()),obj[i].cloneNode());
			}
			try{
				origHash=writeObject(originals,FileManager.createTempFile());
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		
		// Record all selection states on the first repetition of the operation.
		// On subsequent repetitions, restore the recorded selection states.
		if(performedOnce)
			for(int i=0;i<obj.length;i++){
				if(selectionStates[i]!=null)
					((HasSelectionState)obj[i]).setSelectionState(selectionStates[i]);
			}
		// Record the first selection state.
		else{
			selectionStates=new Object[obj.length];
			performedOnce=true;
			for(int i=0;i<obj.length;i++){
				if(obj[i] instanceof HasSelectionState){
					com.t4l.awt.HasSelectionState selectable=(com.t4l.awt.HasSelectionState)obj[i];
					selectionStates[i]=selectable.getSelectionState();
				}
			}
		}
		
		// If there is no selection, select all.
		for(int i=0;i<obj.length;i++){
			if(obj[i] instanceof HasSelectionState){
				com.t4l.awt.HasSelectionState selectable=(com.t4l.awt.HasSelectionState)obj[i];
				if(!selectable.hasSelection())
					selectable.selectAll();
			}
		}
		
		// Now set the new font size.
		for(int i=0;i<obj.length;i++){
			// Entries are replaced in place, so the text box child, not the scroll pane, is what
			// the restore loop below works on.
			if(obj[i] instanceof VisualScrollPane)
				obj[i]=((VisualScrollPane)obj[i]).getChildAt(0);
			TextRules.get().doTextSizeChange((VisualTextBox)obj[i],
			((VisualTextBox)obj[i]).getCanvas(),
												oldFontSize,newFontSize);
		}
		
		// Restore the recorded selection states.
		for(int i=0;i<obj.length;i++){
			if(selectionStates[i]!=null)
				((HasSelectionState)obj[i]).setSelectionState(selectionStates[i]);
		}
	}
	
	public void undoWork(ActionContext context)
	{
		Object[] obj=SetFontAction.isolateObjects(getChangedObjects(context));
		
		// Each clone is looked up by the node's ID and assigned back, so the order of the nodes
		// does not matter here.
		Hashtable originals=(Hashtable)readObject(origHash);
		for(int i=0;i<obj.length;i++){
			((Assignable)obj[i])
			.assign(originals.get(new Long(((DocumentNode)obj[i]).getID())));
		}
	}
}
