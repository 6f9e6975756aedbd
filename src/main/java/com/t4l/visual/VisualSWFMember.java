/*
 * Builds a still preview for a Flash movie file and keeps that file as the member's source.
 * setSourceFile parses the movie and reads its frame size. It then either decodes an embedded PNG
 * or renders a cut-down display list into an image, and stores that image as the preview. The two
 * XML-reading constructors resolve the stored "file" resource name to a File and feed it to
 * setSourceFile while the member is unlocked. Both outputXML methods register the source file as a
 * resource and expose its unique name as "file" only while the superclass writes the XML.
 */
package com.t4l.visual;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineBinaryData;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swf.SWFRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualSWFMember extends VisualWebBrowserMember
{
  public VisualSWFMember(VisualSWFMember swf)
  {
    assign(swf);
  }

  public VisualSWFMember(File f)
  {
    setSourceFile(f);
  }

  public File getSourceFile()
  {
    return (File) getValue("src_file");
  }

  /**
   * Shared by every parse: it prints each parse error through ErrorManager and returns true.
   */
  static ErrorHandler parsingHandler = new ErrorHandler()
  {
    public boolean handleThrowable(Object source, Throwable error)
    {
      ErrorManager.println(error);
      return true;
    }
  };
  /**
   * Stores the file under "src_file" before parsing, so the file is kept even if parsing fails.
   * Any Throwable thrown while parsing or drawing is printed, and the method returns false without
   * setting a preview.
   */
  protected boolean setSourceFile(final File src)
  {
    setValue("src_file",src);
    try
    {
      final FSMovie movie = new FSMovie(src.getAbsolutePath(), parsingHandler);
      // Determine size
      FSBounds frameSize = movie.getFrameSize();
      // The frame size is in twips, which is why it is divided by 20 below.
      float swf_w = frameSize.getWidth();
      float swf_h = frameSize.getHeight();

      // Divide by 20 to get to correct size (twentieths of pixels)
      swf_w/= 20; swf_h/= 20;

      // Walk the object list and find  which frame we want to use to grab a thumbnail
      Vector displayList = getDisplayList(movie);

      // Round to the nearest pixel
      int rendered_w = (int) (swf_w+0.5f);
      // Adding 0.5 before truncating rounds the positive sizes to the nearest pixel; for example
      // 123.6 becomes 124.
      int rendered_h = (int) (swf_h+0.5f);

      // Create the image at the correct size
      AffineTransform zoom = new AffineTransform();
      // Small movies are drawn 20 times larger for a sharper thumbnail, and this applies if either
      // side is under 100. For example, 50x40 pixels becomes a 1000x800 image drawn through a 20x
      // scale transform.
      if (rendered_w < 100 || rendered_h < 100)
      {
        rendered_w *= 20; rendered_h *= 20;
        zoom = new AffineTransform(20f, 0f, 0f, 20f, 0f, 0f);
      }
      BufferedImage img = new BufferedImage(rendered_w, rendered_h, BufferedImage.TYPE_INT_RGB);

      // see if the raw SWF has a preview stored in binary data
      ArrayList bdata = movie.getObjectsOfType(87); // define binary data
      // An embedded image is used only when there are exactly two binary-data objects, and then
      // only the second one is decoded as PNG. This replaces the blank image created above, so the
      // zoom does not apply to it.
      if (bdata.size()==2)
      {
        FSDefineBinaryData fsbinData = (FSDefineBinaryData) bdata.get(1);
        byte[] binData = fsbinData.getData();
        img = ImageUtilities.createBufferedImage(binData, "png");
      }
      else
      {
        /// render the SWF into the image
        Graphics2D g2 = img.createGraphics();
        g2.transform(zoom);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
        SWFRenderer.render(displayList, new Dimension(rendered_w, rendered_h), g2);
        g2.dispose();
      }

      // Bounds are set only if none are loaded yet, and they use the rendered size, so a zoomed
      // movie gets the enlarged size.
      if (getValue("bounds") == null)
      {
        setValue("bounds",new Rectangle2D.Float(0,0,rendered_w,rendered_h));
      }

      setPreview(img);
    }
    catch (Throwable error) { error.printStackTrace(); return false; }

    return true;
  }
  /**
   * The cancellation check runs both before and after loading, so a cancel during the load still
   * aborts the construction.
   */
  public VisualSWFMember(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
  {
                  if ((cancellable!=null) && (cancellable.isCancelled()))
                    throw new UserCancelledException();
                  loadKeys(docReader, resources);
                  // The loaded lock state is saved and the member is unlocked while "file" is
                  // cleared and the source is set, then the lock state is restored.
                  boolean locked = isLocked(); setLocked(false);

                  File f;
                  String fileName = (String) getValue("file");
                  setValue("file", null);
                  // The "file" key holds a resource name; the resources table maps that name to a
                  // URL, which is converted to a local File.
                  f = MiscFile.getFile((URL) resources.get(fileName));
                  setSourceFile(f);

                  setLocked(locked);
                  if ((cancellable!=null) && (cancellable.isCancelled()))
                    throw new UserCancelledException();
  }
  /**
   * Does the same steps as the reader-based constructor, but takes its keys from an already parsed
   * tag.
   */
  public VisualSWFMember(XMLTag tag, Hashtable resources, Cancellable cancellable)
  {
                  if ((cancellable!=null) && (cancellable.isCancelled()))
                    throw new UserCancelledException();
                  loadKeys(tag, resources);
                  boolean locked = isLocked(); setLocked(false);

                  File f;
                  String fileName = (String) getValue("file");
                  setValue("file", null);
                  f = MiscFile.getFile((URL) resources.get(fileName));
                  setSourceFile(f);

                  setLocked(locked);
                  if ((cancellable!=null) && (cancellable.isCancelled()))
                    throw new UserCancelledException();
  }

 public DocumentNode cloneNode() { return new VisualSWFMember(this); }

  public String getXMLObjectType() { return "swf"; }
  /**
   * The member name gets a ".swf" suffix unless it already ends with one in any letter case.
   * addUniqueResource may return a different name, and that returned name is the one written.
   */
  public void outputXML(XMLStreamWriter xxs, final ResourceManager resourceManager) throws XMLStreamException
  {
    String fileName = getName();
    if (!fileName.toLowerCase().endsWith(".swf")) fileName += ".swf";
    fileName = resourceManager.addUniqueResource(fileName, new ResourceWriter()
    {
      public boolean isComparable() { return true; }
      // The source file is read when the resource manager asks for the bytes, not when the
      // resource is registered.
      public void outputResource(OutputStream os) throws IOException
      {
        File srcFile = (File) getValue("src_file");
        MiscIO.writeFileToOutputStream(srcFile, os);
      }
    });
    
    // "file" exists only for the length of the superclass write, so it never stays on the member
    // afterwards.
    setValue("file", fileName, true);
    super.outputXML(xxs, resourceManager);
               setValue("file", null, true);
  }
  /**
   * Does the same as the StAX version, but writes to a PrintStream with the given indent.
   */
  public void outputXML(PrintStream os, String pad, final ResourceManager resourceManager)
  {
    String fileName = getName();
    if (!fileName.toLowerCase().endsWith(".swf")) fileName += ".swf";
    fileName = resourceManager.addUniqueResource(fileName, new ResourceWriter()
    {
      public boolean isComparable() { return true; }
      public void outputResource(OutputStream os) throws IOException
      {
        File srcFile = (File) getValue("src_file");
        MiscIO.writeFileToOutputStream(srcFile, os);
      }
    });
    
    setValue("file", fileName, true);
    super.outputXML(os, pad, resourceManager);
               setValue("file", null, true);
  }

   /**
    * Fills a bundled HTML template: {MOVIE} becomes the file's URL and {LOOP} becomes "true" or
    * "false".
    */
   protected String getFlashPreviewHTML(boolean loop) throws Exception
  {
    File localPreviewCopy = (File) getValue("src_file");
    StringBuffer previewTemplate = MiscIO.readFile(VisualSWFMember.class.getResource("resources/LocalSWFPlayer.html"));
    String previewHTML = previewTemplate.toString();
    previewHTML = previewHTML.replaceAll("\\{MOVIE\\}", localPreviewCopy.toURI().toURL().toString());
    previewHTML = previewHTML.replaceAll("\\{LOOP\\}", Boolean.toString(loop));
    return previewHTML;
  }

 public String  generateObjectEmbed(String width, String height, boolean allowFullscreen)
  {
	throw new RuntimeException("Unimplemented function");  
  }

  public String getSWFURL()
  {
    throw new IllegalArgumentException("Cannot call getSWFURL on VisualSWFMember");
  }

  /**
   * Returns the movie's objects up to and including the frame chosen for the thumbnail. It checks
   * frames 1, 6, 11 and so on, and stops at the first checked frame that comes after any place
   * object. For example, if the first placement comes after frame 3, frame 1 fails, and the list
   * is cut at frame 6's ShowFrame. If no checked frame qualifies, every object is kept.
   */
  private Vector getDisplayList(FSMovie movie)
  {
    // iterate over each SWF object
    int frameToDraw = 1;
    ArrayList objs = movie.getObjects();
    int lastObjIdx = objs.size()-1;
    boolean placed = false;
    int currentFrame = 0;
    for (int i=0; i<objs.size(); ++i)
    {
      Object obj = objs.get(i);
      if (obj instanceof FSShowFrame)
      {
        ++currentFrame;
        if (currentFrame == frameToDraw)
        {
          if (placed)
          {
            lastObjIdx = i;
            break;
          }
          // This frame had nothing placed yet, so the next frame to check is five frames later.
          frameToDraw+=5;
        }
      }
      if ((obj instanceof FSPlaceObject)||(obj instanceof FSPlaceObject2))
      {
        placed = true;
      }
    }
    Vector displayList = new Vector();
    // subList's end index is exclusive, so the +1 keeps the ShowFrame that ends the chosen frame.
    displayList.addAll(objs.subList(0,lastObjIdx+1));
    return displayList;
  }
}
