/*
 * Holds a list of objects and draws through a single Paintable picked from a leading object;
 * width, height and paint are delegated to it. The constructor chooses that Paintable: a canvas
 * group's first canvas, a canvas itself, or, for a member, the content members that share its
 * canvas, grouped as clones when there are several. The cache methods act only on elements that
 * are Cacheable.
 */
package com.t4l.util;

import com.t4l.awt.Cacheable;
import com.t4l.awt.Paintable;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Vector;

public class PaintableVector extends Vector implements Paintable,Serializable,Cacheable
  {
  public static final long serialVersionUID=125196823462l;
  /**
   * Skipped by serialization, so it is not restored along with the list.
   */
  transient Paintable paintable;
  public PaintableVector(Object[] contents,Object leading)
    {
    for(int a=0;a<contents.length;a++)
      add(contents[a]);
      
    if(leading instanceof VisualCanvasGroup)
      paintable=((VisualCanvasGroup)leading).getCanvas(0);
    else if(leading instanceof VisualCanvas)
      paintable=(VisualCanvas)leading;
    else if(leading instanceof VisualMember)
      {
      Vector list=new Vector();
      VisualMember m=(VisualMember)leading;
      VisualCanvas parent=m.getCanvas();
      for(int a=0;a<contents.length;a++)
        {
        if(contents[a] instanceof VisualMember)
          {
          VisualCanvas c2=((VisualMember)contents[a]).getCanvas();
          // Keeps members on the leading member's canvas, plus any member where either canvas is
          // null.
          if(c2==parent || parent==null || c2==null)
            list.add(contents[a]);
          }
        }
      // Throws when no content member passes this filter; a lone match is used directly without
      // cloning.
      if(list.size()==0) throw new IllegalArgumentException();
      if(list.size()==1) paintable=(Paintable)list.get(0);
      else
        {
        VisualMember[] array=(VisualMember[])list.toArray(new VisualMember[list.size()]);
        
        // clones of the members are placed on a scratch canvas before being grouped
        VisualCanvas c=new VisualCanvas(Color.white,1000,1000);
        for(int a=0;a<array.length;a++)
          {
          array[a]=(VisualMember)array[a].cloneNode();
          c.add(array[a],false);
          }
        AbstractVisualGroup g=VisualGroup.createGroup(array);
        paintable=g;
        }
      }
    // Reached when leading is none of the three handled types, or when the chosen canvas is null.
    if(paintable==null) throw new NullPointerException("Nothing in this array was paintable.");
    }
  public int getWidth()
    {
    return paintable.getWidth();
    }
  public int getHeight()
    {
    return paintable.getHeight();
    }  
  public void paint(Graphics g,boolean b)
    {
    // The flag argument is ignored; true is always passed on.
    paintable.paint(g,true);
    }  
  public void cache()
    {
    for(int i=0;i<size();i++)
      {
      Object o=elementAt(i);
      if(o instanceof Cacheable)
        ((Cacheable)o).cache();
      }
    }
  public boolean isCached()
    {
    for(int i=0;i<size();i++)
      {
      Object o=elementAt(i);
      if(o instanceof Cacheable)
        {
        Cacheable c=(Cacheable)o;
        if(c.isCached()==false)
          return false;
        }
      }
    // Also true when the list is empty or holds no Cacheable elements.
    return true;
    }
  public void uncache()
    {
    for(int i=0;i<size();i++)
      {
      Object o=elementAt(i);
      if(o instanceof Cacheable)
        ((Cacheable)o).uncache();
      }
    }
  }
