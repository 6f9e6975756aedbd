/*
 * Loads a zipped document from a stream into a node tree and paints it to Java2D targets. The
 * constructor picks an event-stream reader or a tag-tree reader using the roaming "sax.parsing"
 * preference. Unless multiple pages are requested, both paths reduce a chapter document to a
 * single page, then build the root node and record the first resource whose key starts with
 * "preview". Painting always goes through getVisualComponent, which yields either the root itself
 * or the first canvas of a canvas group, and each paint runs between uncache and cache calls on
 * the root. createImage and the nested Swing component scale the document from its preferred size
 * to their own size.
 */
package com.t4l.visual;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/** Uses the visual system to render Curriculum GPR document objects to a Java2D Graphics. */
public class
    VisualDocumentRenderer
{
    /**
     * Root node built by the constructor; getVisualComponent accepts only a VisualComponent or a
     * VisualCanvasGroup here and throws for anything else.
     */
    DocumentNode
	doc;

    /**
     * URL of the first resource-map entry, in enumeration order, whose key starts with "preview"
     * ignoring case; stays null when no entry matches.
     */
    URL
	preview;

    public
	VisualDocumentRenderer(InputStream gpr, TaskDescription td)
	    throws IOException
    {
	// Passes false for loadMultiplePages, so a chapter document is reduced to its first
	// non-chapter page.
	this(gpr,false,td);
    }

    public
	VisualDocumentRenderer(InputStream gpr, boolean loadMultiplePages, TaskDescription td)
	    throws IOException
    {
	if (PreferenceManager.roaming.getBoolean("sax.parsing",false)) {
	    XMLZipSaxReader zipReader = new XMLZipSaxReader(gpr, -1L, null, new String[0], null);
	    zipReader.read();

	    StaxDocumentReader reader = zipReader.getDocumentReader();
	    String type = reader.getDocumentType();

 // Runs only when the reader has no current event yet: it advances to the first start element and
 // takes its "type" attribute. The labeled break leaves the whole block, and a stream error is
 // swallowed, keeping the type from getDocumentType.
 typeLookup:
	    if (reader.currentEvent() == null) {
		try {
		    while (reader.hasNext()) {
			XMLEvent e = reader.nextEvent();
			if (e.isStartElement()) {
			    type = XMLUtils.getAttribute(e,"type");
			    break typeLookup;
			}
		    }
		} catch (XMLStreamException s) {
		}
	    }

	    // Scans forward, refreshing type from every start element, and stops at the first "child"
	    // element whose type is not "chapter". Nested chapters are skipped, and the reader is left
	    // on the page to build; any exception just ends the scan.
	    if (loadMultiplePages == false && type.equals("chapter")) {
		try {
		    while (reader.hasNext()) {
			XMLEvent e = reader.nextEvent();
			if (e.isStartElement()) {
			    StartElement se = e.asStartElement();
			    type = XMLUtils.getAttribute(e,"type");

			    if (se.getName().getLocalPart().equals("child") && !type.equals("chapter")) {
				break;
			    }
			}
		    }
		} catch (Exception e) { }
	    }

	    DocumentNode[] c = VisualComponent.createVisualComponent(reader,zipReader.resourceMap,false,true,td);

	    // A null result means the factory did not recognize the current element; only a chapter is
	    // then accepted, and it is built as a canvas group from the reader's current position.
	    if (c == null) {
		type = XMLUtils.getAttribute(reader.currentEvent(),"type");
		if (!type.equals("chapter")) {
		    throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + type + "\".");
		}

		doc = new VisualCanvasGroup(reader,zipReader.resourceMap,null,false,td,null);
	    } else {
		doc = c[0];
	    }

	    Enumeration e = zipReader.resourceMap.keys();
	    while (e.hasMoreElements()) {
		String s = e.nextElement().toString();
		// The prefix test lowercases the key, so "Preview.png" and "preview" both match, and only
		// URL values count.
		if (s.toLowerCase().startsWith("preview") && zipReader.resourceMap.get(s) instanceof URL) {
		    preview = zipReader.resourceMap.get(s);
		    break;
		}
	    }
	} else {
	    XMLZipReader zipReader = new XMLZipReader(gpr, -1L, null, new String[0], null);
	    zipReader.read();

	    XMLTag tag = zipReader.getMainTag();
	    if (tag.getTag("document") != null) {
		tag = tag.getTag("document");
	    }

	    // Each pass descends one "child" level, so a chapter, chapter, canvas nesting ends on the
	    // canvas tag; with loadMultiplePages true the loop never runs and the whole chapter is
	    // kept.
	    while (tag.getTag("type").getValue().equalsIgnoreCase("chapter") && loadMultiplePages == false) {
		tag = tag.getTag("child");
	    }

	    VisualComponent[] c = VisualComponent.createVisualComponent(tag,zipReader.resourceMap,false,td);

	    if (c == null) {
		String s = tag.getTag("type").getValue();

		if (!s.equals("chapter")) {
		    throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + s + "\".");
		}

		doc = new VisualCanvasGroup(tag,zipReader.resourceMap,null,false,td,null);
	    } else {
		doc = c[0];
	    }

	    Enumeration e = zipReader.resourceMap.keys();
	    while (e.hasMoreElements()) {
		String s = e.nextElement().toString();
		if (s.toLowerCase().startsWith("preview") && zipReader.resourceMap.get(s) instanceof URL) {
		    preview = (URL)zipReader.resourceMap.get(s);
		    break;
		}
	    }
	}
    }

    /**
     * Decodes the image at the preview URL recorded by the constructor.
     */
    public BufferedImage
	createThumbnail()
    {
	return ImageUtilities.createBufferedImage(preview);
    }

    public Dimension
	getPreferredSize()
    {
	VisualComponent c = getVisualComponent();
	return new Dimension(c.getWidth(),c.getHeight());
    }

    /**
     * Unlike getPreferredSize, keeps the fractional width and height of the component bounds.
     */
    public Dimension2D
	getPreferredSize2D()
    {
	VisualComponent c = getVisualComponent();
	Rectangle2D r = c.getBounds();
	return new MeasuredDimension2D(r.getWidth(),r.getHeight());
    }

    public JComponent
	createJComponent(boolean includeThumbnail)
    {
	return new VisualJComponent(includeThumbnail);
    }

    public BufferedImage
	createImage(int width, int height)
    {
	// ARGB, so any area the document does not paint stays transparent.
	BufferedImage
	    bi = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
	Graphics2D
	    g = bi.createGraphics();
	Dimension
	    preferredSize = getPreferredSize();
	// Each axis is scaled on its own, so the aspect ratio is not kept: a 400x300 document drawn
	// into 200x300 gets ratios 0.5 and 1.0.
	float
	    widthRatio = (float)width / (float)preferredSize.width,
	    heightRatio = (float)height / (float)preferredSize.height;

	g.scale( widthRatio, heightRatio );
	paint(g);
	g.dispose();

	return bi;
    }

    public void
	paint(Graphics2D g)
    {
	// The root is uncached before the top component paints and cached again after, so every paint
	// is bracketed by this pair.
	doc.uncache();

	VisualComponent c = getVisualComponent();
	c.paint(g,true);

	doc.cache();
    }

    public VisualComponent
	getVisualComponent()
    {
	// For a canvas group only canvas 0 is returned, so sizing and painting ignore later canvases.
	if (doc instanceof VisualComponent) {
	    return (VisualComponent)doc;
	} else if (doc instanceof VisualCanvasGroup) {
	    return ((VisualCanvasGroup)doc).getCanvas(0);
	}

	throw new RuntimeException("Unrecognized document type: " + doc.getClass().getName());
    }

    public DocumentNode
	getDocument()
    {
	return doc;
    }

    /**
     * Manual viewer: opens a file dialog and loads the chosen file with no task description. It
     * exits with status 1 when loading fails and with 0 when the window closes.
     */
    public static void
	main(String[] args)
    {
	JFrame
	    frame = new JFrame("Test");
	FileDialog fd = new FileDialog( frame );
	fd.show();
	String s = fd.getFile();

	File f = new File( fd.getDirectory() + s );
	VisualDocumentRenderer
	    t = null;
	try {
	    FileInputStream in = new FileInputStream(f);
	    t = new VisualDocumentRenderer(in,null);
	    in.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	if (t == null) {
	    System.exit(1);
	}
	frame.getContentPane().add(t.createJComponent(true));
	frame.pack();
	frame.show();

	frame.addWindowListener(new WindowAdapter() {
		public void
		    windowClosing(WindowEvent e)
		{
		    System.exit(0);
		}
	    });
    }

    /**
     * Swing view of the renderer that captures the preferred size once when constructed and
     * stretches the document to the component's current size on each paint.
     */
    class
	VisualJComponent
	extends JComponent
    {
	Dimension preferredSize;
	boolean includeThumbnail = true;

	public
	    VisualJComponent()
	{
	    this(false);
	}

	public
	    VisualJComponent(boolean includeThumbnail)
	{
	    this.includeThumbnail = includeThumbnail;
	    preferredSize = VisualDocumentRenderer.this.getPreferredSize();
	    setPreferredSize(preferredSize);
	}

	protected void
	    paintComponent(Graphics g)
	{
	    float
		widthRatio = (float)getWidth() / (float)preferredSize.width,
		heightRatio = (float)getHeight() / (float)preferredSize.height;
	    Graphics2D g2;
	    AffineTransform oldTransform;

	    g2 = (Graphics2D)g;
	    oldTransform = g2.getTransform();
	    g2.scale(widthRatio,heightRatio);

	    VisualDocumentRenderer.this.paint(g2);

	    // The transform is restored before the thumbnail is drawn, so the thumbnail appears at its
	    // natural pixel size at the top-left corner, over the scaled document.
	    if (includeThumbnail) {
		BufferedImage bi = createThumbnail();
		g2.setTransform(oldTransform);
		g.drawImage(bi,0,0,null);
		bi.flush();
	    }
	}
    }
}
