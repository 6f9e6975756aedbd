/*
 * Holds one look's edge setting, which is either a bevel or a soft edge, and turns it into a
 * bounds adjustment or a rendering pass by building a Bevel or SoftEdge filter from the current
 * fields on each call. The state comes from the XML element read by the second constructor or from
 * the setters, and createElement writes it back using the same element and attribute names. Every
 * setter reports its change to the owning Look through firePropertyChangeListeners. The render
 * methods do nothing unless the edge is active and has a type, and the type string picks the
 * filter.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.raster.looks.filters.Bevel;
import com.t4l.raster.looks.filters.SoftEdge;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A look edge contains information about a look's edge effects
 * </p>
 */
public class LookEdge extends LookElement
{
   /* properties */
   private double bevelAmount = 0;
   /**
    * Default angle in radians (pi/4). isDefault compares against this exact expression, so any
    * other stored value, even one differing only in the last bit, makes the edge non-default.
    */
   private double bevelAngle = Math.PI / 4.0;
   /**
    * Owning look. Every setter calls it to report changes, so it must be non-null before any
    * setter runs.
    */
   final Look parent;
   // edge
   boolean active = false;
   private double softedgeAmount = 0;
   /**
    * Set through setType to null, "", "bevel" or "softedge". The XML constructor only ever assigns
    * "bevel" or "softedge".
    */
   private String type;


   /**
    * Returns true only when every field still holds the value a new instance starts with: no type
    * (null or empty), inactive, an angle of pi/4 and both amounts zero.
    */
   public boolean isDefault()
   {
      return (type == null || type.equals("")) &&
         !active &&
         bevelAngle == (Math.PI / 4.0) &&
         bevelAmount == 0.0 &&
         softedgeAmount == 0.0;
   }


   public boolean isUsed( LookRenderingInfo info )
   {
      return isUsed();
   }


   /**
    * An edge counts as used only when it is active and its chosen filter has a non-zero strength.
    * The bevel angle alone never makes it used, and an empty or unknown type gives false.
    */
   public boolean isUsed()
   {
      if (!active)
         return false;

      if (type == null)
         return false;

      if (type.equals("bevel"))
         return (bevelAmount != 0.0);
      if (type.equals("softedge"))
         return (softedgeAmount != 0.0);

      return false;
   }


   protected LookEdge( Look parent )
   {
      this.parent = parent;
   }


   /**
    * Creates a new LookEdge, based on the given Element. It is assumed that the
    * element is that which was created by the LookEdge.createElement method, and
    * that it represents a LookEdge element. If it represents anything else, then the
    * look returned will be unpredictable.
    */
   protected LookEdge( Look parent, Element el )
   {
      this(parent);

      // Any value other than exactly "false" leaves the edge active. That includes an absent
      // attribute, which DOM returns as an empty string.
      active = !"false".equals(el.getAttribute("edge-active"));

      NodeList nl;

      // bevel
      nl = el.getElementsByTagName("bevel");
      if (nl != null && nl.getLength() > 0)
      {
         Element e = (Element) nl.item(0);
         type = "bevel";

         String attrib = e.getAttribute("bevel-angle");
         if (attrib != null && attrib.length() > 0)
         {
            try
            {
               bevelAngle = Double.parseDouble(attrib);
            }
            catch (Exception ex)
            {
               // A malformed number is logged and the field keeps its default, so a bad value
               // never aborts construction.
               ErrorManager.println(ex);
            }
         }

         attrib = e.getAttribute("bevel-amount");
         if (attrib != null && attrib.length() > 0)
         {
            try
            {
               bevelAmount = Double.parseDouble(attrib);
            }
            catch (Exception ex)
            {
               ErrorManager.println(ex);
            }
         }

         // Returning here gives the bevel priority: if both bevel and softedge elements exist, the
         // softedge one is ignored.
         return;
      }

      // softedge
      nl = el.getElementsByTagName("softedge");
      if (nl != null && nl.getLength() > 0)
      {
         Element e = (Element) nl.item(0);
         type = "softedge";

         String attrib = e.getAttribute("softedge-amount");
         if (attrib != null && attrib.length() > 0)
         {
            try
            {
               softedgeAmount = Double.parseDouble(attrib);
            }
            catch (Exception ex)
            {
               ErrorManager.println(ex);
            }
         }
      }
   }


   /**
    * Whether or not this edge is active.
    */
   public boolean isActive()
   {
      return active;
   }
   

   /**
    * Sets the active state for the edge.
    */
   public void setActive( boolean b )
   {
      // Skipping an equal value means no event fires for a no-op. When the event does fire, active
      // already holds b, so !active is the previous value.
      if (active == b)
         return ;

      active = b;
      parent.firePropertyChangeListeners("edge-active", new Boolean(!active),
         new Boolean(b));
   }
   

   /**
    * sets the properties of this LookEdge, to be the same as that in e
    */
   public void assign( LookEdge e )
   {
      // Each setter fires its own change event, so one assign can notify the parent up to five
      // times. setActive fires only if the state actually differs.
      setActive(e.isActive());
      setBevelAmount(e.getBevelAmount());
      setBevelAngle(e.getBevelAngle());
      setSoftedgeAmount(e.getSoftedgeAmount());
      setType(e.getType());
   }
   

   /**
    * Returns the Element that represents this LookEdge element.
    */
   public Element createElement( Document dom )
   {
      Element edge = dom.createElement("edge");
      // Written as "true" or "false". The constructor treats only "false" as off.
      edge.setAttribute("edge-active", ( new Boolean(active)).toString());

      // A null or empty type writes no child element, so reading the result back leaves the type
      // null rather than "".
      if (type != null)
      {
         if (type.equals("bevel"))
         {
            Element b = dom.createElement("bevel");
            // Doubles are written with Double.toString, and parseDouble reads that text back to
            // the same value.
            b.setAttribute("bevel-angle", bevelAngle + "");
            b.setAttribute("bevel-amount", bevelAmount + "");
            edge.appendChild(b);
         }
         else if (type.equals("softedge"))
         {
            Element b = dom.createElement("softedge");
            b.setAttribute("softedge-amount", softedgeAmount + "");
            edge.appendChild(b);
         }
      }

      return edge;
   }
   

   /**
    * Returns the bevel amount.
    */
   public double getBevelAmount()
   {
      return bevelAmount;
   }
   

   /**
    * Returns the bevel angle.
    */
   public double getBevelAngle()
   {
      return bevelAngle;
   }
   

   /**
    * Builds a fresh filter from the current fields and asks it to adjust the rendering bounds.
    */
   public void applyBounds( LookRenderingInfo info )
   {
      if (!active)
         return ;

      if (type == null)
         return ;
      
   	if (type.equals("bevel"))
      {
         Bevel bf = new Bevel();
         bf.angle = bevelAngle;
         bf.distance = bevelAmount;
         bf.applyBounds(info);
      }
      else if (type.equals("softedge"))
      {
         // The amount is truncated to an int for both arguments, so 2.9 becomes 2 and anything
         // below 1 becomes 0.
         SoftEdge se = new SoftEdge(( int ) softedgeAmount, ( int ) softedgeAmount);
         se.applyBounds(info);
      }
   }


   public void applyInverseBounds( LookRenderingInfo info )
   {
      if (!active)
         return ;

      if (type == null)
         return ;

   	if (type.equals("bevel"))
      {
         Bevel bf = new Bevel();
         bf.angle = bevelAngle;
         bf.distance = bevelAmount;
         bf.applyBounds(info);
      }
      else if (type.equals("softedge"))
      {
         SoftEdge se = new SoftEdge(( int ) softedgeAmount, ( int ) softedgeAmount);
         se.applyBounds(info);
      }
   }


   /**
    * Returns the softedge amount.
    */
   public double getSoftedgeAmount()
   {
      return softedgeAmount;
   }
   

   /**
    * Returns the type.
    */
   public String getType()
   {
      return type;
   }
   

   /**
    * Builds the same filter, with the same parameters as applyBounds, and lets it draw into the
    * rendering.
    */
   public void apply( LookRendering rendering )
   {
      if (!active)
         return ;

      if (type == null)
         return ;

   	if (type.equals("bevel"))
      {
         Bevel bf = new Bevel();
         bf.angle = bevelAngle;
         bf.distance = bevelAmount;
         bf.apply(rendering);
      }
      else if (type.equals("softedge"))
      {
         SoftEdge se = new SoftEdge(( int ) softedgeAmount, ( int ) softedgeAmount);
         se.apply(rendering);
      }
   }


   /**
    * Sets the amount.
    */
   public void setBevelAmount( double bevelAmount )
   {
      // Fires unconditionally, even when the value is unchanged, unlike setActive.
      double oldValue = this.bevelAmount;
      this.bevelAmount = bevelAmount;
      parent.firePropertyChangeListeners("bevel-amount", oldValue, bevelAmount);
   }


   /**
    * Sets the angle.
    */
   public void setBevelAngle( double bevelAngle )
   {
      double oldValue = this.bevelAngle;
      this.bevelAngle = bevelAngle;
      parent.firePropertyChangeListeners("bevel-angle", oldValue, bevelAngle);
   }
   

   /**
    * Sets the amount.
    */
   public void setSoftedgeAmount( double softedgeAmount )
   {
      double oldValue = this.softedgeAmount;
      this.softedgeAmount = softedgeAmount;
      parent.firePropertyChangeListeners("softedge-amount",
         oldValue, softedgeAmount);
   }


   /**
    * Sets the type.
    */
   public void setType( String type )
   {
   	// An invalid name throws before any field changes, so the old type stays and no event fires.
   	if (type != null && !type.equals("bevel")
         && !type.equals("softedge") && !type.equals(""))
   		throw new IllegalArgumentException("type (\"" + type
         + "\") must be NAME_BEVEL or NAME_SOFTEDGE, \"\" or null");

      String oldValue = this.type;
      this.type = type;
   	parent.firePropertyChangeListeners("edge", oldValue, type);
   }


   /**
    * Two inactive edges are equivalent whatever their settings. Otherwise every field must match
    * exactly: the doubles are compared with == and the type is compared null-safely.
    */
   public boolean isEquivalentTo( LookEdge rhs )
   {
      if (!active)
         return !rhs.active;

      return active == rhs.active
         && bevelAmount == rhs.bevelAmount
         && bevelAngle == rhs.bevelAngle
         && softedgeAmount == rhs.softedgeAmount
         && ObjectUtils.equals(type, rhs.type);
   }
}
