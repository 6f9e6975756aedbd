/*
 * Builds one document node from a file or URL by first reading the source into a DocumentResource
 * and then asking VisualMember to create a member from it. A roaming preference, read on every
 * create call, chooses between a StAX-based resource and an older resource that builds an XMLTag
 * tree. Both expose a type string and a resourceMap, and isValid tells whether a document was
 * actually found. The factory's constructor settings are passed to each read, and a Predicate on
 * the type string decides which documents may become nodes.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;

/**
 * 
 * DocumentNodeFactory is used to instantiate a single document node of any supported type (e.g. any XML
 * document)
 * 
 */
public class DocumentNodeFactory {
    /**
     * Subclasses fill type and resourceMap only when reading succeeds, so type must not be trusted
     * unless isValid returns true.
     */
    public static abstract class DocumentResource {

        /**
         * Roaming preference key; when it is absent or false, OldDocumentResource is used.
         */
        private static final String SAX_PARSING_PREF = "sax.parsing";


        public String type;

        public Hashtable resourceMap;


        public abstract boolean isValid();


        /**
         * The preference is looked up on each call, so a change takes effect for the next document
         * read.
         */
        public static DocumentResource create(File file, TaskDescription taskDescription,
                String[] ignorableFiles, boolean resolveFiles, Cancellable cancellable)
                throws IOException, XMLStreamException {
            if (PreferenceManager.roaming.getBoolean(SAX_PARSING_PREF, false))
                return new StaxDocumentResource(file, taskDescription, ignorableFiles, resolveFiles,
                        cancellable);
            return new OldDocumentResource(file, taskDescription, ignorableFiles, resolveFiles,
                    cancellable);
        }


        /**
         * The URL variant takes no resolveFiles flag, so neither resource constructor for URLs
         * receives one.
         */
        public static DocumentResource create(URL url, TaskDescription taskDescription,
                String[] ignorableFiles, Cancellable cancellable) throws Exception {
            if (PreferenceManager.roaming.getBoolean(SAX_PARSING_PREF, false))
                return new StaxDocumentResource(url, taskDescription, ignorableFiles, cancellable);
            return new OldDocumentResource(url, taskDescription, ignorableFiles, cancellable);
        }

    }


    /**
     * Holds a StAX document reader; docReader being non-null is the sole test of validity.
     */
    public static class StaxDocumentResource extends DocumentResource {

        /**
         * Stays null when a plain ".xml" file was read directly.
         */
        private XMLZipSaxReader reader;

        public StaxDocumentReader docReader;


        public StaxDocumentResource(File file, TaskDescription taskDescription,
                String[] ignorableFiles, boolean resolveFiles, Cancellable cancellable)
                throws IOException, XMLStreamException {
            // A plain ".xml" file is streamed directly and never goes through initZip, so
            // resourceMap stays null for it even though isValid is true.
            if (MiscIO.getSuffix(file).equals("xml")) {
                docReader = new StaxDocumentReader(file);
                type = docReader.getDocumentType();
            } else {
                // Any other suffix is treated as a zip-style package and read in full by initZip.
                reader = new XMLZipSaxReader(file, taskDescription, ignorableFiles, resolveFiles,
                        cancellable);
                initZip();
            }

        }


        public StaxDocumentResource(URL url, TaskDescription taskDescription,
                String[] ignorableFiles, Cancellable cancellable) throws Exception {
            reader = new XMLZipSaxReader(url, -1l, taskDescription, ignorableFiles, cancellable);
            initZip();
        }


        /**
         * read() runs before the document reader is fetched; if the package yields no document
         * reader, type and resourceMap stay null and isValid returns false.
         */
        private void initZip() throws IOException {
            reader.read();

            docReader = reader.getDocumentReader();

            if (docReader == null)
                return;

            type = docReader.getDocumentType();
            resourceMap = reader.resourceMap;
        }


        public boolean isValid() {
            return docReader != null;
        }
    }


    /**
     * Reads the source into an XMLTag tree; validity depends on finding a typed "document" tag.
     */
    public static class OldDocumentResource extends DocumentResource {

        private final XMLZipReader reader;

        public XMLTag document;


        public OldDocumentResource(File file, TaskDescription taskDescription,
                String[] ignorableFiles, boolean resolveFiles, Cancellable cancellable)
                throws IOException {
            reader = new XMLZipReader(file, null, ALL_PREVIEW_PNGS, true, null);
            init();
        }


        public OldDocumentResource(URL url, TaskDescription taskDescription,
                String[] ignorableFiles, Cancellable cancellable) throws Exception {
            reader = new XMLZipReader(url, -1l, null, ALL_PREVIEW_PNGS, null);
            init();
        }


        /**
         * The type string is the value of the "type" child of the main tag's "document" child;
         * resourceMap is copied only once both tags are found.
         */
        private void init() throws IOException {
            reader.read();
            XMLTag tag = reader.getMainTag();
            if (tag == null)
                return;

            // A main tag without a "document" child or "type" child leaves an invalid resource.
            XMLTag doc = tag.getTag("document");
            if (doc == null || doc.getTag("type") == null)
                return;
            document = doc;
            type = doc.getTag("type").getValue();
            resourceMap = reader.resourceMap;
        }


        public boolean isValid() {
            return document != null;
        }
    }


    /**
     * Names of the preview images; ALL_PREVIEW_PNGS is the default ignorable list used by the
     * no-argument constructor.
     */
    public static final String PREVIEW_PNG = "preview.png";

    public static final String LARGE_PREVIEW_PNG = "large_preview.png";

    public static final String[] ALL_PREVIEW_PNGS = { LARGE_PREVIEW_PNG, PREVIEW_PNG };

    /**
     * These settings are captured once and handed to every DocumentResource the factory creates.
     */
    TaskDescription taskDescription;

    boolean resolveFiles;

    String[] ignorableFiles;

    boolean makeIndeterminate;

    Cancellable cancellable;


    /**
     * Defaults: no task description, resolve files, ignore both preview images, makeIndeterminate
     * on, no cancellation.
     */
    public DocumentNodeFactory() {
        this(null, true, ALL_PREVIEW_PNGS, true, null);
    }


    public DocumentNodeFactory(TaskDescription taskDescription, boolean resolveFiles,
            String[] ignorableFiles, boolean makeIndeterminate, Cancellable cancellable) {
        this.taskDescription = taskDescription;
        this.resolveFiles = resolveFiles;
        this.ignorableFiles = ignorableFiles;
        this.makeIndeterminate = makeIndeterminate;
        this.cancellable = cancellable;
    }


    /**
     * ANY_TYPE accepts every type, so only VisualMember support can still make this return null.
     */
    public DocumentNode getDocumentNode(URL url) throws Exception {
        return getDocumentNode(url, ANY_TYPE);
    }


    public DocumentNode getDocumentNode(File file) throws IOException, XMLStreamException {
        return getDocumentNode(file, ANY_TYPE);
    }


    public DocumentNode getDocumentNode(URL url, Predicate typePredicate) throws Exception {
        DocumentResource info = DocumentResource.create(url, taskDescription, ignorableFiles,
                cancellable);
        return getDocumentNode(info, typePredicate);
    }


    public DocumentNode getDocumentNode(File file, Predicate typePredicate) throws IOException,
            XMLStreamException {
        DocumentResource info = DocumentResource.create(file, taskDescription, ignorableFiles,
                resolveFiles, cancellable);
        return getDocumentNode(info, typePredicate);
    }


    /**
     * Returns null in three cases: the resource is invalid, the predicate rejects its type, or
     * VisualMember does not support that type. So even with CANVAS_TYPE a "canvas" document yields
     * a node only if VisualMember.supportsXMLType("canvas") is true.
     */
    public DocumentNode getDocumentNode(DocumentResource info, Predicate typePredicate) {
        if (info.isValid() && typePredicate.evaluate(info.type)) {
            if (VisualMember.supportsXMLType(info.type))
                return VisualMember.createVisualMember(info, null);
            return null;
        } else
            return null;

    }


    /**
     * Rejects anything that is not a String, including null, before asking VisualMember.
     */
    public static final Predicate MEMBER_TYPE = new Predicate() {
        public boolean evaluate(Object arg) {
            return (arg instanceof String && VisualMember.supportsXMLType((String) arg)) ? true
                    : false;
        }
    };

    public static final Predicate CANVAS_TYPE = new Predicate() {
        public boolean evaluate(Object arg) {
            // Calling equals on the literal makes a null argument return false.
            return "canvas".equals(arg);
        }
    };

    public static final Predicate ANY_TYPE = PredicateUtils.truePredicate();

    /**
     * True when either the canvas test or the member test is true.
     */
    public static final Predicate CANVAS_OR_MEMBER_TYPE = PredicateUtils.anyPredicate(Arrays.asList(new Predicate[] {
            CANVAS_TYPE, MEMBER_TYPE }));


    /**
     * Filters with MEMBER_TYPE, so a file of an unsupported or canvas type gives null rather than
     * a node.
     */
    public VisualMember getVisualMember(File f) throws IOException, XMLStreamException {
        return (VisualMember) getDocumentNode(f, MEMBER_TYPE);
    }


    public VisualMember getVisualMember(URL url) throws Exception {
        return (VisualMember) getDocumentNode(url, MEMBER_TYPE);
    }
}
