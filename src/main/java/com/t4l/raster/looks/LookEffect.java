/*
 * Holds one look's special effect, which is a reflection, a shadow or a glow, and turns it into
 * bounds adjustments or a rendering pass by building a Reflection, Shadow or Glow filter from the
 * current fields on each call. The XML constructor reads the effect element's children, and
 * createElement writes the same names back, with effectType choosing which child is written. Every
 * setter reports its old and new value to the owning Look through firePropertyChangeListeners.
 * Nothing is bounded or drawn unless the effect is active, and the fields of the unselected effect
 * kinds are kept but ignored.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.math.MiscMath;
import com.t4l.raster.looks.filters.Glow;
import com.t4l.raster.looks.filters.Reflection;
import com.t4l.raster.looks.filters.Shadow;

import java.awt.Color;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The special effect for a Look
 */
public class LookEffect extends LookElement
{
   /**
    * Selects the filter. setEffectType allows null, "", "shadow", "glow" or "reflection", and only
    * the last three make anything render.
    */
   private String effectType = "shadow";
	private double glowAmount = 0.20;
	private Color glowColor = Color.white;
   /**
    * Owning look. Every setter reports its change to it, so it must be non-null before any setter
    * runs.
    */
   final Look parent;
   private double reflectionAmount = 0.50;
   private double reflectionOpacity   = 1.00;
   private double shadowOpacity  = 0.50;
   /**
    * Shadow strength. It is cast to int when the Shadow filter is built, so any fractional part is
    * dropped.
    */
   private double shadowAmount = 10;
   // effect
   boolean active = false;
   private double shadowAngle = Math.PI / 4.0;
   private double shadowOffset = 20;
   /**
    * setShadowType accepts "", "drop" and "perspective". The XML constructor copies the attribute
    * unchecked, and the value is handed as-is to the Shadow filter.
    */
   private String shadowType = "drop";


   /**
    * Tests for a neutral state: empty shadow type, inactive, zero shadow angle, offset and amount,
    * both opacities at 1, no reflection amount, white zero-strength glow, and a null or empty
    * effect type.
    */
   public boolean isDefault()
   {
      return "".equals(shadowType) &&
         !active &&
         shadowAngle == 0.00 &&
         shadowOffset == 0.00 &&
         shadowAmount == 0.00 &&
         shadowOpacity == 1.00 &&
         reflectionOpacity == 1.00 &&
         reflectionAmount == 0.00 &&
         Color.white.equals(glowColor) &&
         glowAmount == 0.00 &&
         ( effectType == null || effectType.equals("") );
   }


	public boolean isShadow()
	{
		return "shadow".equals(effectType);
	}


	public boolean isReflection()
	{
		return "reflection".equals(effectType);
	}


   /**
    * The rendering info is not consulted. The answer depends only on this effect's own fields.
    */
   public boolean isUsed( LookRenderingInfo info )
   {
      return isUsed();
   }


   /**
    * A reflection is used if either its amount or its opacity is non-zero. A shadow is used only
    * by its opacity, with its amount ignored, and a glow is used by its amount. An inactive
    * effect, a null type or an unrecognised type gives false.
    */
   public boolean isUsed()
   {
      if (!active)
         return false;

      if (effectType == null)
         return false;

   	if (effectType.equals("glow"))
         return (glowAmount != 0.0);
      if (effectType.equals("reflection"))
   		return (reflectionAmount != 0.0 || reflectionOpacity != 0.00);

   	if (effectType.equals("shadow"))
         return (shadowOpacity != 0.0);

      return false;
   }


   public LookEffect( Look parent )
   {
      this.parent = parent;
   }


   /**
    * Creates a new LookEffect, based on the given Element. It is assumed that the
    * element is that which was created by the LookEffect.createElement method, and
    * that it represents a LookEffect element. If it represents anything else, then the
    * look returned will be unpredictable.
    */
   protected LookEffect( Look parent, Element el )
   {
      this(parent);

      // Any value but exactly "false", including a missing attribute, starts the effect active.
      // The check after the loop may still turn it off.
      active = !"false".equals(el.getAttribute("effect-active"));

      // flag for checking there's the expected XML elements & attribs in the Look
      // element - if there isn't then active is set to false.
      boolean somethingFound = false;

      // Only direct children are examined, unlike LookEdge, which searches all descendants. Text
      // and other non-element nodes are skipped.
      NodeList nl = el.getChildNodes();
      if (nl != null && nl.getLength() > 0)
      {
         for (int i = 0; i < nl.getLength(); i++)
         {
            Node n = nl.item(i);
            if (n instanceof Element)
            {
               Element e = (Element) n;
            
               // reflection
               if ("reflection".equals(e.getTagName()))
               {
                  // Each recognised child overwrites effectType, so if several appear the last one
                  // wins. Values parsed from earlier children stay in their fields.
                  effectType = "reflection";

                  String amount = e.getAttribute("reflection-amount");
                  if (amount != null && amount.length() > 0)
                  {
                     try
                     {
                        reflectionAmount = Double.parseDouble(amount);
                     }
                     catch (Exception ex1)
                     {
                        ErrorManager.println(ex1);
                     }
                  }

                  String opacity = e.getAttribute("reflection-opacity");
                  if (opacity != null && opacity.length() > 0)
                  {
                     try
                     {
                        reflectionOpacity = Double.parseDouble(opacity);
                     }
                     catch (Exception ex1)
                     {
                        ErrorManager.println(ex1);
                     }
                  }

                  somethingFound = true;
            	}

               // shadow
               else if ("shadow".equals(e.getTagName()))
               {
                  effectType = "shadow";
            
                  String type = e.getAttribute("shadow-type");
                  // DOM getAttribute returns an empty string for a missing attribute, so a shadow
                  // element without shadow-type sets shadowType to "" rather than keeping "drop".
                  if (type != null)
                     shadowType = type;

                  String amount = e.getAttribute("shadow-amount");
                  if (amount != null && amount.length() > 0)
                  {
                     try
                     {
                        shadowAmount = Double.parseDouble(amount);
                     }
                     catch (Exception ex1)
                     {
                        // A malformed number is logged and the previous value kept, and parsing
                        // carries on with the next attribute.
                        ErrorManager.println(ex1);
                     }
                  }

                  String angle = e.getAttribute("shadow-angle");
                  if (angle != null && angle.length() > 0)
                  {
                     try
                     {
                        shadowAngle = Double.parseDouble(angle);
                     }
                     catch (Exception ex1)
                     {
                        ErrorManager.println(ex1);
                     }
                  }

                  String offset = e.getAttribute("shadow-offset");
                  if (offset != null && offset.length() > 0)
                  {
                     try
                     {
                        shadowOffset = Double.parseDouble(offset);
                     }
                     catch (Exception ex1)
                     {
                        ErrorManager.println(ex1);
                     }
                  }

                  String opacity = e.getAttribute("shadow-opacity");
                  if (opacity != null && opacity.length() > 0)
                  {
                     try
                     {
                        shadowOpacity = Double.parseDouble(opacity);
                     }
                     catch (Exception ex1)
                     {
                        ErrorManager.println(ex1);
                     }
                  }

                  somethingFound = true;
            	}

               // glow
               else if ("glow".equals(e.getTagName()))
               {
                  effectType = "glow";

                  String amount = e.getAttribute("glow-amount");
                  if (amount != null && amount.length() > 0)
                  {
                     try
                     {
                        glowAmount = Double.parseDouble(amount);
                     }
                     catch (Exception ex1)
                     {
                        ErrorManager.println(ex1);
                     }
                  }

                  String color = e.getAttribute("glow-color");
                  if (color != null && color.length() > 0)
                  {
                     try
                     {
                        // Any Throwable from the colour parser is logged, and the white default is
                        // kept.
                        glowColor = LookUtils.parseColor(color);
                     }
                     catch (Throwable t)
                     {
                        ErrorManager.println(t);
                     }
                  }

                  somethingFound = true;
            	}
            }
         }
      }

      // An effect element with no reflection, shadow or glow child is forced inactive, even if
      // effect-active said otherwise.
      if (!somethingFound)
      {
         // no known effect elements found - so this LookEffect's not active.
         active = false;
      }
   }
   

   /**
    * Whether or not this effect is active.
    */
   public boolean isActive()
   {
      return active;
   }
   

   /** Sets the active state for the effect. */
   public void setActive( boolean b )
   {
      if (active == b)
         return ;

      active = b;
      // active already holds b here, so !active is the old value. No event fires when the state is
      // unchanged.
      parent.firePropertyChangeListeners("effect-active", new Boolean(!active), new Boolean(b));
   }
   

   public void assign( LookEffect e )
   {
      // Copies every field through its setter, and each call fires its own event. setEffectType
      // and setShadowType validate their input, so a source holding a shadow type read unchecked
      // from XML can make this throw part way through, after the earlier fields are already
      // copied.
      setActive(e.isActive());
      setEffectType(e.getEffectType());
      setGlowAmount(e.getGlowAmount());
      setGlowColor(e.getGlowColor());
      setReflectionAmount(e.getReflectionAmount());
      setReflectionOpacity(e.getReflectionOpacity());
      setShadowOpacity(e.getShadowOpacity());
   	setShadowAmount(e.getShadowAmount());
      setShadowAngle(e.getShadowAngle());
      setShadowOffset(e.getShadowOffset());
      setShadowType(e.getShadowType());
   }
   

   /**
    * Returns the Element that represents this LookEffect element.
    */
   public Element createElement( Document dom )
   {
      Element effect = dom.createElement("effect");
      // Saved as "true" or "false". The constructor treats only "false" as off.
      effect.setAttribute("effect-active", ( new Boolean(active)).toString());

   	// Only the selected effect's settings are written, so reading the element back restores the
   	// other kinds' values to their field defaults.
   	if ("reflection".equals(effectType))
      {
         Element ref = dom.createElement("reflection");
         ref.setAttribute("reflection-amount", reflectionAmount + "");
         ref.setAttribute("reflection-opacity", reflectionOpacity + "");
         effect.appendChild(ref);
      }
      else if ("shadow".equals(effectType))
      {
         Element shad = dom.createElement("shadow");
         // shadowType is written verbatim. An empty type gives an empty attribute, which reads
         // back as "".
         shad.setAttribute("shadow-type", shadowType);
         shad.setAttribute("shadow-amount", shadowAmount + "");
         shad.setAttribute("shadow-angle", shadowAngle + "");
         shad.setAttribute("shadow-offset", shadowOffset + "");
         shad.setAttribute("shadow-opacity", shadowOpacity + "");
         effect.appendChild(shad);
      }
      else if ("glow".equals(effectType))
      {
         Element glow = dom.createElement("glow");
         glow.setAttribute("glow-amount", glowAmount + "");
         glow.setAttribute("glow-color", LookUtils.encodeColor(glowColor));
         effect.appendChild(glow);
      }

      return effect;
   }
   

   /**
    * Returns the effect type.
    */
   public String getEffectType()
   {
      return effectType;
   }
   

   /**
    * Returns the glow amount.
    */
   public double getGlowAmount()
   {
      return glowAmount;
   }

   /**
    * Returns the glow color.
    */
   public Color getGlowColor()
   {
      return glowColor;
   }

   /**
    * Returns the reflection amount.
    */
   public double getReflectionAmount()
   {
      return reflectionAmount;
   }
   
   public double getReflectionOpacity()
   {
      return reflectionOpacity;
   }
   
   public double getShadowOpacity()
   {
      return shadowOpacity;
   }
   
   
   /**
    * Builds a fresh filter from the current fields and lets it enlarge the rendering bounds for
    * the selected effect.
    */
   public void applyBounds( LookRenderingInfo info )
   {
      if (!active)
         return;

   	if ("reflection".equals(effectType))
      {
         Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
         r.applyBounds(info);
      }
      else if ("shadow".equals(effectType))
      {
         // A fixed opacity of 0.80 and black are passed here, while apply passes the stored
         // shadowOpacity.
         Shadow s = new Shadow(shadowType, ( int ) shadowAmount, shadowAngle,
            shadowOffset, 0.80, Color.black);

         s.applyBounds(info);
         
      }
      else if ("glow".equals(effectType))
      {
         // The glow amount is truncated to an int for both arguments, so 3.7 gives 3 and anything
         // below 1 gives 0.
         Glow g = new Glow( (int) glowAmount, (int) glowAmount, glowColor);
         g.applyBounds(info);
      }
   }


   /**
    * Uses the same guards and filter construction as applyBounds, but calls each filter's
    * applyInverseBounds.
    */
   public void applyInverseBounds( LookRenderingInfo info )
   {
      if (!active)
         return;

   	if ("reflection".equals(effectType))
      {
         Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
         r.applyInverseBounds(info);
      }
      else if ("shadow".equals(effectType))
      {
         Shadow s = new Shadow(shadowType, ( int ) shadowAmount, shadowAngle,
            shadowOffset, 0.80, Color.black);

         s.applyInverseBounds(info);
         
      }
      else if ("glow".equals(effectType))
      {
         Glow g = new Glow( (int) glowAmount, (int) glowAmount, glowColor);
         g.applyInverseBounds(info);
      }
   }

   
   /**
    * Returns the shadow amount.
    */
   public double getShadowAmount()
   {
      return shadowAmount;
   }
   

   /**
    * Returns the shadow angle.
    */
   public double getShadowAngle()
   {
      return shadowAngle;
   }


   /**
    * Returns the shadow offset.
    */
   public double getShadowOffset()
   {
      return shadowOffset;
   }
   

   /**
    * Returns the shadow type.
    */
   public String getShadowType()
   {
      return shadowType;
   }
   

   public void apply( LookRendering rendering )
   {
      // Passes true as the overlay flag to the two-argument form.
      apply( rendering, true );
   }


   /**
    * Draws the selected effect into the rendering and hands the flag unchanged to the filter's
    * apply.
    */
   public void apply( LookRendering rendering, boolean overlayOriginalGraphic )
   {
      if (!active)
         return;

   	if ("reflection".equals(effectType))
      {
         Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
         r.apply( rendering, overlayOriginalGraphic );
      }
      else if ("shadow".equals(effectType))
      {
         // Unlike the two bounds methods, this uses the stored shadowOpacity.
         Shadow s = new Shadow(shadowType, ( int ) shadowAmount, shadowAngle,
            shadowOffset, shadowOpacity, Color.black);

         s.apply( rendering, overlayOriginalGraphic );
         
      }
      else if ("glow".equals(effectType))
      {
         Glow g = new Glow( (int) glowAmount, (int) glowAmount, glowColor);
         g.apply( rendering, overlayOriginalGraphic );
      }
   }


   /**
    * Sets the type.
    */
   public void setEffectType( String effectType )
   {
   	// null and "" are allowed and select no effect. Any other name outside the three throws before
   	// the field changes, so no event fires.
   	if (effectType != null && !effectType.equals("shadow")
         && !effectType.equals("glow")
      		&& !effectType.equals("reflection") && !effectType.equals(""))

   		throw new IllegalArgumentException("effectType (\"" + effectType
         + "\") must be NAME_SHADOW, NAME_GLOW, NAME_REFLECTION, or null");

      String oldValue = this.effectType;
      this.effectType = effectType;
   	// Fires even when the new value equals the old one.
   	parent.firePropertyChangeListeners("effect", oldValue, effectType);
   }
   

   /**
    * Sets the glow amount.
    */
   public void setGlowAmount( double glowAmount )
   {
      // Like the other numeric setters, no range check is made, and the event fires even when the
      // value is unchanged.
      double oldValue = this.glowAmount;
      this.glowAmount = glowAmount;
      parent.firePropertyChangeListeners("glow-amount",
         oldValue, glowAmount);
   }
   

   /**
    * Sets the glow color.
    */
   public void setGlowColor( Color glowColor )
   {
      Color oldValue = this.glowColor;
      // Stores the given reference as-is, with no null check.
      this.glowColor = glowColor;
      parent.firePropertyChangeListeners("glow-color", oldValue, glowColor);
   }
   

   /**
    * Sets the reflection amount.
    */
   public void setReflectionAmount( double reflectionAmount )
   {
      double oldValue = this.reflectionAmount;
      this.reflectionAmount = reflectionAmount;
      parent.firePropertyChangeListeners("reflection-amount",
         oldValue, reflectionAmount);
   }


   /**
    * Sets the opacity for the reflection.
    */
   public void setReflectionOpacity( double reflectionOpacity )
   {
      double oldValue = this.reflectionOpacity;
      this.reflectionOpacity = reflectionOpacity;
      parent.firePropertyChangeListeners("reflection-opacity",
         oldValue, reflectionOpacity);
   }
   
   
   /**
    * Sets the opacity for the shadow.
    */
   public void setShadowOpacity( double shadowOpacity )
   {
      double oldValue = this.shadowOpacity;
      this.shadowOpacity = shadowOpacity;
      parent.firePropertyChangeListeners("shadow-opacity",
         oldValue, shadowOpacity);
   }

   
   /**
    * Sets the shadow amount.
    */
   public void setShadowAmount( double shadowAmount )
   {
      double oldValue = this.shadowAmount;
      this.shadowAmount = shadowAmount;
      parent.firePropertyChangeListeners("shadow-amount",
         oldValue, shadowAmount);
   }
   

   /**
    * Sets the shadow angle.
    */
   public void setShadowAngle( double shadowAngle )
   {
      double oldValue = this.shadowAngle;
      this.shadowAngle = shadowAngle;
      parent.firePropertyChangeListeners("shadow-angle",
         oldValue, shadowAngle);
   }
   

   /**
    * Sets the shadow offset.
    */
   public void setShadowOffset( double shadowOffset )
   {
      double oldValue = this.shadowOffset;
      this.shadowOffset = shadowOffset;
      parent.firePropertyChangeListeners("shadow-offset",
         oldValue, shadowOffset);
   }


   /**
    * Sets the shadow type.
    */
   public void setShadowType( String shadowType )
   {
      // null is normalised to "", so this setter never leaves the field null.
      if (shadowType == null)
         shadowType = "";
   	if ("".equals(shadowType) || shadowType.equals("drop")
         || shadowType.equals("perspective"))
      {}
   	else
      {
         // The rejected value is echoed to standard error before throwing. The field and listeners
         // are left untouched.
         System.err.println( "shadowType = \"" + shadowType + "\"" );
   		throw new IllegalArgumentException("shadowType must be VALUE_SHADOW_TYPE_DROP"
      		+ ", VALUE_SHADOW_TYPE_OUTER, VALUE_SHADOW_TYPE_PERSPECTIVE, or"
         + " \"\".");
      }

      String oldValue = this.shadowType;
      this.shadowType = shadowType;
   	parent.firePropertyChangeListeners("shadow-type",
         oldValue, shadowType);
   }


   /**
    * Two inactive effects are equivalent regardless of their settings. Otherwise the types, shadow
    * type and colour are compared null-safely, and each double must lie within a fixed small
    * tolerance, so tiny differences from parsing or arithmetic do not count.
    */
   public boolean isEquivalentTo( LookEffect rhs )
   {
      if (!active)
         return !rhs.active;

      return
         active == rhs.active
         && ObjectUtils.equals( effectType, rhs.effectType )
         && MiscMath.equals( glowAmount, rhs.glowAmount, 1.000000013351432e-10 )
         && ObjectUtils.equals( glowColor, rhs.glowColor )
         && MiscMath.equals( reflectionAmount, rhs.reflectionAmount, 1.000000013351432e-10 )
         && MiscMath.equals( reflectionOpacity, rhs.reflectionOpacity, 1.000000013351432e-10 )
         && MiscMath.equals( shadowAmount, rhs.shadowAmount, 1.000000013351432e-10 )
         && MiscMath.equals( shadowAngle, rhs.shadowAngle, 1.000000013351432e-10 )
         && MiscMath.equals( shadowOffset, rhs.shadowOffset, 1.000000013351432e-10 )
         && MiscMath.equals( shadowOpacity, rhs.shadowOpacity, 1.000000013351432e-10 )
         && ObjectUtils.equals( shadowType, rhs.shadowType );
   }
}
