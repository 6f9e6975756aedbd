/*
 * Renders font names in a list or combo box, drawing each name in its own font when that font can
 * show all of its characters, and in the default combo box font otherwise. A static table shared
 * by all renderers caches each font with that check. A static initializer starts a task that fills
 * the table for every available font and then renders a hidden list ahead of use. Each cell call
 * looks up the cache, sets the font through the guarded setFont, and applies the combo box colors.
 */
package com.t4l.plaf;

import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/** ListCellRenderer that renders strings in the specified font.
  *
  * <p>Note that some fonts do not have any letters, and so the name
  * of the font is shown in the default font instead.
  */
public class FontCellRenderer
  extends  JLabel
  implements ListCellRenderer
{
  /**
   * Cache entry: the font for a name and whether that font can display the name.
   */
  static class FontValue
  {
    Font font;
    boolean showNameInFont=false;
  }
  
  /**
   * Font name to FontValue; shared by all instances and written both by the preparation task and
   * during rendering.
   */
  static Hashtable fontTable = new Hashtable();
  
  JList list;

  Font defaultFont = UIManager.getFont("ComboBox.font");

  /**
   * Identity transform, antialiased, fractional metrics.
   */
  FontRenderContext frc = new FontRenderContext( new AffineTransform(), true, true );
  /**
   * Cells get the full treatment only while this component is showing, or when it is null;
   * otherwise a cheap plain-text path is taken.
   */
  JComponent trigger;

  public FontCellRenderer( JComponent triggerComponent )
  {
    setOpaque(true);
    setHorizontalAlignment(LEFT);
    trigger = triggerComponent;
  }

  /** returns the <code>JList</code> the renderer is painting on, or
    * <code>null</code> if the renderer has not yet been called.
    */
  public JList getList()
  {
    if (list==null)
      return null;
    else
      return list;
  }

  public JLabel getListCellLabel(JList listbox, Object value, int index,
                      boolean isSelected, boolean cellHasFocus )
  {
    list = listbox;
    boolean isVisible = false;
    // An exception from isShowing is swallowed and counts as not visible.
    try
    { isVisible = trigger==null || trigger.isShowing(); }
    catch (Exception ex) {}
    if (useForTesting || isVisible)
    {
      // Under CDE/Motif the combo box's own display cell (index -1) stays transparent
      if ( (UIManager.getLookAndFeel().getName().equals("CDE/Motif")))
      {
        if (index==-1)
          setOpaque(false);
        else
          setOpaque(true);
      }
      else
        setOpaque(true);

      if (value==null)
        setText("");
      else
      {
        // Values must be Strings; any other type throws ClassCastException here.
        String fontName = (String)value;

        // Get the font from the cache
        FontValue fv = (FontValue)
        fontTable.get(fontName);

        Font f = null;
        boolean showFontNameInSelf = false;
        // A cache miss builds the font at the list's font size; entries made by the static
        // initializer keep size 14 from getFont.
        if (fv==null)
        {
          // Not in cache, create it
          f = getFont(fontName);
          f = f.deriveFont(listbox.getFont().getSize2D());

          // canDisplayUpTo returns -1 only when every character of the name can be drawn, so fonts
          // without letters fall back to the default font.
          showFontNameInSelf = f.canDisplayUpTo(fontName) == -1;

          fv = new FontValue();
          fv.font = f;
          fv.showNameInFont = showFontNameInSelf;
          fontTable.put(fontName,fv);
        }

        f = fv.font;
        showFontNameInSelf = fv.showNameInFont;

        if (showFontNameInSelf)
        {
          // Raising the counter lets this call past the setFont override; finally restores it even
          // if setFont throws.
          setFontValidation++;
          try
          { setFont(f); }
          finally
          {setFontValidation--;}

          f.getLineMetrics( fontName, frc );
        }
        else
        {
          // With no ComboBox.font default, the label keeps whatever font it last had.
          if (defaultFont!=null)
          {
            setFontValidation++;
            try
            { setFont(defaultFont.deriveFont(listbox.getFont().getSize2D())); }
            finally
            {setFontValidation--;}
          }
        }
        setText(fontName);
        if (isSelected)
        {
          setBackground(UIManager.getColor("ComboBox.selectionBackground"));
          setForeground(UIManager.getColor("ComboBox.selectionForeground"));
        }
        else
        {
          setBackground(UIManager.getColor("ComboBox.background"));
          setForeground(UIManager.getColor("ComboBox.foreground"));
        }
      }
    }
    else
    {
      // Not-visible path: text only in the default font, with no cache lookup and no colors set.
      setText((String)value);
      setFontValidation++;
      try
      { setFont(defaultFont.deriveFont(listbox.getFont().getSize2D())); }
      finally
      {setFontValidation--;}
    }
    return this;
  }
  private int setFontValidation=0;

  static
  {
    // One-element arrays let the inner Runnables store objects that later Runnables read, since
    // locals captured by anonymous classes must be final.
    Runnable prep = new Runnable() { public void run()
    {
      long startTime = System.currentTimeMillis();
      final String [] allFonts = FontUtilities.getAllFonts();
      final JComboBox [] comboBox = new JComboBox[1];
      final DefaultListModel [] listModel = new DefaultListModel[1];
      final JList [] list = new JList[1];
      Runnable r;

      r = new Runnable() { public void run() {
        comboBox[0] = new JComboBox(); listModel[0] = new DefaultListModel(); list[0] = new JList(listModel[0]);
      } };
      MiscAWT.runInEventDispatchThread(true,r);

      final ArrayList fontNamesForList = new ArrayList(); // Contents added later, but in same order
      for (int i=0; i<allFonts.length; i++)
      {
        String fontName = allFonts[i];

        Font f = getFont(fontName);

        boolean showFontNameInSelf = f.canDisplayUpTo(fontName) == -1;

        FontValue fv = new FontValue();
        fv.font = f;
        fv.showNameInFont = showFontNameInSelf;
        fontTable.put(fontName,fv);

        fontNamesForList.add(fontName);
      }
      r = new Runnable() { public void run() {
        for (int i=0; i<fontNamesForList.size(); i++)
        {
          listModel[0].addElement(fontNamesForList.get(i));
        }
        // useForTesting forces the full path although this list is never shown; asking for the
        // bounds of all cells makes the list measure each cell through the renderer.
        FontCellRenderer r = new FontCellRenderer(list[0]);
        list[0].setCellRenderer(r);
        r.useForTesting = true;
        Rectangle cellBounds = list[0].getCellBounds(0,listModel[0].size()-1);
        System.out.println("computing font list bounds: " + (System.currentTimeMillis() - startTime)
          + " // " + cellBounds);
      } };
      MiscAWT.runInEventDispatchThread(true,r);
    }};
    MiscAWT.runOffEventDispatchThread(false,prep);

  }

  private boolean useForTesting = false;

  /** Ignores font changes once a font is set, except while the renderer
    * itself applies a font.
    */
  public void setFont(Font f)
  {
    if ((getFont()==null) || (setFontValidation > 0))
      super.setFont(f);
  }

  public Component getListCellRendererComponent(
                      JList listbox,
                      final Object value, // Font name
                      int index,
                      boolean isSelected,
                      boolean cellHasFocus)
  {
    return getListCellLabel(listbox,value,index,isSelected,cellHasFocus);
  }

  /**
   * Plain style, size 14; used to prefill the cache and on cache misses.
   */
  protected static Font getFont( String fontName )
  {
    return new Font( fontName, Font.PLAIN, 14 );
  }
}
