/*
 * Wraps a VisualTextBox as a scrollable pane and forwards text, font, fill and selection calls to
 * it. Every forwarding method casts child 0 to VisualTextBox, so a pane whose first child is
 * something else throws ClassCastException. The background fill is the one setting kept on both
 * the pane and the text box.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.text.HasAttributedString;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.Serializable;
import java.text.AttributedString;

import javax.swing.text.AttributeSet;

public class VisualScrollPaneTextBox extends VisualScrollPane implements Fillable, BackgroundFillable,
                                                                         HasAttributedString, HasText,
                                                                         HasMultipleFills, HasSelectionState
{
                public static final long serialVersionUID = 3859472769775901905L;
                @Override
    public DocumentNode cloneNode() { return new VisualScrollPaneTextBox(this); }

                public VisualScrollPaneTextBox(VisualScrollPaneTextBox copy) { super(copy); }
                
                /**
                 * The pane can be resized on each axis on its own.
                 */
                @Override
    public boolean scalesProportionally() { return false; }

    /**
     * Takes the text box's current background settings for the pane itself, so the pane shows the
     * same background as the text it wraps.
     */
    public VisualScrollPaneTextBox(VisualTextBox txt,
                                   boolean horizScroll,
                                   boolean vertScroll,
                                   Cancellable cancellable)
    {
        super(txt, false, vertScroll, cancellable);
        super.setBackgroundFillActive(txt.isBackgroundFillActive());
        super.setBackgroundFill(txt.getBackgroundFill());
    }
    /**
     * Does the same as the constructor above, and is always created without horizontal scrolling.
     */
    public VisualScrollPaneTextBox(VisualTextBox txt,
                                   boolean vertScroll,
                                   Cancellable cancellable)
    {
        super(txt,false,vertScroll,cancellable);
        super.setBackgroundFillActive(txt.isBackgroundFillActive());
        super.setBackgroundFill(txt.getBackgroundFill());
    }
    
    /**
     * The text fill belongs to the wrapped text box; the pane keeps no fill of its own.
     */
    @Override
    public Paint getFill()
    {
    	return ((VisualTextBox)getChildAt(0)).getFill();
    }

    @Override
    public void setFill(Paint p)
    {
    	((VisualTextBox)getChildAt(0)).setFill(p);    	
    }
    
    /**
     * Returns the text box's selection state, which can be saved and later passed back to
     * setSelectionState.
     */
    public Serializable getSelectionState()
    {
      return ((VisualTextBox)getChildAt(0)).getSelectionState();
    }
    public void setSelectionState(Object obj)
    {
      ((VisualTextBox)getChildAt(0)).setSelectionState(obj);
    }
    public boolean hasSelection() { return ((VisualTextBox)getChildAt(0)).hasSelection(); }    
    public void selectAll() { ((VisualTextBox)getChildAt(0)).selectAll(); }
    public boolean isAllSelected() { return ((VisualTextBox)getChildAt(0)).isAllSelected(); }
    
    /**
     * Updates the pane first and then the text box, so the two backgrounds stay the same after any
     * change.
     */
    @Override
    public void setBackgroundFill(Color c)
    {
    	super.setBackgroundFill(c);
    	((VisualTextBox)getChildAt(0)).setBackgroundFill(c);
    }
    
    /**
     * Updates the pane and then the text box, in the same order as setBackgroundFill.
     */
    @Override
    public void setBackgroundFillActive(boolean b)
    {
    	super.setBackgroundFillActive(b);
    	((VisualTextBox)getChildAt(0)).setBackgroundFillActive(b);
    }

    /**
     * Returns the styled text from the text box, so any font changes made through this pane are
     * included.
     */
    public AttributedString getAttributedString()
    {
    	return ((VisualTextBox)getChildAt(0)).getAttributedString();
    }
        
    public Font getFont()
    { return ((VisualTextBox)getChildAt(0)).getFont(); }
    
    public int getAlignment()
    { return ((VisualTextBox)getChildAt(0)).getAlignment(); }
    
    public void setFont(Font font)
    { ((VisualTextBox)getChildAt(0)).setFont(font); }

    public void setFontBold(boolean b)
    {
      ((VisualTextBox)getChildAt(0)).setFontBold(b);
    }
    public void setFontItalic(boolean b)
    {
      ((VisualTextBox)getChildAt(0)).setFontItalic(b);
    }
    public void setFontStrikeThrough(boolean b)
    {
      ((VisualTextBox)getChildAt(0)).setFontStrikeThrough(b);
    }
    public void setFontSuperscript(boolean b)
    {
      ((VisualTextBox)getChildAt(0)).setFontSuperscript(b);
    }
    public void setFontSubscript(boolean b)
    {
      ((VisualTextBox)getChildAt(0)).setFontSubscript(b);
    }

    public boolean isFontStrikeThrough()
    {
      return ((VisualTextBox)getChildAt(0)).isFontStrikeThrough();
    }
    public boolean isFontSuperscript()
    {
      return ((VisualTextBox)getChildAt(0)).isFontSuperscript();
    }
    public boolean isFontSubscript()
    {
      return ((VisualTextBox)getChildAt(0)).isFontSubscript();
    }

    public void setAlignment(int alignment)
    { ((VisualTextBox)getChildAt(0)).setAlignment(alignment); }

    public void setFontName(String name)
    { ((VisualTextBox)getChildAt(0)).setFontName(name); }

    public void setFontSize(float points)
    { ((VisualTextBox)getChildAt(0)).setFontSize(points); }

 public boolean isFontUnderline()
    {
      return ((VisualTextBox)getChildAt(0)).isFontUnderline();
    }

    public void setFontUnderline(boolean b)
    {
      ((VisualTextBox)getChildAt(0)).setFontUnderline(b);
    }

    /**
     * When the pane is deselected and the text box is not itself selected, editing stops and the
     * text selection is cleared to the range -1, -1. This runs before the superclass call, so the
     * text is already out of editing when the pane's selected state changes.
     */
    public synchronized void setSelected(boolean selected)
    {
      if (selected == false)
      {
         VisualTextBox vtb = ((VisualTextBox)getChildAt(0));
         if (!vtb.isSelected())
         {
           vtb.setEditing(false, false);
           vtb.setSelection(-1, -1);
         }
      }
      super.setSelected(selected);
    }

    /**
     * Attribute reads and writes go straight to the text box, like the font setters above.
     */
    public AttributeSet getAttributes()
    {
      return ((VisualTextBox)getChildAt(0)).getAttributes();
    }
  public void setAttributes(AttributeSet attrs)
    {
      ((VisualTextBox)getChildAt(0)).setAttributes(attrs);
    }

}
