/*
 * Loads a vector document from a URL into a VisualMember template, then creates raster brushes
 * from it. createBrush recolours the template with the given paint, optionally softening it with a
 * gradient, and may show 3D layers. It then renders the template into an ARGB stamp image wrapped
 * in an ImageBrush. The softness, 3D flag and template are shared mutable state used by
 * createBrush, getOutline and calculateSpacing. If loading fails, the template stays null and only
 * a stack trace is printed.
 */
package com.t4l.raster.paint;

import com.obberex.geom.RectangularTransform;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.DiamondGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

 public abstract class VisualBrushFactory extends AbstractBrushFactory {
  
  protected VisualBrushFactory(URL file,String name,boolean supportsSoftness,boolean supports3D,int softnessType)
  {
    // Passing -1 for both spacings leaves the field defaults of .015 in place, because the init
    // methods keep only positive values.
    this(file,name, supportsSoftness, supports3D,softnessType, -1, -1);
  }
  protected VisualBrushFactory(URL file,String name,boolean supportsSoftness,boolean supports3D,int softnessType,double baseSpacing,double base3DSpacing)
  {
      // The SAX path is used only when a roaming preference store exists and its "sax.parsing"
      // flag is true. Otherwise the tree parser is used.
      if (PreferenceManager.roaming!=null && PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
        initUsingSaxParser(file, name, supportsSoftness, supports3D, softnessType,baseSpacing,base3DSpacing);
      }
      else {
        initUsingOldParser(file, name, supportsSoftness, supports3D, softnessType,baseSpacing,base3DSpacing);
      }
  }
  
  public String toString()
  {
    return "VisualBrush[ "+getName()+" ]";
  }
  /**
   * Fields are set before the null-file check, so a factory with no file still has its name and
   * flags but no template.
   */
  private void initUsingOldParser(URL file,String name,boolean supportsSoftness,boolean supports3D,int softnessType,double baseSpacing,double base3DSpacing) {
    this.file = file;
    this.name = name;
    this.supportsSoftness = supportsSoftness;
    this.supports3D = supports3D;
    this.softnessType = softnessType;
    if(baseSpacing>0)
      this.baseSpacing = baseSpacing;
    if(base3DSpacing>0)
      this.base3DSpacing = base3DSpacing;
    if(file==null)
      return;
    InputStream in = null;
    try {
      in = file.openStream();
      XMLTag tag;
      Hashtable resources = null;
      try {
        // Tries first to read the URL as a zipped document with resources. This reader opens the
        // URL itself, so the stream opened above is still unread for the fallback.
        XMLZipReader reader = new XMLZipReader(file,-1,null,DocumentNodeFactory.ALL_PREVIEW_PNGS,null);
        reader.read();
        tag = reader.getMainTag();
        resources = reader.resourceMap;
      } catch (Exception e) {
        try {
          // Fallback that parses the raw stream as plain XML with an empty resource map. If this
          // also fails, the method returns with no template.
          XMLParser p = new XMLParser(in);
          tag = p.getTags();
          resources = new Hashtable();
        }catch (Exception e2) {
          return;
        }
      }
      XMLTag document = tag.getTag("document");
      XMLTag type = document.getTag("type");
      VisualMember m= null;
      if(type.getValue().equals("canvas")) {
        VisualCanvas vc = new VisualCanvas(document,resources,false,null,null);
        m = vc.convertToVisualMember(true);
      }
      // A type that VisualMember.supportsXMLType accepts is built directly, and this replaces the
      // canvas result when both checks match.
      if(VisualMember.supportsXMLType(type.getValue())) 
        m = VisualMember.createVisualMember(document, resources,null);
      if(m!=null)
        brush = m;
      else
          throw new RuntimeException("Unsupported object of type: \""+type.getValue()+"\"");
      brush.setLocked(false);
    } catch(Throwable t) {
      t.printStackTrace();
    }
    try {
      if(in!=null)
        in.close();
    } catch(IOException e) {
      /* ignore */
    }
  }
  
  /**
   * Follows the same steps as initUsingOldParser, but uses a StAX document reader instead of an
   * XML tag tree.
   */
  private void initUsingSaxParser(URL file,String name,boolean supportsSoftness,boolean supports3D,int softnessType,double baseSpacing,double base3DSpacing) {
    this.file = file;
    this.name = name;
    this.supportsSoftness = supportsSoftness;
    this.supports3D = supports3D;
    this.softnessType = softnessType;
    if(baseSpacing>0)
      this.baseSpacing = baseSpacing;
    if(base3DSpacing>0)
      this.base3DSpacing = base3DSpacing;
    if(file==null)
      return;
    InputStream in = null;
    try {
      in = file.openStream();
      Hashtable resources = null;
      StaxDocumentReader docReader;
      try {
        XMLZipSaxReader reader = new XMLZipSaxReader(file,-1,null,DocumentNodeFactory.ALL_PREVIEW_PNGS,null);
        reader.read();
        docReader = reader.getDocumentReader();
        resources = reader.resourceMap;
      } catch (Exception e) {
        try {
          docReader = new StaxDocumentReader(in);
          resources = new Hashtable();
        }catch (Exception e2) {
          return;
        }
      }
      String type = docReader.getDocumentType();
      VisualMember m= null;
      if(type.equals("canvas")) {
        VisualCanvas vc = new VisualCanvas(docReader,null,resources,false,null,null);
        m = vc.convertToVisualMember(true);
      }
      if(VisualMember.supportsXMLType(type)) 
        m = VisualMember.createVisualMember(docReader, resources,null);
      if(m!=null)
        brush = m;
      else
          throw new RuntimeException("Unsupported object of type: \""+type+"\"");
      brush.setLocked(false);
    } catch(Throwable t) {
      t.printStackTrace();
    }
    try {
      if(in!=null)
        in.close();
    } catch(IOException e) {
      /* ignore */
    }
  }

  
  public String getName() { return name; }
  public boolean hasSoftness() { return supportsSoftness; }
  public boolean has3D() { return supports3D; }
  public boolean get3D() { return current3D; }
  public float getSoftness() { return softness; }
  public void set3D(boolean b) { current3D = b; }
  public void setSoftness(float softness) { this.softness = softness; }
  /**
   * For a group template, only the first child's outline is used. The path is then mapped by
   * RectangularTransform.create from its own bounds onto the rectangle from 0,0 to the requested
   * size.
   */
  public Shape getOutline(Dimension size) {
    Shape s = null;
    if(brush instanceof VisualGroup) {
      VisualGroup g = (VisualGroup)brush;
      g.clearCachedImage();
      VisualMember m = (VisualMember)g.getChildAt(0);
      Area a = new Area(m.getOutline(true));
      s = a;
    } else {
      GeneralPath dest = new GeneralPath();
      brush.getOutline(true,dest);
      s = dest;
    }
    Rectangle2D oldBounds = MiscAWT.getBounds(s,null, null);
    AffineTransform transform = RectangularTransform.create(oldBounds,new Rectangle2D.Double(0,0,size.width,size.height));
    if(s instanceof GeneralPath)
      ((GeneralPath)s).transform(transform);
    else
      ((Area)s).transform(transform);
    return s;
  }
  /**
   * Fills the template with the paint, renders it into a pooled ARGB image of the given size, and
   * returns that image as an ImageBrush.
   */
  public Brush createBrush(Dimension size,Paint fill) {
    Paint currentFill = fill;
    BufferedImage stamp = ImageUtilities.checkoutImage(size.width,size.height,BufferedImage.TYPE_INT_ARGB);
    int w = stamp.getWidth();
    int h = stamp.getHeight();
    float bsoftness = softness;
    // Stamps 6 pixels or less in either dimension are drawn without softness, so a 6x20 stamp gets
    // a solid fill.
    if(w<=6 || h<=6)
      bsoftness = 0;
    {
      if(fill instanceof Color && bsoftness>0) {
        Color begin = (Color)fill;
        Color end = new Color(begin.getRed(),begin.getGreen(),begin.getBlue(),100);
        Color end2 = new Color(begin.getRed(),begin.getGreen(),begin.getBlue(),0);
        final Color[] span = {begin,begin,end,end2};
        // Softness s gives stops of 1-s, s and s. For example, s=.3 gives {.7,.3,.3}, and s=1
        // makes the first stop 0, which the check below raises to .001.
        float firstStop = 1.0f-1*bsoftness;
        float secondStop = 1f*bsoftness;
        // keep the gradient stops above zero
        if(firstStop<=0)
          firstStop = .001f;
        if(secondStop<=0)
          secondStop = .001f;
        final float[] stops = {firstStop ,secondStop ,secondStop };
        // Only a Color fill with positive softness gets a gradient. Any other softnessType,
        // including the default -1, keeps the plain fill.
        if(softnessType==SOFTNESS_RADIAL)
          currentFill = new RadialGradientPaintExt(brush.getBounds(),span,stops);
        else if(softnessType==SOFTNESS_DIAMOND)
          currentFill = new DiamondGradientPaintExt(brush.getBounds(),span,stops);
        else if(softnessType==SOFTNESS_MAX_RADIAL) {
          Rectangle2D bounds = brush.getBounds();
          double maxSize = Math.max(bounds.getWidth(),bounds.getHeight());
          Rectangle2D nr;
          // Builds a square with the larger side, centred on the bounds. Bounds 0,0,40x20 give
          // maxSize 40, which fails the width test, so the square is 0,-10,40x40.
          if(maxSize>bounds.getWidth())
            nr =new Rectangle2D.Double(bounds.getX() - maxSize / 2 + bounds.getWidth() / 2,bounds.getY(),maxSize,maxSize);
          else
            nr =new Rectangle2D.Double(bounds.getX(),bounds.getY() - maxSize / 2 + bounds.getHeight() / 2,maxSize,maxSize);
          currentFill = new RadialGradientPaintExt(nr,span,stops);
        }
          
      }
    }
    if(brush instanceof VisualGroup) {
      VisualGroup g = (VisualGroup)brush;
      g.clearCachedImage();
      if(g.getChildAt(0) instanceof Fillable) {
        // For templates whose names contain these markers, a diamond gradient is replaced by its
        // first colour, which is the opaque base colour.
        if((brush.getName().indexOf("new3d")!=-1 || brush.getName().indexOf("00vert3d")!=-1) && currentFill instanceof DiamondGradientPaintExt) {
          currentFill = ((DiamondGradientPaintExt)currentFill).getColors()[0];
        }
        ((Fillable)g.getChildAt(0)).setFill(currentFill);
      }
      if(g.getChildAt(0) instanceof HasStroke)
        ((HasStroke)g.getChildAt(0)).setStrokePaint(currentFill);
      // The first child can itself be a group, and then each of its direct children gets the fill
      // and stroke paint.
      if(g.getChildAt(0) instanceof VisualGroup) {
        VisualGroup vg = (VisualGroup)g.getChildAt(0);
        int gc = vg.getChildCount();
        for(int k=0; k<gc; k++) {
          if(vg.getChildAt(k) instanceof Fillable) {
            ((Fillable)vg.getChildAt(k)).setFill(currentFill);
          }
          if(vg.getChildAt(k) instanceof HasStroke)
            ((HasStroke)vg.getChildAt(k)).setStrokePaint(currentFill);
        }
      }
      {
        int c = g.getChildCount();
        // Every child after the first is shown only when 3D is on, so these children act as
        // optional 3D layers.
        for(int j=1; j<c; j++) {
          ((VisualMember)g.getChildAt(j)).setVisible(current3D);
        }
      }
    } else {
      // A plain member that is both Fillable and HasStroke only gets its fill set.
      if(brush instanceof Fillable) {
        ((Fillable)brush).setFill(currentFill);
      } else if(brush instanceof HasStroke)
        ((HasStroke)brush).setStrokePaint(currentFill);
    }
    // Render the brush into the stamp image
    Graphics2D g = stamp.createGraphics();
    g.setRenderingHints(VisualComponent.qualityHints);
    g.setPaint(fill);
    // The Clear composite wipes the pooled image to full transparency, whatever the paint is.
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, w, h);
    Color savedColor = g.getColor();
    Composite comp = g.getComposite();
        {
        // With SRC_OVER at alpha 0, this fill leaves every pixel unchanged.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0));
        g.setPaint(fill);
        g.fillRect(0, 0, w, h);
      }
        {
        g.setComposite(comp);
      }
      g.setColor(savedColor);
      g.setComposite(AlphaComposite.SrcOver);
      // The template is scaled uniformly to fit and centred. If the width is 100, the height 50
      // and the bounds match, a 50x50 stamp gives a ratio of .5, a 50x25 drawing area, nx of 0 and
      // ny of 12.5.
      if(w>3 && h>3) {
        Rectangle2D brushRect = brush.getBounds();
        double xratio = (double)w / brush.getWidth();
        double yratio = (double)h / brush.getHeight();
        double ratio = Math.min(xratio,yratio);
        // A zero or negative ratio falls back to 1 so the transform is never degenerate.
        if(ratio<=0)
          ratio = 1.0;
        double nw = brushRect.getWidth() * ratio;
        double nh = brushRect.getHeight() * ratio;
        double nx = (w - nw) * .5;
        double ny = (h - nh) * .5;
        Rectangle2D nr = new Rectangle2D.Double(nx,ny,nw,nh);
        AffineTransform t = AffineTransformUtils.createTransform(brushRect, nr);
        g.setTransform(t);
        brush.paint(g, false,true,false);
      } else
        g.fillRect(0, 0, w, h);
      g.dispose();
      return (new ImageBrush(stamp));
  }
  /**
   * With 3D supported and on, base3DSpacing is returned. Otherwise softness widens the spacing, so
   * .015 with softness .5 gives .0225.
   */
  public double calculateSpacing()
  {
    if(has3D() && get3D())
      return this.base3DSpacing;
    else
      return this.baseSpacing+this.baseSpacing*this.softness;
  }
  /**
   * Template loaded from the file. It is null if loading failed, and createBrush and getOutline
   * then fail on it.
   */
  VisualMember brush;
  boolean supportsSoftness;
  boolean supports3D;
  float softness = 0;
  boolean current3D = false;
  double spacing = -1;
  double baseSpacing = .015;
  double base3DSpacing = .015;
  /**
   * The default of -1 matches none of the SOFTNESS constants, so no gradient is applied.
   */
  int softnessType = -1;
  int width = 100;
  int height = 100;
  String name;
  URL file;
  
  public static int SOFTNESS_RADIAL = 0;
  public static int SOFTNESS_DIAMOND = 1;
  public static int SOFTNESS_MAX_RADIAL = 2;
}
