/*
 * Paints a JTabbedPane as a row of equal-width, touching tabs with gradient fills and custom
 * outlines, using different shapes and paints on the Mac. paintTab rewrites the shared rects array
 * so each tab is (pane width - 2) / tab count pixels wide, then calls the background, border,
 * label and focus painters; background and border both draw the shape getTabShape builds from
 * those rects. calculateTabWidth repeats the same division, and the content border is left
 * unpainted. On Mac OS X 10.3 and 10.4 a key listener added in installListeners moves the
 * selection with the arrow keys, wrapping around.
 */
package com.t4l.plaf;

import static com.t4l.OSTricks.usingMac;
import static com.t4l.OSTricks.usingWindows;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.OSTricks;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class OptionsTabbedPaneUI extends BasicTabbedPaneUI
{

  /**
   * Pane given to the constructor; all painting and key handling here use it.
   */
  JTabbedPane tabPane;

  /**
   * Offsets for getTabShape: noRect keeps the tab's bounds, insetRect makes the shape one pixel
   * shorter.
   */
  Rectangle noRect = new Rectangle(0,0,0,0);
  Rectangle insetRect = new Rectangle(0,0,0,1);

  private final int overTabIndex=-1;

  /**
   * Defaults come from the look and feel's tabbed pane colors; setSelectedColors and
   * setUnSelectedColors replace them.
   */
  Color unselectedLight = UIManager.getColor("TabbedPane.highlight");
  Color unselectedDark = UIManager.getColor("TabbedPane.background");
  Color selectedLight = UIManager.getColor("TabbedPane.shadow");
  Color selectedDark = UIManager.getColor("TabbedPane.darkShadow");
  /**
   * Outlines are gray except on Windows.
   */
  Color outlineShadow = !usingWindows ? Color.gray : UIManager.getColor("TabbedPane.darkShadow");
  Color outline = UIManager.getColor("TabbedPane.shadow");
  boolean boldSelected = false;
  /**
   * Mac fills, built on the first Mac background paint and then reused.
   */
  Paint macSelectedBlue, macSelectedGraphite, macUnselected;

  public void setBoldSelected(boolean b)
  { boldSelected=b; }

  public OptionsTabbedPaneUI( JTabbedPane tabPane )
  {
    super();
    this.tabPane = tabPane;
  }

  public void setSelectedColors( Color l, Color d)
  { selectedLight=l; selectedDark=d;}

  public void setUnSelectedColors( Color l, Color d )
  { unselectedLight=l; unselectedDark=d;}

  @Override
protected void paintTab( Graphics g, int tabPlacement,
            Rectangle [] rect, int tabIndex,
            Rectangle iconRect, Rectangle textRect)
  {
    // Height comes from this tab's rectangle as the base class laid it out; x, y and width are
    // replaced for every tab. A pane 302 wide with 3 tabs gives tabw 100 and tabs starting at 0,
    // 100 and 200.
    Rectangle srcRect = rects[tabIndex];
    int selectedIndex = tabPane.getSelectedIndex();
    final boolean isSelected = selectedIndex == tabIndex;
    boolean isOver = overTabIndex==tabIndex;
    int tabw = (tabPane.getWidth()-2)/rects.length;
    for (int i=0; i<rects.length; i++)
    {
      rects[i].x = i*tabw;
      rects[i].y = 0;
      rects[i].width = tabw;
      rects[i].height = srcRect.height;
    }
    Rectangle tabRect = rects[tabIndex];
    // The composite stays on the Graphics between tabs, so enabled tabs reset it to plain SrcOver
    // after a disabled one drew at 60% opacity.
    if (!tabPane.isEnabledAt(tabIndex))
      ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
    else
      ((Graphics2D)g).setComposite(AlphaComposite.SrcOver);

    paintTabBackground(g,tabPlacement,tabIndex,
      tabRect.x, tabRect.y, tabRect.width, tabRect.height, isSelected);

    paintTabBorder(g,tabPlacement,tabIndex,
      tabRect.x, tabRect.y, tabRect.width, tabRect.height, isSelected);

    String title = tabPane.getTitleAt(tabIndex);
    Font font = tabPane.getFont();
    if (font.getSize2D() > 14f)
      font = font.deriveFont(14f);

    FontMetrics metrics = g.getFontMetrics(font);
    Icon icon = getIconForTab(tabIndex);

    // layoutLabel fills iconRect and textRect inside the rewritten tab bounds before text and icon
    // are painted.
    layoutLabel(tabPlacement, metrics, tabIndex, title, icon,
                tabRect, iconRect, textRect, isSelected );

    paintText( g, tabPlacement, font, metrics,
               tabIndex, title, textRect, isSelected);

    paintIcon( g, tabPlacement, tabIndex, icon, iconRect, isSelected );

    paintFocusIndicator(g, tabPlacement, rects, tabIndex,
                        iconRect, textRect, isSelected);
  }

  @Override
protected void paintTabBorder( Graphics g, int tabPlacement,
                              int tabIndex, int x, int y, int w, int h,
                              boolean isSelected )
  {
    Graphics2D g2 = (Graphics2D)g;
    // On the Mac the border is drawn one pixel lower without antialiasing; the translate is undone
    // at the end so later painting is unshifted.
    if (usingMac)
    {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2.translate(0,1);
    }
    else
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Inset outline
    g2.setStroke(new BasicStroke(1f));
    // Non-Mac adds a second outline one pixel shorter than the first.
    if (!usingMac)
    {
      g2.setColor(outlineShadow);
      g2.draw(getTabShape(rects,tabIndex,insetRect));
    }

    // Outline
    g2.setColor(outlineShadow);
    g2.draw(getTabShape(rects,tabIndex,noRect));

    if (usingMac)
      g2.translate(0,-1);
  }

  @Override
protected void paintTabBackground( Graphics g, int tabPlacement, int tabIndex,
                              int x, int y, int w, int h, boolean isSelected )
  {
    GradientPaint gp;
    Graphics2D g2 = (Graphics2D)g;
    if (usingMac)
    {
      // Built once using the first tab's height h; later height changes keep these paints.
      if (macSelectedBlue==null)
      {
        float [] weights = new float [] { .5f,.01f,.5f };
        Color [] colors = new Color[]
          {
            new Color(229,236,255),
            new Color(153,200,246),
            new Color(116,170,230),
            new Color(208,247,252),
          };
        macSelectedBlue = new GradientPaintExt(0,0,0,h,weights,colors);

        colors = new Color[]
          {
            new Color(230,233,238),
            new Color(181,188,198),
            new Color(159,167,178),
            new Color(234,241,249),
          };
        macSelectedGraphite = new GradientPaintExt(0,0,0,h,weights,colors);

        colors = new Color[]
          {
            new Color(253,253,253),
            new Color(238,238,238),
            new Color(222,222,222),
            new Color(255,255,255),
          };
        macUnselected = new GradientPaintExt(0,0,0,h,weights,colors);
      }
      Color t = UIManager.getColor("CheckBoxMenuItem.selectionBackground");
      // A selection background with blue above 120 picks the blue fill, otherwise the graphite
      // one.
      final boolean isBlue = t.getBlue()>120;    // Essentially picking Graphite vs. Blue
      if ( isSelected && isBlue )
        g2.setPaint(macSelectedBlue);
      else if ( isSelected )
        g2.setPaint(macSelectedGraphite);
      else
        g2.setPaint(macUnselected);

    }
    else if (isSelected)
    {
      // Cyclic vertical gradient, light at the top and dark at h, repeating past it.
      gp = new GradientPaint
      (
        0,0,
        selectedLight,
        0,h,
        selectedDark,
        true
      );
      g2.setPaint(gp);
    }
    else
    {
      gp = new GradientPaint
      (
        0,0,
        unselectedLight,
        0,h,
        unselectedDark,
        true
      );
      g2.setPaint(gp);
    }

    // Fills the same shape the border outlines, so fill and outline line up.
    g2.fill( getTabShape(rects,tabIndex,noRect) );
  }

  /**
   * Empty, so no border is drawn around the content area.
   */
  @Override
protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
  {
  }

  KeyListener arrowKeyListener = new KeyAdapter() {
    @Override
	public void keyPressed(KeyEvent e)
    {
      // Only these two Mac OS X releases get arrow handling here; elsewhere key presses are left
      // alone.
      if(OSTricks.getOS()==OSTricks.MAC_10_3
        || OSTricks.getOS()==OSTricks.MAC_10_4)
      {
        if (e.getKeyCode()==KeyEvent.VK_RIGHT || e.getKeyCode()==KeyEvent.VK_DOWN)
          move(1);
        else if (e.getKeyCode()==KeyEvent.VK_LEFT || e.getKeyCode()==KeyEvent.VK_UP)
          move(-1);
      }
    }
    // Adding count before the modulo keeps the index nonnegative: with 4 components, index 0 and
    // offset -1 give 3. With no components the modulo throws ArithmeticException.
    private void move(int offset)
    {
      int index = tabPane.getSelectedIndex();
      int count = tabPane.getComponentCount();
      index = (index + offset + count) % count;
      tabPane.setSelectedIndex(index);
    }

  };

  @Override
protected void installListeners()
  {
    // Removed again in uninstallListeners, so reinstalling the UI doesn't stack listeners.
    tabPane.addKeyListener(arrowKeyListener);
    super.installListeners();
  }
  
  @Override
protected void uninstallListeners()
  {
    tabPane.removeKeyListener(arrowKeyListener);
    super.uninstallListeners();
  }

  /**
   * Builds one tab's outline from its rects entry reduced by offRect's x, y, width and height. On
   * the Mac only the outer corners of the first and last tabs are cut by 2 pixels and the path is
   * raised half a pixel. Elsewhere the first tab's left corners and the last tab's right corners
   * are cut; a first tab at 0,0 sized 100 by 20 gives (3,0), (100,0), (100,20), (3,20), (1,18),
   * (1,2).
   */
  private Shape getTabShape(Rectangle [] rects, int tabIndex, Rectangle offRect)
  {
    int rOff = 2;
    float round = 0.5f;
    int x,y,width,height;
    x = rects[tabIndex].x-offRect.x;
    y = rects[tabIndex].y-offRect.y;
    width = rects[tabIndex].width-offRect.width;
    height = rects[tabIndex].height-offRect.height;

    if (usingMac)
    {
      GeneralPath p = new GeneralPath();
      float dx = 2, dy = 2;
      float startX, startY;
      if (tabIndex==0)
      {
        startX = x+dx; startY = y+height;
        p.moveTo(startX,startY);
        p.lineTo(x,y+height-dy);
        p.lineTo(x,y+dy);
        p.lineTo(x+dx,y);
      }
      else
      {
        startX = x; startY = y+height;
        p.moveTo(startX,startY);
        p.lineTo(x,y);
      }
      // The Mac branch finds the last tab by tab count, the other branch by rects length.
      if (tabIndex==tabPane.getTabCount()-1)
      {
        p.lineTo(x+width-dx,y);
        p.lineTo(x+width,y+dy);
        p.lineTo(x+width,y+height-dy);
        p.lineTo(x+width-dx, y+height);
      }
      else
      {
        p.lineTo(x+width,y);
        p.lineTo(x+width,y+height);
      }
      p.lineTo(startX,startY);
      p.closePath();

      AffineTransform t = new AffineTransform();
      t.translate(0,-.5);
      p.transform( t );

      return p;
    }
    else
    {
      float xOff, yOff;
      xOff = width*round;
      yOff = height*round;

      Shape ret;
      if (tabIndex==0)
      {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        gp.moveTo(x+rOff+1,y);
        gp.lineTo( x+width,y );
        gp.lineTo( x+width,y+height );
        gp.lineTo( x+rOff+1,y+height );
        gp.lineTo( x+1,y+height-rOff );
        gp.lineTo( x+1,y+rOff );
        gp.lineTo( x+rOff+1,y );
        gp.closePath();
        ret = gp;
      }
      else if (tabIndex==rects.length-1)
      {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        gp.moveTo(x,y);
        gp.lineTo( x+width-rOff,y );
        gp.lineTo( x+width,y+rOff );
        gp.lineTo( x+width,y+height-rOff );
        gp.lineTo( x+width-rOff,y+height );
        gp.lineTo( x,y+height );
        gp.lineTo( x,y );

        gp.closePath();
        ret = gp;
      }
      else
      {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        gp.moveTo(x,y);
        gp.lineTo( x+width,y );
        gp.lineTo( x+width,y+height );
        gp.lineTo( x,y+height);
        gp.lineTo( x,y );
        gp.closePath();
        ret = gp;
      }
      return ret;
    }
  }

  /** Draws the tab title; the selected tab's title is shifted down
    * two pixels.
    */
  @Override
protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
    int tabIndex, String title, Rectangle textRect, boolean isSelected )
  {
    Graphics2D g2 = (Graphics2D)g;
    // Selected tabs get white text off the Mac, bold if setBoldSelected(true) was called; Mac and
    // unselected tabs use the tab's own foreground.
    if (isSelected && !usingMac)
    {
      if (boldSelected)
        g2.setFont(font.deriveFont(Font.BOLD));
      else
        g2.setFont(font);
      g2.setColor(Color.white);
    }
    else
    {
      g2.setFont(font);
      g2.setColor(tabPane.getForegroundAt(tabIndex));
    }
    int x = textRect.x;
    // Baseline is the text rectangle's top plus the font ascent.
    int y = textRect.y + metrics.getAscent();
    if (isSelected)
    {
      y++;
        y++;
    }
    g2.drawString(title,x,y);
  }

  @Override
protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
  {
    if (rects==null || rects.length==0)
      return super.calculateTabWidth(tabPlacement,tabIndex,metrics);

    // Matches the width paintTab assigns, less one, and 8 less again on the Mac: 302 wide with 3
    // tabs gives 99, or 91 on the Mac. Until the base class has created rects, the default width
    // is used.
    int ret = (tabPane.getWidth()-2)/rects.length-1;
    if (usingMac)
      ret -= 8;
    return ret;

  }

  @Override
protected Insets getContentBorderInsets(int tabPlacement)
  {
    // Keeps the look and feel's top inset and zeroes left, bottom and right, so content reaches
    // the pane edges.
    Insets insets = super.getContentBorderInsets(tabPlacement);
    return new Insets(insets.top,0,0,0);
  }

};
