/*
 * Converts colors, points, paths and images to and from the text kept in a look's XML attributes.
 * Each encode method has a parse counterpart that reads its output back. The color, point and path
 * parsers throw on malformed text rather than returning a default.
 */
package com.t4l.raster.looks;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * Text forms of the values kept in a look's XML: colors as "#RRGGBB" (or "#RRGGBBAA" when not
 * opaque), points as "x,y", paths in SVG path syntax (M, L, Q, C, Z) and images as base64 PNG.
 */
public class LookUtils
{
   public static String encodeColor( Color c )
   {
      // Hex digits are lowercase, two for each channel. Alpha is appended only when it is not 255;
      // for example, Color(255,0,0,128) gives "#ff000080".
      String s = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
      if (c.getAlpha() != 255)
         s += String.format("%02x", c.getAlpha());
      return s;
   }

   /**
    * Reads "#RRGGBB", "#RRGGBBAA" or "r,g,b[,a]".
    */
   public static Color parseColor( String s )
   {
      s = s.trim();
      if (s.startsWith("#"))
      {
         String h = s.substring(1);
         // Fixed two-character pairs are read after the '#'. Too short a string throws
         // StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
         int r = Integer.parseInt(h.substring(0, 2), 16);
         int g = Integer.parseInt(h.substring(2, 4), 16);
         int b = Integer.parseInt(h.substring(4, 6), 16);
         // Anything under eight hex digits is taken as opaque.
         int a = h.length() >= 8 ? Integer.parseInt(h.substring(6, 8), 16) : 255;
         return new Color(r, g, b, a);
      }
      // Commas and spaces both separate, so "10, 20, 30" reads as three tokens. Fewer than three
      // tokens throws NoSuchElementException, and the Color constructor rejects values outside
      // 0-255.
      StringTokenizer st = new StringTokenizer(s, ", ");
      int r = Integer.parseInt(st.nextToken());
      int g = Integer.parseInt(st.nextToken());
      int b = Integer.parseInt(st.nextToken());
      int a = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 255;
      return new Color(r, g, b, a);
   }

   public static String encodePoint( Point2D p )
   {
      return p.getX() + "," + p.getY();
   }

   public static Point2D parsePoint( String s )
   {
      // The text is split at the first comma; text without a comma makes substring throw an index
      // exception.
      int i = s.indexOf(',');
      return new Point2D.Double(Double.parseDouble(s.substring(0, i).trim()), Double.parseDouble(s.substring(i + 1).trim()));
   }

   public static String encodePath( GeneralPath path )
   {
      StringBuffer sb = new StringBuffer();
      float[] c = new float[6];
      for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next())
      {
         switch (it.currentSegment(c))
         {
         case PathIterator.SEG_MOVETO: sb.append("M ").append(c[0]).append(' ').append(c[1]).append(' '); break;
         case PathIterator.SEG_LINETO: sb.append("L ").append(c[0]).append(' ').append(c[1]).append(' '); break;
         case PathIterator.SEG_QUADTO: sb.append("Q ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]).append(' ').append(c[3]).append(' '); break;
         case PathIterator.SEG_CUBICTO: sb.append("C ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]).append(' ').append(c[3]).append(' ').append(c[4]).append(' ').append(c[5]).append(' '); break;
         case PathIterator.SEG_CLOSE: sb.append("Z "); break;
         }
      }
      // Each command and number is followed by a space, which the trim removes at the end.
      return sb.toString().trim();
   }

   public static GeneralPath parsePath( String s )
   {
      GeneralPath p = new GeneralPath();
      StringTokenizer st = new StringTokenizer(s, " ,\n\t\r");
      while (st.hasMoreTokens())
      {
         String op = st.nextToken();
         // Only the token's first character is checked, so a command must stand apart from its
         // numbers, as encodePath writes it. Only Z also has a lowercase form, and a missing
         // number throws NoSuchElementException from the tokenizer.
         char k = op.charAt(0);
         switch (k)
         {
         case 'M': p.moveTo(f(st), f(st)); break;
         case 'L': p.lineTo(f(st), f(st)); break;
         case 'Q': p.quadTo(f(st), f(st), f(st), f(st)); break;
         case 'C': p.curveTo(f(st), f(st), f(st), f(st), f(st), f(st)); break;
         case 'Z': case 'z': p.closePath(); break;
         default: throw new IllegalArgumentException("unknown path command: " + op);
         }
      }
      return p;
   }

   private static float f( StringTokenizer st )
   {
      return Float.parseFloat(st.nextToken());
   }

   public static String encodeImage( BufferedImage bi )
   {
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // Writing goes to memory, so the IOException is wrapped in an unchecked exception rather
         // than declared.
         ImageIO.write(bi, "png", out);
         return Base64.getEncoder().encodeToString(out.toByteArray());
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   public static BufferedImage parseImage( String s ) throws IOException
   {
      // Surrounding whitespace is trimmed before base64 decoding. ImageIO.read returns null when
      // no reader recognizes the bytes.
      return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(s.trim())));
   }
}
