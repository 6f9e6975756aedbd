/*
 * Adds one or more child nodes under a parent that is recorded as a tree position, at a chosen
 * child index. The constructor serializes each child to its own file. The files are offered to
 * other clients as collaboration resources named "0" to "n-1", and a receiving copy gets them back
 * through attachPublishedResources. doWork rebuilds the nodes from the files, makes their IDs
 * unique, inserts them and records their IDs. undoWork and recommit depend on those IDs, so doWork
 * must have run first.
 */
package com.t4l.action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.ArrayUtils;

public class AddAction extends AsynchronousAction
{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Caller-supplied tags for how the nodes came to be added; this class only stores the value
	 * and returns it from getType.
	 */
	public static final int TYPE_NORMAL=0;

	public static final int TYPE_PASTED=1;
	public static final int TYPE_CLONED=2;

	public static final int TYPE_DRAGGED=2;
	public static final int TYPE_CAPTURE=4;	
	int type;
	

	/**
	 * Tree path of the parent, taken at construction and resolved again with getObjectAtPosition
	 * in doWork, undoWork, recommit and getRequiredLocks.
	 */
	int[] parentPosition;

	/**
	 * IDs of every inserted node and all of its descendants, filled by doWork and used by
	 * getRequiredLocks to lock those subtrees.
	 */
	long childIDs[];
	
	/*
	 * The children are kept as serialized files so they can be published
	 * to other clients as collaboration resources.
	 */
	int numChildren;
	/**
	 * Transient, so it is not serialized with the action; attachPublishedResources must rebuild it
	 * before doWork reads it.
	 */
	transient File[] childFiles;
	
	/**
	 * Insertion index among the parent's children, handed to TreePosition.forChildIndex.
	 */
	int index;
	
	public boolean isTransparent()
	{
		return super.isTransparent();
	}
	
	@Override
	public boolean abortIfLocked()
	{
		return false;
	}
	
	/**
	 * When true and the parent is a VisualCanvas, doWork asks the canvas to center each inserted
	 * member.
	 */
	boolean center=true;
	public AddAction(InitiatingActionContext context,DocumentNode parent,DocumentNode[] child,int index,boolean center,int type) throws LockedException
	{
		// The cloned child array serves as both the affected objects and the selection after the
		// action.
		super(context,(DocumentNode[])ArrayUtils.clone(child),context.getSelectionModel().getSelection(),(DocumentNode[])ArrayUtils.clone(child));

		parentPosition=parent.getTreePosition();
		context.document=parent.getDocument();
		
		
		numChildren = child.length;
		childFiles = new File[numChildren];
		
		// Each child is written to a file now, so doWork builds its nodes from these files rather
		// than reusing the caller's objects.
		for(int i=0;i<child.length;i++)
			childFiles[i]=this.writeObject(child[i], false);
		

		this.center=center;
		this.index=index;
		this.type=type;
	}
	
	/**
	 * Walks the node forest depth first. A node whose ID is already in the document, or was
	 * already claimed earlier in this walk, gets a newly generated ID, and every final ID joins
	 * the set so later siblings and descendants cannot reuse it. Example: pasting two copies of
	 * node 7 into a document without a node 7 keeps 7 for the first copy and generates a new ID
	 * for the second.
	 */
	private void requestUniqueIDs(DocumentNode[] array, ActionContext context, Set<Long> extraInvalidIDs)
	{
		// A null set starts the walk; the recursive calls share this one set.
		if(extraInvalidIDs==null)
			extraInvalidIDs=new HashSet<Long>();
		for(int i=0;i<array.length;i++)
		{
			long origID=array[i].getID();
			if(context.getDocument().getObjectByID(origID)!=null || extraInvalidIDs.contains(new Long(origID)))
			{
				long newID=DocumentNodeUtils.generateUniqueID(origID,(DomDocument)context.document,extraInvalidIDs);
				array[i].requestID(newID);
			}
			extraInvalidIDs.add(new Long(array[i].getID()));
			
			DocumentNode[] children=array[i].getChildArray();
			requestUniqueIDs(children,context,extraInvalidIDs);
		}
			
			
		
	}
	
	
	public AddAction(InitiatingActionContext context,DocumentNode parent,DocumentNode child,int index,boolean center,int type) throws LockedException
	{
		this(context,parent,new DocumentNode[]{child},index,center,type);
	}
	
	public AddAction(InitiatingActionContext context,DocumentNode parent,DocumentNode child,boolean center,int type) throws LockedException
	{
		this(context,parent,new DocumentNode[]{child},parent.getChildCount(),center,type);
	}
	
	/**
	 * Inserts just after the sibling, so a sibling at child index 2 gives insertion index 3.
	 */
	public AddAction(InitiatingActionContext context, TreePosition p,DocumentNode[] child,boolean center,int type) throws LockedException
	{
		this(context,p.parent,child,p.parent.getIndex(p.sibling)+1,center,type);
	}
	
	
	/**
	 * For subclasses that manage their own parents and children; it skips the position capture and
	 * serialization, leaving numChildren at 0 and childFiles null.
	 */
	protected AddAction(InitiatingActionContext context, DocumentNode[] parent, DocumentNode[] selection, DocumentNode[] child) throws LockedException {
		super(context, parent, selection, child);
	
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
	
	
	/**
	 * Each child file is published under its index as a string, which matches the names in
	 * getRequiredResources and the keys that attachPublishedResources looks up.
	 */
	public Map<String,CollaborationResourceGenerator> getPublishedResources()
	{
		Map<String,CollaborationResourceGenerator> map=Maps.newHashMap();

		for(int i=0;i<numChildren;i++)
			map.put(Long.toString(i),new FileCollaborationResource(childFiles[i],true,true));
		
		return map;
	}

	@Override
	public List<String> getRequiredResources()
	{
		List<String> names=new ArrayList<String>();
		for(int i=0;i<numChildren;i++)
			names.add(Long.toString(i));
		return names;
	}

	@Override
	public void attachPublishedResources(Map<String,Serializable> resources) throws Exception
	{
		// Every key from "0" to numChildren-1 must be present; a missing entry gives null and the
		// getFile call throws.
		childFiles = new File[numChildren];
		for(int i=0;i<numChildren;i++)
		{
			String key=Long.toString(i);
			SerializableFile resource=(SerializableFile)resources.get(key);
			childFiles[i]=resource.getFile();
		}
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(ActionContext context)
	{
		// Combines the base locks with locks on the parent's children and on the subtrees recorded
		// in childIDs.
		ArrayList<Lock> locks=Lists.newArrayList(Iterables.concat(
				super.getRequiredLocks(context),
				DocumentNodeLock.lockChildren(context.getDocument().getObjectAtPosition(parentPosition)),
				DocumentNodeLock.lockDescendants(getObjects(childIDs, context,false))
				));
		
		return locks;
	}

	
	@Override 
	public void doWork(ActionContext context)
	{
		Document doc=context.getDocument();
		DocumentNode parentObject=doc.getObjectAtPosition(parentPosition);
		// Stays -1 when the position resolves to no node; it becomes objectIDs[0].
		long parentID=-1;
		if(parentObject != null)
			parentID=parentObject.getID();
		// Each run deserializes fresh nodes, so a redo after an undo inserts new objects rather
		// than the ones that were removed.
		DocumentNode[] childNodes=new DocumentNode[childFiles.length];
		for(int i=0;i<childFiles.length;i++)
			childNodes[i]=(DocumentNode)readObject(childFiles[i]);
		
		DefaultTreeModel model=getTreeModel(context);
		
		
		TreePosition p=TreePosition.forChildIndex(parentObject, index);
		// IDs are made unique before insertion, while the new nodes are not yet part of the
		// document's lookup.
		requestUniqueIDs(childNodes,context,null);
		p.insertNode(childNodes, model, false);
		childIDs=Longs.toArray(DocumentNodeUtils.getAllIDs(Arrays.asList(childNodes)));
		
		for(int i=childNodes.length-1;i>=0;i--)
		{
			if(parentObject instanceof VisualCanvas && center)
				((VisualCanvas)(parentObject)).center((VisualMember)childNodes[i]);
		}
		if(!selectionAfterActionDefined)
		{
			setSelectionAfterAction(this.getPath(childNodes));
			selectionAfterActionDefined=false;
		}
		
		
		
		// IDs are recorded or reapplied only when the parent is registered (ID not -1) or is the
		// document root.
		if(doc!=null && (parentObject.getID()!=-1 || doc.getRoot()==parentObject))
		{
			parentObject=null;
			boolean idsWereDefined=true;
			// On the first run addedObjectIDs is null, so the IDs just assigned are stored and
			// each file is rewritten with them. On later runs the rebuilt nodes are forced back to
			// the stored IDs, so undoWork and recommit, which look nodes up by these IDs, find
			// them.
			if(addedObjectIDs==null)
			{
				idsWereDefined=false;
				addedObjectIDs=new long[childNodes.length];
			}
			
			for(int i=0;i<childNodes.length;i++)
			{
				if(!idsWereDefined)
				{
					addedObjectIDs[i] = childNodes[i].getID();
					childFiles[i]=this.writeObject(childNodes[i], true);
				}
				else
				{
					childNodes[i].requestID(addedObjectIDs[i]);
				}
				System.out.println("requested add id: "+addedObjectIDs[i]);
			}
		}
		
		
		// The parent comes first, then the added nodes; a parent 10 with children 21 and 22 gives
		// {10, 21, 22}.
		objectIDs=new long[addedObjectIDs.length+1];
		objectIDs[0]=parentID;
		System.arraycopy(addedObjectIDs, 0, objectIDs, 1, addedObjectIDs.length);
		resampleImages(context);
	}
	
	
	
	/**
	 * Set by setSelectionAfterAction, so that doWork only fills in a selection when none was
	 * supplied.
	 */
	boolean selectionAfterActionDefined=false;
	@Override
	public void setSelectionAfterAction(DocumentNode[] selection)
	{
		selectionAfterActionDefined=true;
		super.setSelectionAfterAction(selection);
	}
	
	/**
	 * Writes the added nodes, as they now stand in the document, back into the child files, so a
	 * later replay reproduces their current state. It then refreshes the parent's tree view.
	 */
	public void recommit(ActionContext context)
	{
		if(this.getState()!=ActionState.STATE_FINISHED)
			throw new RuntimeException("This method can only be called on an action in the finished state.");
		Document doc=context.getDocument();
		DocumentNode parentObject=doc.getObjectAtPosition(parentPosition);
		for(int i=0;i<childFiles.length;i++)
			childFiles[i]=this.writeObject(doc.getObjectByID(addedObjectIDs[i]), true);
		if(this.getTreeModel(context)!=null&&parentObject!=null)
			this.getTreeModel(context).nodeStructureChanged(parentObject.getTreeNodeView());
	}
	
	long addedObjectIDs[]=null;
	
	@Override 
	public void undoWork(ActionContext context)
	{
		Document doc=context.getDocument();
		DefaultTreeModel treeModel=getTreeModel(context);
		DocumentNode parentObject=doc.getObjectAtPosition(parentPosition);
		
		// Before removal, each added node's current state is saved to its file, so a redo
		// reinserts it together with any edits made since.
		for(int i=addedObjectIDs.length-1;i>=0;i--)
		{
			DocumentNode child=doc.getObjectByID(addedObjectIDs[i]);
			childFiles[i]=this.writeObject(child, true);		
		}
		
		DocumentNode[] addedNodes=new DocumentNode[addedObjectIDs.length];
		for(int i=0;i<addedObjectIDs.length;i++)
			addedNodes[i]=doc.getObjectByID(addedObjectIDs[i]);
		
		parentObject.removeAll(Arrays.asList(addedNodes));
		
		if(treeModel!=null)
			treeModel.nodeStructureChanged(parentObject.getTreeNodeView());
		// After an undo, the parent is the only affected object left.
		this.objectIDs=new long[]{parentObject.getID()};
		parentObject=null;
	}

	
	
	/**
	 * Images in the new selection regenerate their cached previews after insertion.
	 */
	private void resampleImages(ActionContext context)
	{
		Object[] obj=this.getSelectionAfterAction(context);
		for(int i=0;i<obj.length;i++)
			if(obj[i] instanceof VisualImage)
				((VisualImage)obj[i]).resampleCachedPreview(true);
		
	}

}
