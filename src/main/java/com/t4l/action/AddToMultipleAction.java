/*
 * Inserts copies of the same children under each of several parents, each given as a tree
 * position. Before the first doWork the children are kept as clones; doWork and undoWork leave
 * each of them stored as a serialized file. doWork reads the children, clones each one per parent,
 * inserts the clones and records their IDs per parent. undoWork saves the current copies and then
 * removes them by those IDs.
 */
package com.t4l.action;

import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;

import java.io.File;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

public class AddToMultipleAction extends AddAction implements AsynchronousAction.NonAsynchronousAction {
	/**
	 * One tree path per parent, resolved again on every doWork and undoWork.
	 */
	int parentPosition[][];
	/**
	 * Each entry is either a DocumentNode or a File; both doWork and undoWork finish with every
	 * entry as a File.
	 */
	Object[] child;
	
	/**
	 * Requested insertion index; doWork moves it to the end for a parent when it is negative or
	 * past the child count, so -1 or 9 with 4 children becomes 4.
	 */
	int preferredindex;
	
	@Override
	public boolean abortIfLocked() {
		return false;
	}
	
	boolean center=true;
	
	/**
	 * Keeps, in their original order, only the parents that accept every child; a parent that
	 * refuses any one child is dropped. An empty child array keeps all parents.
	 */
	public static DocumentNode[] filterParents(DocumentNode[] parent,DocumentNode[] child)
	{
		Vector accepts=new Vector();
		for(int i=0;i<parent.length;i++)
		{
			boolean accepted=true;
			for(int j=0;j<child.length;j++)
			{
				if(!parent[i].canAcceptChild(child[j]))
				{
					accepted=false;
					break;
				}
			}
			if(accepted)
				accepts.add(parent[i]);
		}
		return (DocumentNode[])accepts.toArray(new DocumentNode[accepts.size()]);
	}
	
	
	public AddToMultipleAction(InitiatingActionContext context,DocumentNode[] parent,DocumentNode[] child,int index,boolean center,int type) throws LockedException
	{
		super(context,(DocumentNode[])(ArrayUtils.clone(parent)),context.getSelectionModel().getSelection(),(DocumentNode[])(ArrayUtils.clone(child)));
		parentPosition=new int[parent.length][];
		for(int i=0;i<parent.length;i++)
			parentPosition[i]=parent[i].getTreePosition();
		// One ID row per parent, left null until the first doWork records it.
		addedObjectIDs=new long[parent.length][];
		for(int i=0;i<parent.length;i++)
			addedObjectIDs[i]=null;
		// Takes the document from the first parent, so the parent array must not be empty.
		this.setDocument(parent[0].getDocument());
		this.child=new Object[child.length];
		for(int j=0;j<child.length;j++)
			this.child[j] = child[j].cloneNode();
		

		this.center=center;
		
		preferredindex=index;
		this.type=type;
	}
	
	public AddToMultipleAction(InitiatingActionContext context,DocumentNode parent,DocumentNode[] child,int index,boolean center,int type) throws LockedException
	{
		this(context,new DocumentNode[]{parent},child,index,center,type);
	}
	
	public AddToMultipleAction(InitiatingActionContext context,DocumentNode parent,DocumentNode[] child,boolean center,int type) throws LockedException
	{
		this(context,parent,child,parent.getChildCount(),center,type);
	}
	
	public AddToMultipleAction(InitiatingActionContext context,DocumentNode parent,DocumentNode child,boolean center,int type) throws LockedException
	{
		this(context,parent,new DocumentNode[]{child},parent.getChildCount(),center,type);
	}
	

	public int getType()
	{
		return type;
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		return false;
	}

	@Override
	public void doWork(ActionContext context)
	{
		Document doc=context.getDocument();
		// Records which children came from files, so those same files can be put back after
		// insertion instead of being written again.
		File[] originalFiles=new File[child.length];
		for(int j=0;j<child.length;j++)
		{
			if(child[j] instanceof File)
			{
				originalFiles[j] =(File)child[j];
				child[j]=this.readObject((File)child[j]);
			}
		}
		
		
		// One slot per parent per child; 3 parents and 2 children give 6 slots.
		DocumentNode[] selAfter=new DocumentNode[parentPosition.length*child.length];
		int selectionCount=0;
		for(int i=0;i<parentPosition.length;i++)
		{
			DocumentNode parentObject = doc.getObjectAtPosition(parentPosition[i]);
			int index=preferredindex;
			if(index <0 || index>parentObject.getChildCount())
				index=parentObject.getChildCount();
			
			boolean idsWereDefined=true;
			// IDs are recorded once per parent, and only for a registered parent (ID not -1) or
			// the root.
			if(doc!=null && (parentObject.getID()!=-1 || doc.getRoot()==parentObject) && addedObjectIDs[i]==null )
			{
				idsWereDefined=false;
				addedObjectIDs[i]=new long[child.length];
			}
		
			// Children are inserted in reverse order at the same index, so each one lands in front
			// of the one inserted before it, and they end up in their original order.
			for(int j=child.length-1;j>=0;j--)
			{
				// Each parent gets its own clone; the stored child itself is never placed in the
				// tree.
				DocumentNode node = ((DocumentNode)child[j]).cloneNode();
				selAfter[selectionCount++]=node;
				if(parentObject instanceof VisualCanvas)
				{
					((VisualCanvas)(parentObject)).insert(node,index,center);
				}
				else
				{
					parentObject.insert(node, index);
				}
				// The first run records the assigned ID; later runs force the recorded ID onto the
				// new clone so that undoWork can find it.
				if(!idsWereDefined)
				{
					addedObjectIDs[i][j] = node.getID();
				}
				else
				{
					node.requestID(addedObjectIDs[i][j]);
				}
			}
			if(doc!=null && (parentObject.getID()!=-1 || doc.getRoot()==parentObject))
				parentObject=null;
		}
		// Children that were still nodes on this run are serialized here, so after this loop every
		// entry is a File.
		for(int j=child.length-1;j>=0;j--)
		{
			if(originalFiles[j] != null)
				child[j]=originalFiles[j];
			else
				child[j]=this.writeObject(child[j], true);
		}
		
		DocumentNodeUtils.sort(selAfter);
		this.setSelectionAfterAction(selAfter);
		
		
	}
	
	long addedObjectIDs[][]=null;
	
	@Override 
	public void undoWork(ActionContext context)
	{
		Document doc=context.getDocument();
		for(int i=0;i<parentPosition.length;i++)
		{
			DocumentNode parentObject=doc.getObjectAtPosition(parentPosition[i]);
			// For each parent, a File entry is replaced by a new serialization of that parent's
			// copy, so a redo reinserts the last parent's copies.
			for(int j=child.length-1;j>=0;j--)
			{
				File file=null;
				if(child[j] instanceof DocumentNode)
				{
					file=this.writeObject((DocumentNode)child[j], true);
				}
				DocumentNode obj=null;
				if(!(child[j] instanceof DocumentNode))
				{
					obj=doc.getObjectByID(addedObjectIDs[i][j]);
				}
				if(file != null)
					child[j]=file;
				else
					child[j]=this.writeObject(obj, true);
			}
			long[] objids=addedObjectIDs[i];
			// Every copy recorded for this parent is then removed from the tree.
			for(int j=0;j<objids.length;j++)
			{
				DocumentNode obj=doc.getObjectByID(addedObjectIDs[i][j]);
				obj.removeFromParent();
			}
		}
	}

}
