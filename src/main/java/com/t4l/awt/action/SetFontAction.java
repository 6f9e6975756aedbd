package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasSelectionState;
import com.t4l.doc.Assignable;
import com.t4l.io.FileManager;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 *  This class is responsible for modifying the font attributes of objects that
 *	implement the {@linkplain HasText} interface.
 *  
 */
public class SetFontAction extends AsynchronousAction
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each TYPE_ constant takes the next counter value in declaration order, so TYPE_BOLD is 0 and
	 * TYPE_ALL is 8. Reordering the declarations renumbers the types.
	 */
	private static int ctr = 0;
	/**
	 * The type field for a command that will set the bold property of the selected text objects.
	 */
	public static final int TYPE_BOLD = ctr++;
	/**
	 * The type field for a command that will set the italic property of the selected text objects.
	 */
	public static final int TYPE_ITALIC = ctr++;
	/**
	 * The type field for a command that will set the underline property of the selected text objects.
	 */
	public static final int TYPE_UNDERLINE = ctr++;
	/**
	 * The type field for a command that will set the strike through property of the selected text objects.
	 */
	public static final int TYPE_STRIKE_THROUGH = ctr++;
	/**
	 * The type field for a command that will set the subscript property of the selected text objects.
	 */
	public static final int TYPE_SUBSCRIPT = ctr++;
	/**
	 * The type field for a command that will set the superscript property of the selected text objects.
	 */
	public static final int TYPE_SUPERSCRIPT = ctr++;
	/**
	 * The type field for a command that will set the font family property of the selected text objects.
	 */
	public static final int TYPE_FAMILY = ctr++;
	/**
	 * The type field for a command that will set the AttributeSet property of the selected text objects.
	 */
	public static final int TYPE_ATTRIBUTESET = ctr++;
	/**
	 * The type field for a command that will set all of the font properties of the selected text objects.
	 */
	public static final int TYPE_ALL = ctr++;
	
	int type = -1;
	String fontFamily = null;
	float fontSize = -1.0f;
	boolean bold = false, subscript = false, superscript = false, italic = false, strikeThrough = false, underline = false;
	/**
	 * Transient because the attribute set is written by hand in writeObject as a
	 * SimpleAttributeSet.
	 */
	transient AttributeSet attributeSet;
	/**
	 * File holding the serialized originals used by undo, kept on disk instead of in memory.
	 */
	File origHash;
	/**
	 * Indexed like the filtered list of changed objects.
	 */
	Serializable[] selectionStates;
	
	/**
	 * The superclass receives only the nodes that are both HasText and Assignable, and selection
	 * states are recorded for those same nodes.
	 */
	protected SetFontAction( final InitiatingActionContext context, final DocumentNode[] selection, final Object eventKey ) throws LockedException
	{
		super( context, isolateObjects(selection), eventKey );
		final DocumentNode[] isolated = isolateObjects( selection );
		this.selectionStates = new Serializable[isolated.length];
		for ( int i = 0; i < isolated.length; i++ )
			if ( isolated[i] instanceof HasSelectionState )
			{
				final HasSelectionState selectable = (HasSelectionState)isolated[i];
				this.selectionStates[i] = selectable.getSelectionState();
			}
	}

	/**
	 * Rejects an empty filtered selection and any node lacking HasText or Assignable, and sets the
	 * selection after the action to the one before it.
	 */
	public void normalize( final ActionContext context ) throws LockedException
	{
		super.normalize( context );
		this.setSelectionAfterAction(getSelectionBeforeAction( context ) );
		final DocumentNode[] selection = isolateObjects(getChangedObjects( context ));
		if ( selection.length == 0 )
			throw new IllegalArgumentException( "None of the selected objects were assignable text objects.  At least one object must implement the HasText and the Assignable interface." );
		for( int i = 0; i < selection.length; i++ )
			if ( ! (selection[i] instanceof HasText) )
			{
				System.err.println( "Expecting HasText, but got: " + selection[i].getClass() );
				throw new IllegalArgumentException( "Cannot adjust the font of this object, it doesn't implement the HasText interface." );
			}
			else if ( ! (selection[i] instanceof Assignable) )
				throw new IllegalArgumentException( "Cannot adjust the font of this object, it doesn't implement the HasText interface." );
	}

	/**
	 * Keeps nodes that implement both HasText and Assignable, filtering for HasText first.
	 */
	public static DocumentNode[] isolateObjects( final DocumentNode[] array )
	{
		final DocumentNode[] haveFonts = DocumentNodeUtils.isolateInstancesOf( array, HasText.class );
		return DocumentNodeUtils.isolateInstancesOf( haveFonts, Assignable.class );
	}
	
	/**
	 * Construct an action that will set all of the font attributes according to the attribute set.
	 * @param context
	 * @param selection
	 * @param attributeSet
	 * @throws LockedException
	 */
	public SetFontAction( final InitiatingActionContext context, final DocumentNode[] selection, final AttributeSet attributeSet, final Object eventKey ) throws LockedException
	{
		this( context, selection, eventKey );
		this.type = TYPE_ATTRIBUTESET;
		this.attributeSet = attributeSet;
		if ( this.attributeSet == null )
			throw new IllegalArgumentException( "Unrecognized action:.  The AttributeSet cannot be null." );
	}
	
	/**
	 * Construct a boolean font property command to bold, italic, etc. all of the selected objects.
	 * @param context
	 * @param selection
	 * @param value The new property value.
	 * @param type The type of property command.  See the TYPE_* fields in this class.
	 * @throws LockedException
	 */
	public SetFontAction( final InitiatingActionContext context, final DocumentNode[] selection, final boolean value, final int type, final Object eventKey ) throws LockedException
	{
		this( context, selection, eventKey );
		this.type = type;
		if ( type == TYPE_BOLD )
			this.bold = value;
		else if ( type == TYPE_ITALIC )
			this.italic = value;
		else if ( type == TYPE_UNDERLINE )
			this.underline = value;
		else if ( type == TYPE_STRIKE_THROUGH )
			this.strikeThrough = value;
		else if ( type == TYPE_SUBSCRIPT )
			this.subscript = value;
		else if ( type == TYPE_SUPERSCRIPT )
			this.superscript = value;
		else
			throw new IllegalArgumentException( "Unrecognized action type: " + type + ".  See the type fields in this class." );
	}
	
	/**
	 * Construct a set font action.
	 * @param context
	 * @param selection The selection of objects to which the action will apply.
	 * @param font The font.
	 * @throws LockedException
	 */
	public SetFontAction( final InitiatingActionContext context, final DocumentNode[] selection, final Font font, final Object eventKey ) throws LockedException
	{
		this( context, selection, eventKey );
		this.type = TYPE_ALL;
		this.bold = font.isBold();
		this.italic = font.isItalic();
		// The underline value comes from the first HasText node in the selection, because a Font
		// does not carry underline.
		for ( int i = 0; i < selection.length; i++ )
			if ( selection[i] instanceof HasText )
			{
				this.underline = ((HasText)selection[i]).isFontUnderline();
				break;
			}
			//	The subscript and superscript values are left at their defaults here.
		this.fontSize = font.getSize2D();
		this.fontFamily = font.getFamily();
	}

	public SetFontAction( final InitiatingActionContext context, final DocumentNode[] selection, final String fontFamily, final Object eventKey ) throws LockedException
	{
		this( context, selection, eventKey );
		this.type = TYPE_FAMILY;
		this.fontFamily = fontFamily;
	}
	
	private void writeObject( final ObjectOutputStream oos ) throws Exception
	{
		oos.defaultWriteObject();
		// A non-simple set is copied into a SimpleAttributeSet before writing; null is written as
		// null, and readObject reads it back in the same position.
		SimpleAttributeSet simple = null;
		if ( this.attributeSet instanceof SimpleAttributeSet )
			simple = (SimpleAttributeSet)this.attributeSet;
		else if ( this.attributeSet != null )
			simple = new SimpleAttributeSet( this.attributeSet );
		oos.writeObject( simple );
	}
	
	private void readObject( final ObjectInputStream ois ) throws Exception
	{
		ois.defaultReadObject();
		this.attributeSet = (AttributeSet)ois.readObject();
	}

	/**
	 * Merges only with an action of the same type that already holds a saved snapshot. This
	 * action's own snapshot file is deleted, and it adopts the earlier one so undo goes back to
	 * the state before the run.
	 */
	public boolean concatenateAfter( final ActionContext context, final Action other )
	{
		final SetFontAction otherAction = (SetFontAction)other;
		if ( otherAction.type != this.type )
			return false;
		if ( otherAction.origHash == null )
			return false;
		if ( this.origHash != null )
			this.origHash.delete();
		this.origHash = otherAction.origHash;
		return true;
	}

	public void doWork( final ActionContext context )
	{
		final DocumentNode[] objects = isolateObjects(getChangedObjects( context ));
		
		// Clones of the nodes are saved once, before any change, so a redo does not replace them.
		// If the write fails, origHash stays null and the action cannot merge later.
		if ( origHash == null )
		{
			final Hashtable originals = new Hashtable();
			for ( int i = 0; i < objects.length; i++ )
				originals.put( new Long( objects[i].getID() ), objects[i].cloneNode() );
			try {
				origHash = writeObject( originals, FileManager.createTempFile() );
			} catch (final IOException e) {e.printStackTrace();}
		}
				
		//	Restore the selection states recorded when the action was created.
		for ( int i = 0; i < objects.length; i++ )
			if ( selectionStates[i] != null )
				((HasSelectionState)objects[i]).setSelectionState( selectionStates[i] );
		// A node with no selection is fully selected, so the font change applies to all of its
		// text.
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i] instanceof HasSelectionState )
			{
				final HasSelectionState selectable = (HasSelectionState)objects[i];
				if ( ! selectable.hasSelection() )
					selectable.selectAll();
			}

		// A scroll pane in the first slot is replaced by its first child, so the text setters act
		// on the wrapped component.
		if ( objects[0] instanceof VisualScrollPane )
			objects[0] = ( (VisualScrollPane)objects[0] ).getChildAt(0);

		if ( type == TYPE_ATTRIBUTESET )
		{
			for ( int i = 0; i < objects.length; i++ )
				((HasText)objects[i]).setAttributes( attributeSet );
		}
		else
		{
			if ( type == TYPE_FAMILY || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontName( fontFamily );

			if ( type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontSize( fontSize );

			if ( type == TYPE_ITALIC || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
							((HasText)objects[i]).setFontItalic( italic );

			if ( type == TYPE_BOLD || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontBold( bold );

			if ( type == TYPE_SUBSCRIPT || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontSubscript( subscript );

			if ( type == TYPE_SUPERSCRIPT || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontSuperscript( superscript );

			if ( type == TYPE_STRIKE_THROUGH || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontStrikeThrough( strikeThrough );

			if ( type == TYPE_UNDERLINE || type == TYPE_ALL )
				for ( int i = 0; i < objects.length; i++ )
					((HasText)objects[i]).setFontUnderline( underline );
		}

		// Beeps only for the user who originated the action, when the rule check rejects a text
		// attribute change.
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i] instanceof VisualTextBox )
			{
				final VisualTextBox vtb = (VisualTextBox)objects[i];
				if (    ! TextRules.get().textAttributeChanged( vtb, vtb.getCanvas() ) &&
					context.getDocumentEditor().getCollaborationGroup().getSelf().equals( originator )
				)
					Toolkit.getDefaultToolkit().beep();
			}
			//	Note: this must be after the rule check.
		for ( int i = 0; i < objects.length; i++ )
			if ( selectionStates[i] != null )
				((HasSelectionState)objects[i]).setSelectionState( selectionStates[i] );
	}
	
	/**
	 * Each node is assigned its clone from the saved file by ID; the file must still exist and
	 * hold every changed node.
	 */
	public void undoWork( final ActionContext context )
	{
		final Object objects[] = isolateObjects(getChangedObjects( context ));
		final Hashtable originals = (Hashtable)readObject( origHash );
		for( int i = 0; i < objects.length; i++ )
			((Assignable)objects[i]).assign( originals.get( new Long( ((DocumentNode)objects[i]).getID() ) ) );
	}
}
