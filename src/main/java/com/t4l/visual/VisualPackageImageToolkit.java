/*
 * Renders a document package into a bitmap for the image toolkit. createImage buffers the input
 * and tries a zip reader, event-stream or tag-tree as the "sax.parsing" preference chooses; if
 * that fails, it parses plain XML from a marked position. It then builds the root node by type,
 * takes the first canvas of a chapter, paints it at its own size and deletes the extracted
 * non-audio resource files. Exceptions are caught and logged. The last root built is kept in a
 * field that the deprecated getter exposes, so concurrent calls overwrite each other's root.
 */
package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class VisualPackageImageToolkit extends ImageToolkit
{
    /**
     * Root from the most recent createImage call, reset at the start of each parse; a chapter is
     * replaced by its first canvas.
     */
    DocumentNode documentRoot;

    public static boolean accepts( File file ) {
        // Delegates to the shared graphic file filter with the file's directory and name.
        return Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(),file.getName());
    }

    public void writeImage( BufferedImage image, OutputStream out, String fileType, Map settings, TaskDescription taskDescription ) throws IOException {
        // Writing is not supported, and getWriteableFileTypes lists no types, to match.
        throw new UnsupportedOperationException();
    }

    public Image createImage(final InputStream in, final String expectedFileType, final TaskDescription taskDescription) throws IOException {
        BufferedImage        bi = null;

        try {
            InputStream bis = in;
            // Buffering provides the mark and reset support that the plain-XML fallback needs.
            if (!(in instanceof BufferedInputStream)) {
                bis = new BufferedInputStream(in);
            }
            // The zip readers close the stream they read, so they get one that leaves bis open
            // for the plain-XML attempt.
            InputStream zipIn = new java.io.FilterInputStream(bis) { public void close() { } };

            Hashtable resourceMap;
            if (PreferenceManager.roaming.getBoolean("sax.parsing",false)) {
                StaxDocumentReader reader = null;

                // A BufferedInputStream can reset only while the zip attempt has read at most 1024
                // bytes past the mark. Beyond that, reset throws, the failure is swallowed and the
                // method returns null.
                bis.mark(1024);

                Hashtable preResources = null;
                XMLZipSaxReader preReader = null;
                try {
                    preReader = new XMLZipSaxReader( zipIn, -1L, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
                    preReader.read();
                    reader = preReader.getDocumentReader();
                    preResources = preReader.resourceMap;
                } catch (Exception ex) { }

                // A null reader here means the zip attempt failed, so the same bytes are reread as
                // plain XML.
                if (reader == null) {
                    try {
                        bis.reset();
                        reader = new StaxDocumentReader(bis);
                    } catch (Exception ex) { }
                }

                if (reader == null) {
                    return null;
                }

                String type = reader.getDocumentType();

                documentRoot = null;
                // Type names are matched ignoring case; any other type throws, which the outer
                // catch logs, leaving the result null.
                if ( type.equalsIgnoreCase("chapter") ) documentRoot = new VisualCanvasGroup(reader,preResources,null,false,taskDescription,null);
                else if ( type.equalsIgnoreCase("pixie3") ) documentRoot = new Pixie3Document(reader,preResources,null,false,taskDescription,null);
                else if ( type.equalsIgnoreCase("canvas") ) documentRoot = new VisualCanvas(reader,null,preResources,false,taskDescription,null);
                else if ( VisualMember.supportsXMLType( type ) ) {
                    documentRoot = VisualMember.createVisualMember(reader,preResources,taskDescription);
                } else {
                    throw new RuntimeException("Unsupported object of type: \"" + type + "\"" );
                }

                // Only the first canvas of a chapter is rendered.
                if ( documentRoot instanceof VisualCanvasGroup ) {
                    documentRoot = ((VisualCanvasGroup)documentRoot).getCanvas(0);
                }

                // With the plain-XML fallback preReader stays null and no resources are kept.
                resourceMap = preReader != null ? preReader.resourceMap : null;
            } else {
                XMLTag preTags = null;

                bis.mark(1024);

                Hashtable preResources = null;

                XMLZipReader preReader = null;

                try {
                    preReader = new XMLZipReader(
                        zipIn, -1L, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null
                    );
                    preReader.read();
                    preTags = preReader.getMainTag();
                    preResources = preReader.resourceMap;
                } catch (Exception ex) { }

                // Mirrors the event path: without a main tag, the stream is rewound and parsed as
                // plain XML.
                if ( preTags == null ) {
                    try {
                        bis.reset();
                        preTags = new XMLParser(bis).getTags();
                    } catch (Exception ex) { }
                }

                if ( preTags == null ) {
                    return null;
                }

                // This path requires a "document" child; without it the lookup fails, and the
                // outer catch logs and returns null.
                XMLTag document = preTags.getTag("document");
                XMLTag typeTag  = document.getTag("type");

                String type = typeTag.getValue();
                documentRoot = null;
                if ( type.equalsIgnoreCase("chapter") ) documentRoot = new VisualCanvasGroup(document,preResources,null,false,taskDescription,null);
                else if ( type.equalsIgnoreCase("pixie3") ) documentRoot = new Pixie3Document(document,preResources,null,false,taskDescription,null);
                else if ( type.equalsIgnoreCase("canvas") ) documentRoot = new VisualCanvas(document,preResources,false,taskDescription,null);
                else if ( VisualMember.supportsXMLType( type ) ) {
                    documentRoot = VisualMember.createVisualMember(document, preResources, taskDescription);
                } else {
                    throw new RuntimeException("Unsupported object of type: \"" + type + "\"" );
                }

                if ( documentRoot instanceof VisualCanvasGroup ) {
                    documentRoot = ((VisualCanvasGroup)documentRoot).getCanvas(0);
                }

                resourceMap = preReader != null ? preReader.resourceMap : null;
            }

            if ( documentRoot instanceof Paintable ) {
                Paintable p = (Paintable)documentRoot;
                // The bitmap matches the document's own width and height, so a 640x480 canvas
                // gives a 640x480 image with no scaling.
                bi = ImageUtilities.checkoutImage(p.getWidth(),p.getHeight(),BufferedImage.TYPE_INT_ARGB,true);

                Graphics2D g2 = bi.createGraphics();
                g2.setRenderingHints(VisualComponent.qualityHints);
                p.paint(g2,true);
                g2.dispose();

                // Only VisualComponent roots are cached after painting; other Paintable roots are
                // left as they are.
                if (documentRoot instanceof VisualComponent) {
                    ((VisualComponent)documentRoot).cache();
                }
            } else {
                throw new RuntimeException("The document was not a paintable document type: " + documentRoot.getClass().getName() );
            }

            // Runs after painting, so resources used during the paint are gone once the image is
            // returned. Keys starting with "audio" (case-sensitive) are kept, File values are
            // deleted directly and URL values through their file, and the map is then emptied.
            if (resourceMap != null) {
                Enumeration e = resourceMap.keys();
                while ( e.hasMoreElements() ) {
                    Object key = e.nextElement();
                    Object url = resourceMap.get( key );

                    if (key.toString().startsWith("audio")) {
                        continue;
                    } else if (url instanceof File) {
                        ((File)url).delete();
                    } else if (url instanceof URL) {
                        java.io.File file = MiscFile.getFile( (URL)url );
                        file.delete();
                    }
                }

                resourceMap.clear();
            }
        } catch (Exception ex) {
            // Because bi is assigned before cleanup, an exception during cleanup still returns the
            // painted image.
            ErrorManager.println( ex );
        }

        return bi;
    }

    @Deprecated
    public DocumentNode getLastDocumentRoot() {
        return documentRoot;
    }

    public String[] getReadableFileTypes() {
        return Tech4Learning.GRAPHIC_SUFFIXES;
    }
    public String[] getWriteableFileTypes() {
        return new String[] {};
    }
}
