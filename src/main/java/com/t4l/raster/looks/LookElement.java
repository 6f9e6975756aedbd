package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <P>The abstract class to be extended by all other Look Elements,
 * e.g. Regions, Effects, Edges, etc.</P>
 */
public abstract class LookElement implements LookConstants
{
   // two elements are equal when their serialized XML forms match
   public boolean equals( Object obj )
   {
      // Equality is based on the serialized XML, so two elements with equal fields but different
      // XML are unequal. toString builds a new DOM on every call, which makes this relatively
      // costly.
      if (obj == this)
         return true;
      
      if (!( obj instanceof LookElement))
         return false;

      // This compares text only, so elements of different subclasses that produce the same XML are
      // equal. hashCode is overridden to match.
      return obj.toString().equals(toString());
   }

   public int hashCode()
   {
      return toString().hashCode();
   }

   
   public abstract boolean isUsed( LookRenderingInfo info );
   public abstract boolean isDefault();
   public abstract void applyBounds( LookRenderingInfo info );
   public abstract void applyInverseBounds( LookRenderingInfo info );
   public abstract void apply( LookRendering rendering );
   public abstract Element createElement( Document dom );


   /**
    * This serializes the element's XML with indenting and decodes the bytes as UTF-8. On any
    * failure it returns the simple class name followed by "[ error ]", so two failing elements of
    * the same class compare equal.
    */
   public String toString()
   {
      try
      {
         Document dom = DomFactory.newDocument();
         dom.appendChild(createElement(dom));

         OutputFormat format = new OutputFormat(dom);
         format.setIndenting(true);

         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         XMLSerializer serializer = new XMLSerializer(bos, format);
         serializer.serialize(dom);
         return new String(bos.toByteArray(), "UTF-8");
      }
      catch(Exception e)
      {
         ErrorManager.println(e);

         String name = getClass().getName();
         name = name.substring(name.lastIndexOf('.') + 1);
         return name + "[ error ]";
      }
   }
}
