/*
 * Group that applies text, fill and stroke settings across its children and reports them back from
 * a single child. Each setter walks the children from first to last, applies the value to every
 * child implementing the matching interface, and then calls clearCachedImage once. Each getter
 * walks the children from last to first and returns the first matching child's value. Because of
 * this, the highest-index matching child speaks for the whole group. When no child matches,
 * getters return null, false or 0, and setters change nothing except the cached image.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;

public class VisualTextGroup extends VisualGroup implements Fillable, HasText, HasStroke {
	/**
	 * Fixed value so serialized groups keep loading while the class is changed.
	 */
	public static final long serialVersionUID = -345124L;

	protected VisualTextGroup(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
		super(obj, docReader, groupProperties, resources);
	}
	protected VisualTextGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
	}
	protected VisualTextGroup(VisualGroup g) {
		super(g);
	}
	/**
	 * Empty group; children and properties must be supplied by later calls.
	 */
	protected VisualTextGroup() { }

	protected VisualTextGroup(VisualTextGroup source) {
		super(source);
	}
	
	@Override
	public DocumentNode cloneNode() {
		// Overload resolution picks the VisualTextGroup constructor, not the VisualGroup one,
		// because it is the more specific match for this.
		return new VisualTextGroup(this);
	}
	
	@Override
	public void setFont(Font font) {
		// Children that do not implement HasText are skipped without error.
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFont(font);
			}
		}
		// Runs once after the loop, even when no child matched, so the next paint cannot reuse an
		// image drawn with the old font.
		clearCachedImage();
	}
	@Override
	public Font getFont() {
		// Scans from the end, so with children [text A, shape, text B] the font of B is returned.
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).getFont();
			}
		}
		// Null means the group holds no text-bearing child.
		return null;
	}
	@Override
	public void setFill(Paint paint) {
		// Applies to every Fillable child, which may include children that hold no text.
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof Fillable) {
				((Fillable)m).setFill(paint);
			}
		}
		clearCachedImage();
	}
	@Override
	public Paint getFill() {
		// Reads from the last Fillable child, which need not be the child that getFont reads from.
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof Fillable) {
				return ((Fillable)m).getFill();
			}
		}
		return null; 
	}
	@Override
	public void setFontName(String name) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontName(name);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setFontSize(float size) {
		// Every text child receives the same size, and any differing sizes are replaced.
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontSize(size);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setFontBold(boolean b) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontBold(b);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setFontStrikeThrough(boolean strikeThrough) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontStrikeThrough(strikeThrough);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setFontSubscript(boolean subscript) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontSubscript(subscript);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setFontSuperscript(boolean superscript) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontSuperscript(superscript);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setAlignment(int a) {
		// The loop uses b because a already names the alignment argument.
		for(int b = 0; b<getChildCount(); b++) {
			VisualMember m = (VisualMember)getChildAt(b);
			if(m instanceof HasText) {
				((HasText)m).setAlignment(a);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setFontItalic(boolean italic) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontItalic(italic);
			}
		}
		clearCachedImage();

	}
	@Override
	public void setFontUnderline(boolean underline) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setFontUnderline(underline);
			}
		}
		clearCachedImage();

	}
	@Override
	public boolean isFontUnderline() {
		// False here can mean either no underline or no text-bearing child.
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).isFontUnderline();
			}
		}
		return false;
	}
	@Override
	public boolean isFontStrikeThrough() {
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).isFontStrikeThrough();
			}
		}
		return false;
	}
	@Override
	public boolean isFontSubscript() {
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).isFontSubscript();
			}
		}
		return false;
	}
	@Override
	public boolean isFontSuperscript() {
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).isFontSuperscript();
			}
		}
		return false;
	}
	@Override
	public int getAlignment() {
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).getAlignment();
			}
		}
		// Zero is returned when no text child exists; a caller cannot tell that case apart from a
		// child whose alignment is 0.
		return 0; 
	}
	@Override
	public AttributeSet getAttributes() {
		// Returns the last text child's attribute set as is; other children's attributes are not
		// merged in.
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).getAttributes();
			}
		}
		return null;   
	}
	@Override
	public void setAttributes(AttributeSet attr) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				((HasText)m).setAttributes(attr);
			}
		}
		clearCachedImage();
	}
	@Override
	public Stroke getStroke() {
		// Only HasStroke children take part; text-only children are skipped.
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				return ((HasStroke)m).getStroke();
			}
		}
		return null;  
	}
	@Override
	public Paint getStrokePaint() {
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				return ((HasStroke)m).getStrokePaint();
			}
		}
		return null; 
	}
	@Override
	public Shape getStrokedShape() {
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				return ((HasStroke)m).getStrokedShape();
			}
		}
		return null;   
	}
	@Override
	public boolean isStrokeActive() {
		// Reflects only the last HasStroke child, even if earlier children differ.
		for(int a = getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				return ((HasStroke)m).isStrokeActive();
			}
		}
		return false;
	}
	@Override
	public void setStroke(Stroke stroke) {
		// Every HasStroke child receives the same Stroke reference.
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				((HasStroke)m).setStroke(stroke);
			}		
		}
		clearCachedImage();
	}
	@Override
	public void setStrokeActive(boolean strokeActive) {
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				((HasStroke)m).setStrokeActive(strokeActive);
			}
		}
		clearCachedImage();
	}
	@Override
	public void setStrokePaint(Paint strokePaint) {
		// Stroke paint is set separately from fill, so setFill leaves it unchanged.
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasStroke) {
				((HasStroke)m).setStrokePaint(strokePaint);
			}
		}
		clearCachedImage();
	}
}
