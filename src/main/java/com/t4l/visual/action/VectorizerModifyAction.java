/*
 * Records a shape's vectorizer and the joints of its first path when built, so that an edit can be
 * undone and redone by swapping states. Both undo and redo call toggle, which exchanges the saved
 * state with the shape's current one; the undone flag keeps doWork from swapping on the first run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.Vectorizer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.io.File;

public class VectorizerModifyAction extends Action
{
	/**
	 * Holds the vectorizer saved by writeObject; each toggle reads it back, then saves the shape's
	 * current one in its place.
	 */
	File serializedVectorizer;
	VisualShape shape;
	Joint[] joints;
	boolean undone = false;
	
	public VectorizerModifyAction(InitiatingActionContext ctx, VisualShape shape, Object eventKey)
		throws LockedException
	{
		super(ctx, new DocumentNode[] {shape}, eventKey);

		Vectorizer vectorizer = shape.getVectorizer();
		this.serializedVectorizer = writeObject(vectorizer, true);
		this.shape = shape;
		int pointCount = shape.getPointCount(0);
		joints = new Joint[pointCount];
		for (int i=0; i<pointCount; i++)
			joints[i] = shape.getJoint(i, 0);
	}

	public DocumentNode[] getChangedObjects(ActionContext ctx, boolean throwExceptionIfMissing)
	{
		return new DocumentNode[] {shape};
	}

	protected boolean concatenateAfter(ActionContext ctx, Action earlierAction)
	{
		return false;
	}

	protected void doWork(ActionContext ctx) throws Exception
	{
		// Only a redo after an undo has anything to restore.
		if (undone)
		{
			toggle();
			undone = false;
		}
	}

	protected void undoWork(ActionContext ctx) throws Exception
	{
		toggle();
		undone = true;
	}
	
	private void toggle()
	{
		int pointCount = shape.getPointCount(0);
		Joint[] newJoints = new Joint[pointCount];
		for (int i=0; i<pointCount; i++)
			newJoints[i] = shape.getJoint(i, 0);

		// The saved vectorizer must be read before the current one is written over it.
		Vectorizer oldVectorizer = (Vectorizer) readObject(serializedVectorizer);
		Vectorizer vectorizer = shape.getVectorizer();
		serializedVectorizer = writeObject(vectorizer, serializedVectorizer);

		boolean pathClosed = shape.isPathClosed(0);	// Make sure the new changes don't shift the path open/closed state
		shape.setVectorizer(oldVectorizer);
		shape.setShape(oldVectorizer.getShape(), false);
		shape.setPathClosed(0, pathClosed);
		for (int i=0; i<joints.length; i++)
			shape.setJoint(i, 0, joints[i]);
		// The joints just taken off the shape are the ones the next toggle restores.
		joints = newJoints;
	}
}
