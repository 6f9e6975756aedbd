/*
 * Keeps six elements (image filter, mask, edge, border, effect and transform), each built with
 * this look as parent so its setters can report changes through firePropertyChangeListeners. The
 * constructors start from defaults and let read replace any element the XML names. getXML writes
 * the elements back in getElements order, and clone is that round trip. setProperty and
 * getProperty give the image filter the first say over a key, then dispatch by name. apply walks
 * getElements and runs only the elements that report themselves used for the given rendering.
 */
package com.t4l.raster.looks;

import com.t4l.raster.filters.MultiFilter;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The look of a member: an image filter, a mask, an edge, a border, an effect and a
 * perspective transform, applied to the member's image in that order. A look is kept as XML
 * (see getXML and the constructors); its elements report their changes to the look's
 * property change listeners.
 */
public class Look implements LookConstants, Cloneable
{
   /**
    * Tag of the root that getXML writes. read does not check the root's tag; it only scans the
    * root's children.
    */
   public static final String NAME_LOOK = "look";

   /**
    * None of the element fields is null after construction. Only read replaces them; the setters
    * copy into them, so element references handed out by the getters stay current.
    */
   MultiFilter imageFilter;
   LookMask mask;
   LookEdge edge;
   LookBorder border;
   LookEffect effect;
   LookTransform transform;
   /**
    * Transient, so it may be null; every use goes through listeners(), which rebuilds it.
    */
   transient PropertyChangeSupport listeners = new PropertyChangeSupport(this);

   /**
    * A look that changes nothing.
    */
   public Look()
   {
      // Any element that the XML does not name keeps these defaults, because both XML constructors
      // call this one first.
      imageFilter = new MultiFilter(this);
      mask = new LookMask(this);
      edge = new LookEdge(this);
      border = new LookBorder(this);
      effect = new LookEffect(this);
      transform = new LookTransform(this);
   }

   /**
    * Reads a look from an XML resource.
    */
   public Look( URL url ) throws Exception
   {
      this();
      // The stream is closed even when parsing fails, and any failure reaches the caller as is.
      InputStream in = url.openStream();
      try
      {
         read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Reads a look from the XML that getXML wrote.
    */
   public Look( String xml )
   {
      this();
      try
      {
         // Any parse or configuration failure becomes an IllegalArgumentException, so this
         // constructor throws no checked exception.
         read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException(e);
      }
   }

   private void read( Element root )
   {
      // Only direct children are read. Text nodes such as whitespace are skipped and unknown tags
      // are ignored. If a tag appears twice, the later one replaces the earlier.
      NodeList nl = root.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
      {
         Node n = nl.item(i);
         if (!(n instanceof Element))
            continue;
         Element el = (Element) n;
         String name = el.getTagName();
         if (NAME_IMAGE_FILTER.equals(name))
            imageFilter = new MultiFilter(this, el);
         else if (NAME_MASK.equals(name))
            mask = new LookMask(this, el);
         else if (NAME_EDGE.equals(name))
            edge = new LookEdge(this, el);
         else if (NAME_BORDER.equals(name))
            border = new LookBorder(this, el);
         else if (NAME_EFFECT.equals(name))
            effect = new LookEffect(this, el);
         else if (NAME_TRANSFORM.equals(name))
            transform = new LookTransform(this, el);
      }
   }

   /**
    * The elements in the order they are applied.
    */
   public LookElement[] getElements()
   {
      // Builds a new array on each call. The order here is the order apply and getXML use.
      return new LookElement[] { imageFilter, mask, edge, border, effect, transform };
   }

   public MultiFilter getImageFilter() { return imageFilter; }
   public LookMask getMask() { return mask; }
   public LookEdge getEdge() { return edge; }
   public LookBorder getBorder() { return border; }
   public LookEffect getEffect() { return effect; }
   public LookTransform getTransform() { return transform; }

   /**
    * The setters copy the given element's settings into this look's own element.
    */
   public void setImageFilter( MultiFilter f ) { imageFilter.assign(f); }
   /**
    * Does the same as setImageFilter.
    */
   public void setFilter( MultiFilter f ) { imageFilter.assign(f); }
   /**
    * Each assign goes through the element's own setters, so listeners get one event per changed
    * setting.
    */
   public void setMask( LookMask m ) { mask.assign(m); }
   public void setEdge( LookEdge e ) { edge.assign(e); }
   public void setBorder( LookBorder b ) { border.assign(b); }
   public void setEffect( LookEffect e ) { effect.assign(e); }
   public void setTransform( LookTransform t ) { transform.assign(t); }

   /**
    * Copies every element of another look into this one.
    */
   public void assign( Look look )
   {
      // Elements are copied one by one, so listeners can see the look partly copied between
      // events.
      setImageFilter(look.getImageFilter());
      setMask(look.getMask());
      setEdge(look.getEdge());
      setBorder(look.getBorder());
      setEffect(look.getEffect());
      setTransform(look.getTransform());
   }

   public boolean isUsed( LookRenderingInfo info )
   {
      // Returns true at the first used element. An empty look costs six checks.
      LookElement[] e = getElements();
      for (int i = 0; i < e.length; i++)
         if (e[i].isUsed(info))
            return true;
      return false;
   }

   public boolean isUsed( Rectangle2D bounds )
   {
      // Trivial bounds answer false without building a LookRenderingInfo.
      if (LookRenderingInfo.isTrivial(bounds))
         return false;
      return isUsed(new LookRenderingInfo(bounds));
   }

   public boolean isDefault()
   {
      // The look is default only if all six elements are default.
      LookElement[] e = getElements();
      for (int i = 0; i < e.length; i++)
         if (!e[i].isDefault())
            return false;
      return true;
   }

   /**
    * Applies every element that is used to the rendering, in order.
    */
   public void apply( LookRendering rendering )
   {
      // A LookRendering is itself a LookRenderingInfo, so each element decides from the
      // rendering's current geometry. That geometry can change as earlier elements replace the
      // image.
      LookElement[] e = getElements();
      for (int i = 0; i < e.length; i++)
         if (e[i].isUsed(rendering))
            e[i].apply(rendering);
   }

   /**
    * Sets a value by its key (see LookConstants).
    */
   public void setProperty( String key, Object value )
   {
      // A key the image filter accepts never reaches the checks below.
      if (imageFilter.setProperty(key, value))
         return;
      // Edge type and effect type are keyed by the element names. String and Color values are cast
      // directly, so a value of another type throws ClassCastException. A key matched by nothing
      // throws IllegalArgumentException.
      if (KEY_MASK_ACTIVE.equals(key)) mask.setActive(bool(value));
      else if (KEY_CORNER_RADIUS.equals(key)) mask.setCornerRadius(num(value));
      else if (KEY_EDGE_ACTIVE.equals(key)) edge.setActive(bool(value));
      else if (NAME_EDGE.equals(key)) edge.setType((String) value);
      else if (KEY_BEVEL_AMOUNT.equals(key)) edge.setBevelAmount(num(value));
      else if (KEY_BEVEL_ANGLE.equals(key)) edge.setBevelAngle(num(value));
      else if (KEY_SOFTEDGE_AMOUNT.equals(key)) edge.setSoftedgeAmount(num(value));
      else if (KEY_BORDER_ACTIVE.equals(key)) border.setActive(bool(value));
      else if (KEY_EFFECT_ACTIVE.equals(key)) effect.setActive(bool(value));
      else if (NAME_EFFECT.equals(key)) effect.setEffectType((String) value);
      else if (KEY_GLOW_AMOUNT.equals(key)) effect.setGlowAmount(num(value));
      else if (KEY_GLOW_COLOR.equals(key)) effect.setGlowColor((Color) value);
      else if (KEY_REFLECTION_AMOUNT.equals(key)) effect.setReflectionAmount(num(value));
      else if (KEY_REFLECTION_OPACITY.equals(key)) effect.setReflectionOpacity(num(value));
      else if (KEY_SHADOW_AMOUNT.equals(key)) effect.setShadowAmount(num(value));
      else if (KEY_SHADOW_ANGLE.equals(key)) effect.setShadowAngle(num(value));
      else if (KEY_SHADOW_OFFSET.equals(key)) effect.setShadowOffset(num(value));
      else if (KEY_SHADOW_OPACITY.equals(key)) effect.setShadowOpacity(num(value));
      else if (KEY_SHADOW_TYPE.equals(key)) effect.setShadowType((String) value);
      else if (KEY_TRANSFORM_ACTIVE.equals(key)) transform.setActive(bool(value));
      else throw new IllegalArgumentException("unknown look property: " + key);
   }

   /**
    * Returns a value by its key (see LookConstants), or null for an unknown key.
    */
   public Object getProperty( String key )
   {
      // A non-null image filter value wins. The image file key returns here even when its value is
      // null.
      Object v = imageFilter.getProperty(key);
      if (v != null || KEY_IMAGE_FILE.equals(key))
         return v;
      // Numbers always come back as Double. A value set as an Integer or a numeric String is read
      // back as a Double.
      if (KEY_MASK_ACTIVE.equals(key)) return Boolean.valueOf(mask.isActive());
      if (KEY_CORNER_RADIUS.equals(key)) return new Double(mask.getCornerRadius());
      if (KEY_EDGE_ACTIVE.equals(key)) return Boolean.valueOf(edge.isActive());
      if (NAME_EDGE.equals(key)) return edge.getType();
      if (KEY_BEVEL_AMOUNT.equals(key)) return new Double(edge.getBevelAmount());
      if (KEY_BEVEL_ANGLE.equals(key)) return new Double(edge.getBevelAngle());
      if (KEY_SOFTEDGE_AMOUNT.equals(key)) return new Double(edge.getSoftedgeAmount());
      if (KEY_BORDER_ACTIVE.equals(key)) return Boolean.valueOf(border.isActive());
      if (KEY_EFFECT_ACTIVE.equals(key)) return Boolean.valueOf(effect.isActive());
      if (NAME_EFFECT.equals(key)) return effect.getEffectType();
      if (KEY_GLOW_AMOUNT.equals(key)) return new Double(effect.getGlowAmount());
      if (KEY_GLOW_COLOR.equals(key)) return effect.getGlowColor();
      if (KEY_REFLECTION_AMOUNT.equals(key)) return new Double(effect.getReflectionAmount());
      if (KEY_REFLECTION_OPACITY.equals(key)) return new Double(effect.getReflectionOpacity());
      if (KEY_SHADOW_AMOUNT.equals(key)) return new Double(effect.getShadowAmount());
      if (KEY_SHADOW_ANGLE.equals(key)) return new Double(effect.getShadowAngle());
      if (KEY_SHADOW_OFFSET.equals(key)) return new Double(effect.getShadowOffset());
      if (KEY_SHADOW_OPACITY.equals(key)) return new Double(effect.getShadowOpacity());
      if (KEY_SHADOW_TYPE.equals(key)) return effect.getShadowType();
      if (KEY_TRANSFORM_ACTIVE.equals(key)) return Boolean.valueOf(transform.isActive());
      return null;
   }

   /**
    * A non-Boolean is turned into a string and parsed. Only "true", in any case, gives true, so
    * null and "yes" both give false.
    */
   private static boolean bool( Object value )
   {
      return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.valueOf(String.valueOf(value)).booleanValue();
   }

   /**
    * A non-Number is parsed from its string form. null becomes "null" and throws
    * NumberFormatException, as does any non-numeric text.
    */
   private static double num( Object value )
   {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
   }

   public void addPropertyChangeListener( PropertyChangeListener l )
   {
      listeners().addPropertyChangeListener(l);
   }

   public void removePropertyChangeListener( PropertyChangeListener l )
   {
      listeners().removePropertyChangeListener(l);
   }

   /**
    * PropertyChangeSupport sends nothing when old and new are equal and non-null, so a setter that
    * stores the same value sends no event.
    */
   public void firePropertyChangeListeners( String name, Object oldValue, Object newValue )
   {
      listeners().firePropertyChange(name, oldValue, newValue);
   }

   /**
    * Built lazily when null, so the transient field is always usable.
    */
   private PropertyChangeSupport listeners()
   {
      if (listeners == null)
         listeners = new PropertyChangeSupport(this);
      return listeners;
   }

   /**
    * The look as XML: a "look" element holding each element's XML.
    */
   public String getXML()
   {
      try
      {
         // Builds a new DOM holding a "look" root. Each element appends its own child, in
         // getElements order.
         Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element root = dom.createElement(NAME_LOOK);
         dom.appendChild(root);
         LookElement[] e = getElements();
         for (int i = 0; i < e.length; i++)
            root.appendChild(e[i].createElement(dom));
         javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
         // Without the declaration, the result is only the look element, which the String
         // constructor parses back.
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         StringWriter w = new StringWriter();
         t.transform(new DOMSource(dom), new StreamResult(w));
         return w.toString();
      }
      catch (Exception e)
      {
         // Checked XML and transform exceptions come out unchecked.
         throw new RuntimeException(e);
      }
   }

   /**
    * Compares each element's settings. A null look gives false. This method, not equals, is what
    * tells two looks with the same settings apart from different ones.
    */
   public boolean isEquivalentTo( Look look )
   {
      return look != null && imageFilter.isEquivalentTo(look.imageFilter) && mask.isEquivalentTo(look.mask)
         && edge.isEquivalentTo(look.edge) && border.isEquivalentTo(look.border)
         && effect.isEquivalentTo(look.effect) && transform.isEquivalentTo(look.transform);
   }

   /**
    * A copy of the elements; the listeners are not copied.
    */
   public Object clone()
   {
      // The copy holds only what the elements write to XML, gets a new PropertyChangeSupport, and
      // never calls super.clone.
      return new Look(getXML());
   }

   public String toString()
   {
      // Builds and serializes a DOM on each call.
      return getXML();
   }
}
