/*
 * Stateless lookups over the visual node tree. The helpers unwrap the same two wrappers: a bubble
 * keeps its text at child index 1, and a scroll pane keeps its content at child 0. getTextBoxes is
 * the shared recursive collector behind getScrollPane and getScrollPanes, and the bubble helpers
 * walk parent links toward the root.
 */
package com.t4l.visual;

import com.t4l.awt.HasStroke;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

/** A class providing all sorts of convenience methods related to DocumentNode implementations
 * that are part of the VisualDocument system.  A method might not really belong in the DocumentNode
 * definitions themselves, but are often useful to have around.
 */
public class
    VisualMemberUtils
{
    public static boolean isTextBubble( Object obj ) {
	if ( obj instanceof VisualBubble && obj instanceof HasText ) return true;
	return false;
    }

    /**
     * Checks the member itself, then a group's direct children from last to first, so the topmost
     * text box wins. Scroll panes are unwrapped at both levels, and anything other than a group
     * yields null.
     */
    public static VisualTextBox getTextBox( VisualMember m ) {
	if ( m instanceof VisualBubble && m.getChildAt(1) instanceof HasText ) m = (VisualMember)m.getChildAt(1);
	if ( m instanceof VisualTextBox ) return (VisualTextBox)m;
	if ( m instanceof VisualScrollPane ) return (VisualTextBox)(m.getChildAt(0));
	if ( !(m instanceof VisualGroup ) ) return null;
	VisualGroup g = (VisualGroup)m;
	int c = g.getChildCount();
	for ( int i=c-1; i>=0; i-- ) {
	    DocumentNode node = g.getChildAt(i);
	    if ( node instanceof VisualScrollPane ) node = node.getChildAt(0);
	    if ( node instanceof VisualTextBox ) return (VisualTextBox)node;
	}
	return null;
    }

    /**
     * Unlike getTextBox, searches a group's children from first to last, so the bottom-most
     * stroked child is returned.
     */
    public static HasStroke getShape( VisualMember m ) {
	if ( m instanceof HasStroke ) return (HasStroke)m;
	if ( !(m instanceof VisualGroup ) ) return null;
	VisualGroup g = (VisualGroup)m;
	int c = g.getChildCount();
	for ( int i=0; i<c; i++ ) {
	    DocumentNode node = g.getChildAt(i);
	    if ( node instanceof VisualScrollPane ) node = node.getChildAt(0);
	    if ( node instanceof HasStroke ) return (HasStroke)node;
	}
	return null;
    }

    public static DocumentNode
        getParentBubbleOrSelf(DocumentNode m)
    {
	DocumentNode d = getParentBubble(m);
	return (d != null)?d:m;
    }

    /**
     * Only ancestors are tested, so a button group itself does not count as inside a button.
     */
    public static boolean
        isInsideButton(DocumentNode m)
    {
        for (DocumentNode p=m.getParent(); p!=null; p=p.getParent()) {
            if (p instanceof VisualGroup && ((VisualGroup)p).isButton()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up to the root and returns the nearest ancestor bubble, or null when the chain runs
     * out.
     */
    public static DocumentNode
        getParentBubble(DocumentNode m)
    {
	if (m == null) return null;
	DocumentNode parent = m.getParent();
	if (parent == null) return null;
	// The search starts at the parent, so m is never returned even when it is a bubble; each level
	// adds one recursive call.
	if (parent instanceof VisualBubble) return parent;
	return getParentBubble( parent );
    }

    public static boolean
        isTextOrTextBubble( Object obj )
    {
	if ( obj instanceof VisualScrollPane ) obj = ((VisualScrollPane)obj).getChildAt(0);
	DocumentNode m = (DocumentNode)obj;
	// A text box counts only outside buttons; anything else must be a text bubble. obj has to be a
	// DocumentNode for the cast above.
	if ( obj instanceof VisualTextBox ) return isInsideButton(m) == false;
        else return isTextBubble( obj );
    }

    public static VisualScrollPane
	getScrollPane( DocumentNode[] nodes )
    {
	Vector v = new Vector();
	getTextBoxes( nodes, v );
	for ( int i=0; i<v.size(); i++ ) {
	    DocumentNode d = (DocumentNode)v.get(i);
	    // A text box's parent is tried as the scroll pane; when that parent is a bubble, the
	    // bubble's text child is tested instead. The first match in collection order wins.
	    if ( d instanceof VisualTextBox ) d = d.getParent();
	    // A bubble keeps its text child at index 1.
	    if ( d instanceof VisualBubble ) d = d.getChildAt(1);
	    if ( d instanceof VisualScrollPane ) return (VisualScrollPane)d;
	}
	return null;
    }

    public static Vector<VisualScrollPane>
	getScrollPanes( DocumentNode[] selection )
    {
	Vector<VisualScrollPane>
	    scrollPanes = new Vector<VisualScrollPane>();
	Vector<VisualTextBox>
	    textBoxes = new Vector<VisualTextBox>();
	getTextBoxes(selection,textBoxes);

	for (int i=0; i<textBoxes.size(); i++) {
	    VisualTextBox
		b = textBoxes.get(i);
	    // Only text boxes whose direct parent is a scroll pane contribute.
	    if (b.getParent() instanceof VisualScrollPane) {
		scrollPanes.add((VisualScrollPane)b.getParent());
	    }
	}

	return scrollPanes;
    }

    /**
     * Writes into the caller's array: bubble entries are replaced by their child at index 1 and
     * scroll pane entries by their child at 0. Groups are searched recursively unless they are
     * buttons or clip art, and contains keeps each text box only once.
     */
    public static void
        getTextBoxes(DocumentNode[] nodes, Vector<VisualTextBox> textBoxes)
    {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof VisualGroup) {
                VisualGroup g = (VisualGroup)nodes[i];
                if (!g.isButton() && !g.isClipArt()) {
                    getTextBoxes(nodes[i].getChildArray(),textBoxes);
                }
            }
            if (nodes[i] instanceof VisualBubble) {
                nodes[i] = nodes[i].getChildAt( 1 );
            }
            if ( nodes[i] instanceof VisualScrollPane ) {
                nodes[i] = nodes[i].getChildAt(0);
            }
            if( nodes[i] instanceof VisualTextBox && !textBoxes.contains(nodes[i]) ) {
                textBoxes.add(( VisualTextBox ) nodes[i]);
            }
        }
    }
}
