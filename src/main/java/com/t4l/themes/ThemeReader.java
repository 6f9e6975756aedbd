package com.t4l.themes;

import com.t4l.NonReportableException;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ThemeReader contains methods used to apply the features of a template to a
 * document in order to create a page or a group of pages in different layout.
 * <p>
 * A template contains named pages, like a title page, a table of contents and
 * portrait, landscape and text layouts for individual pages. This class applies
 * those pages to given content to create a larger document.
 */
public class ThemeReader {

    /**
     * A key naming the theme.
     */
    public static final String THEME_KEY = "theme";

    /**
     * The localized name given to the title page.
     */
    String HOME_PAGE = Strings.Get("themeHomePage");

    /**
     * The localized name given to the table of contents page.
     */
    String TABLE_OF_CONTENTS = Strings.Get("themeTableOfContents");

    /**
     * The name of the title page in a template.
     */
    public static String TITLE_KEY = "title";

    /**
     * The name of the table of contents page in a template.
     */
    public static String CONTENTS_KEY = "contents";

    /**
     * The name of a normal page in a template.
     */
    public static String PAGE_KEY = "page";

    /**
     * The name of a portrait page in a template.
     */
    public static String PORTRAIT_KEY = "portrait";

    /**
     * The name of a text page in a template.
     */
    public static String TEXT_KEY = "text";

    /**
     * The name of a landscape page in a template.
     */
    public static String LANDSCAPE_KEY = "landscape";

    /**
     * The name of the member of a template page that gets replaced by the
     * content.
     */
    public static String IMAGE_KEY = "image";

    /**
     * The URL this ThemeReader will be using to extract features from a
     * template.
     */
    URL theme;

    /**
     * The original template URL this ThemeReader was loaded with
     * 
     */
    URL originalTheme;

    /**
     * If this ThemeReader applies, or is supposed to apply to one file, source
     * will be that file.
     */
    File source;

    /**
     * If this ThemeReader applies, or is supposed to apply to several file,
     * sourceList will be an array containing all files.
     */
    File[] sourceList;

    /**
     * Controls whether a title page will be included in the generated document
     */
    boolean includeTitlePage = true;

    /**
     * Controls whether a table of contents will be included in the generated
     * document
     */
    boolean includeTOC = false;

    /**
     * mastergroup contains all the pages found in the selected template
     * 
     */
    VisualCanvasGroup mastergroup = null;

    /**
     * Constructs a ThemeReader instance without theme or source.
     */
    public ThemeReader() {
    }

    /**
     * Constructs a ThemeReader instance using a template URL and file source.
     * <p>
     * 
     * @param theme the URL of the template file
     * @param source the File source which is to be used
     */
    public ThemeReader(URL theme, File source) {
        this.source = source;
        this.theme = theme;
        originalTheme = theme;
        // A plain file leaves sourceList null. Only a directory fills it, and the listing is then
        // sorted by natural order.
        if (source != null) {
            if (source.isDirectory()) {
                sourceList = source.listFiles();
            }
        }
        sortSourcelist();
    }

    /**
     * Constructs a ThemeReader instance using a template URL and a list of
     * files which are to be used.
     * 
     * @param theme the URL of the template file
     * @param sourceList an array containing the list of files which are to be
     *        used
     */
    public ThemeReader(URL theme, File[] sourceList) {
        this.theme = theme;
        originalTheme = theme;
        this.sourceList = sourceList;
        sortSourcelist();
    }

    /**
     * Sort the files in sourceList by natural order and update the sourceList
     * array.
     */
    private void sortSourcelist() {
        // listFiles can return null, for instance on an unreadable directory. A null list stays
        // null.
        if (sourceList == null) {
            return;
        }
        NaturalFileComparator c = new NaturalFileComparator();
        // The files are copied into a Vector so they can be sorted with the natural comparator.
        // For example, img2 sorts before img10.
        Vector v = new Vector(sourceList.length);
        for (int i = 0; i < sourceList.length; i++) {
            v.add(sourceList[i]);
        }
        Collections.sort(v, c);
        sourceList = (File[]) v.toArray(new File[v.size()]);
    }

    /**
     * Applies the template and generates the groups to be used. Processes the
     * existing master group so that it contains pages for each given file.
     * <p>
     * 
     * @param taskDescription an optional instance of {@link TaskDescription}
     *
     * @return a VisualCanvasGroup containing a title page derived from the
     * template, and pages created from the given files, to the extent they are
     * supported.
     * @throws Exception
     */

    public VisualCanvasGroup getGroup(TaskDescription taskDescription) throws Exception {
        if (taskDescription != null) {
            taskDescription.setIndeterminate(true);
        }
        loadTheme(taskDescription);
        VisualCanvasGroup group = new VisualCanvasGroup(true);
        // 76 x 57 keeps a 4:3 ratio, since 76 * 3 = 228 = 57 * 4. preloadShadows uses the same
        // size.
        Dimension thumbnailSize = new Dimension(76, 57);
        VisualCanvas c = null;
        // add the title from the template, if we're supposed to
        if (includeTitlePage) {
            // getCanvas returns a clone, so renaming it to the localized title does not rename the
            // template page.
            c = getCanvas(TITLE_KEY);
            if (c != null) {
                c.setName(HOME_PAGE);
                if (thumbnailSize != null) {
                    ImageUtilities.checkinImage(c.getThumbnail(null, thumbnailSize, false));
                }
                c.cache();
                group.insert(c);
            }
        }

        // add the TOC from the template, if we're supposed to
        if (includeTOC) {
            c = getCanvas(CONTENTS_KEY);
            if (c != null) {
                c.setName(TABLE_OF_CONTENTS);
                if (thumbnailSize != null) {
                    ImageUtilities.checkinImage(c.getThumbnail(null, thumbnailSize, false));
                }
                c.cache();
                group.insert(c);
            }
        }

        // without any source, add an empty page from the template if nothing
        // was added so far
        if (source == null && sourceList == null) {
            // An empty page is added only when neither a title nor a contents page was added, so
            // an output group is never empty when the template has usable pages.
            if (group.getCanvasCount() <= 0) {
                c = getPageCanvas((VisualMember) null, null, "");
                if (c != null) {
                    if (thumbnailSize != null)
                        ImageUtilities.checkinImage(c.getThumbnail(null, thumbnailSize, false));
                    c.cache();
                    group.insert(c);
                }
            }
        } else {
            if (taskDescription != null) {
                // A single file counts as one step of progress. A directory counts one step per
                // listed file.
                int size = 1;
                if (sourceList != null) {
                    size = sourceList.length;
                }
                taskDescription.setIndeterminate(false);
                taskDescription.setMaximum(size);
                taskDescription.setProgress(0);
            }

            // A source that is a file means one page. Otherwise the sorted directory listing is
            // used, which is set whenever source is a directory.
            if (source != null && source.isFile()) // only include the selected
                                                   // file
            {
                if (taskDescription != null) {
                    taskDescription.setProgress(1);
                }
                c = getPageCanvas(source, null);
                if (c != null) {
                    if (thumbnailSize != null)
                        ImageUtilities.checkinImage(c.getThumbnail(null, thumbnailSize, false));
                    c.cache();
                    group.insert(c);
                }
            } else // include all the files in the directory
            {
                Vector list = new Vector();
                for (int i = 0; sourceList != null && i < sourceList.length; i++) {
                    if (taskDescription != null) {
                        taskDescription.setNote(Strings.Get("themeLoadingFileMessage") + " " + sourceList[i].getName());
                        // Progress shows the number of files finished before this one.
                        // checkCancellation can end the whole run here with an exception.
                        taskDescription.setProgress(i);
                        taskDescription.checkCancellation();
                    }
                    // Unsupported, hidden, unreadable or filtered files give null and are skipped
                    // without leaving a gap.
                    c = getPageCanvas(sourceList[i], null);
                    if (c != null) {
                        if (thumbnailSize != null)
                            ImageUtilities.checkinImage(c.getThumbnail(null, thumbnailSize, false));
                        c.cache();
                        list.add(c);
                    }
                }
                // Pages are collected first and added to the group in a single call after the
                // loop.
                group.addAll(-1, list);
            }
        }

        return group;
    }

    /**
     * Using the specified page layout, creates a canvas containing the object
     * represented by the given file, and any accompanying text configured by
     * the template.
     * <p>
     * 
     * @param newfile the file to be embedded in the generated page
     * @param pagetoUse the name of the page in the template to use as layout
     * @return a VisualCanvas containing the file to be embedded, and accompany
     * text as configured in the specified layout
     */
    public VisualCanvas getPageCanvas(File newfile, String pagetoUse) {
        // ignore these files.
        if (Tech4Learning.getFRVBDFileFilter().accept(newfile.getParentFile(), newfile.getName())) {
            return null;
        }
        // Directories inside a chosen directory are skipped, not walked.
        if (!newfile.canRead() || newfile.isHidden() || newfile.isDirectory()) {
            return null;
        }

        // use a VisualPackageImageToolkit to get an image from the file
        VisualMember[] t = null;
        try {
            t = createVisualMember(newfile);
        }

        catch (Exception e) {
        }
        // Exceptions while reading are swallowed. Any file that yields no member is reported on
        // the console and skipped.
        if (t == null || t.length == 0) {
            System.out.println("Unable to create any visualmember from " + newfile);
            return null;
        }

        VisualCanvas newCanvas = getPageCanvas(t, pagetoUse, newfile.getName());

        // take over the audio of the last document read by the toolkit
        Object o = vpit.getLastDocumentRoot();
        if (o instanceof VisualComponent) {
            Object ae = ((VisualComponent) o).getValue(AudioUtilities.KEY_AUDIO);
            if (ae != null) {
                AudioEntry entry = (AudioEntry) ae;
                newCanvas.setValue(AudioUtilities.KEY_AUDIO, entry, true);
            }
        }

        // translate strings as necessary
        localizeTextComponents(newCanvas);
        return newCanvas;
    }

    /**
     * Returns a VisualCanvas member based on the given image embedded in the
     * layout specified.
     * <p>
     * 
     * @param t the VisualMember to be used as image
     * @param pagetoUse the name of the page that will be the layout used
     * @param defaultName a String containing the default name to be assigned to
     *        the page
     * @return a VisualCanvas containing a page which included the specified
     *         image and uses the given page layout
     * @see #getPageCanvas(File,String)
     */
    public VisualCanvas getPageCanvas(VisualMember t, String pagetoUse, String defaultName) {
        return getPageCanvas(new VisualMember[] { t }, pagetoUse, defaultName);
    }

    /**
     * Returns a VisualCanvas member based on the given image embedded in the
     * layout specified.
     * <p>
     * 
     * @param t an array of VisualMember objects to be used as image in the VisualCanvas object
     * @param pagetoUse the name of the page that will be the layout used
     * @param defaultName a String containing the default name to be assigned to
     *        the page
     * @return a VisualCanvas containing a page which included the specified
     *         image and uses the given page layout
     * @see #getPageCanvas(VisualMember,String,String)
     */
    public VisualCanvas getPageCanvas(VisualMember[] t, String pagetoUse, String defaultName) {
        try {
            // Ensures the template is loaded. A failure is only printed here and surfaces as an
            // exception from getCanvas.
            loadTheme(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        VisualCanvas canvas = null;

        // get the canvas named by the variable that was found
        if (pagetoUse == null) {
            // A null content member returns the text page unchanged, with no content inserted.
            // getGroup relies on this for its single empty page.
            if (t[0] == null) {
                return getCanvas(TEXT_KEY);
            }
            if (t[0] instanceof VisualTextBox || t[0] instanceof VisualScrollPane) {
                canvas = getCanvas(TEXT_KEY);
                if (canvas == null) {
                    canvas = getCanvas(LANDSCAPE_KEY);
                }

                String fname = MiscIO.getFileNameWithoutSuffix(defaultName);
                canvas.setName(fname);

                // Text content keeps the full file name, suffix included, while the page gets the
                // name without the suffix. For example, notes.txt gives a page named notes.
                for (int i = 0; i < t.length; i++) {
                    VisualMember vm = t[i];
                    vm.setName(defaultName);
                }

                if (t[0] instanceof VisualTextBox) {
                    ((VisualTextBox) t[0]).makeWebSafe();
                    if (((VisualTextBox) t[0]).hasFancyFills()) {
                    }
                }

                // scroll pane...
                for (int a = 0; a < canvas.getChildCount(); a++) {
                    VisualMember m = (VisualMember) canvas.getChildAt(a);
                    if (m instanceof VisualScrollPane)
                    {
                        if (((VisualScrollPane) m).getChildAt(0) instanceof VisualTextBox) {
                            ((VisualMember) ((VisualScrollPane) m).getChildAt(0)).assign((t[0]));
                            break;
                        }
                    }

                }

                return canvas;
            }
            // otherwise base decision on the width relative to the height of
            // the component, as supplied by the user or the file's actual
            // dimensions
            if (t[0].getWidth() >= t[0].getHeight()) {
                canvas = getCanvas(LANDSCAPE_KEY);
            } else {
                canvas = getCanvas(PORTRAIT_KEY);
            }

            // fallback to the canvas that should always be there by definition
            if (canvas == null) {
                // The template may lack the orientation page. In that case the normal page is
                // requested by name below.
                pagetoUse = PAGE_KEY;
            }
        }

        if (canvas == null) {
            canvas = getCanvas(pagetoUse);
        }

        VisualMember member = getMember(canvas, IMAGE_KEY);
        // without an image member, fail on the default page or retry with it
        if (member == null && t.length > 0) {
            // Reference comparison with the constant. It holds when pagetoUse was set from
            // PAGE_KEY here or by the retry below, so the default page lacking an image member is
            // fatal.
            if (pagetoUse == PAGE_KEY) {
                throw new NonReportableException(Strings.Get("themeLoaderError"));
            }
            System.out.println("Unable to find a member named " + IMAGE_KEY + ", using default theme page");
            if (getCanvas(PAGE_KEY) != null) {
                // Retry once with the normal page. Failing that, retry with the landscape page.
                // The LANDSCAPE_KEY check stops the retry from calling itself again with the same
                // page.
                return getPageCanvas(t, PAGE_KEY, defaultName);
            }
            if (!LANDSCAPE_KEY.equals(pagetoUse)) {
                return getPageCanvas(t, LANDSCAPE_KEY, defaultName);
            }
        }

        // give the applicable names to the components
        for (int i = 0; i < t.length; i++) {
            VisualMember m = t[i];
            String fname = MiscIO.getFileNameWithoutSuffix(defaultName);
            canvas.setName(fname);
            m.setName(fname);
        }

        // put the image in the canvas
        replaceVisualMember(canvas, t, member);
        localizeTextComponents(canvas);

        return canvas;
    }

    /**
     * Caches the master group
     */
    public void cache() {
        // Valid only after the template has been loaded.
        mastergroup.cache();
    }

    /**
     * Localizes all VisualTextBox objects whose text is a key of the string
     * resources
     * 
     * @param c a VisualComponent which is to be localized
     */
    public static void localizeTextComponents(VisualComponent c) {
        if (c instanceof VisualTextBox) {
            try {
                VisualTextBox t = (VisualTextBox) c;
                String text = t.getText();
                // The lookup key is the text with spaces removed and lowercased. For example,
                // "Table Of Contents" becomes "tableofcontents". A missing or empty translation
                // leaves the text as it was, and any exception is ignored.
                text = MiscIO.replaceText(text, " ", "", true);
                text = text.toLowerCase();
                String loc = Strings.Get(text);
                if (loc != null && loc.length() > 0) {
                    t.setText(loc);
                }
            } catch (Exception e) {
            }
        }
        // Recurses through all children so that text boxes nested in groups or scroll panes are
        // localized too.
        int count = c.getChildCount();
        for (int i = 0; i < count; i++) {
            DocumentNode node = c.getChildAt(i);
            if (node instanceof VisualComponent) {
                localizeTextComponents((VisualComponent) node);
            }
        }
    }

    /**
     * Replaces a VisualMember object in a VisualCanvas for the objects in a
     * given array
     * <p>
     * 
     * @param canvas the VisualCanvas which contains the VisualMember object to be
     *        replaced
     * @param src an array with all the VisualMember objects which will be inserted
     *        in the VisualCanvas
     * @param dst the VisualMember to be replaced
     */
    public static void replaceVisualMember(VisualCanvas canvas, VisualMember[] src, VisualMember dst) {
        // A missing placeholder leaves the canvas unchanged.
        if (dst == null) {
            return;
        }
        dst.getBounds();
        // Members are inserted at the placeholder's index plus i, so they keep their array order
        // in the placeholder's spot. The placeholder is removed only after all inserts, so its
        // index stays the base for each insert.
        int index = canvas.getIndex(dst);
        for (int i = 0; i < src.length; i++) {
            VisualMember m = src[i];

            // Each inserted member receives the relevant attributes of the placeholder before it
            // takes the placeholder's place.
            VisualMember.assignInterestingAttributes(dst, m, true);
            canvas.insert(m, index + i, false);
        }

        canvas.remove(dst);
    }

    /**
     * Reads the template and creates a VisualCanvasGroup containing all the
     * pages as indicated by the template.
     * <p>
     * 
     * @throws Exception if an error happens when creating the
     *         VisualCanvasGroup.
     */
    public void loadTheme(TaskDescription taskDescription) throws Exception {
        // The roaming preference "sax.parsing" chooses between the streaming reader and the
        // XMLZipReader tree reader. Both build the same kind of master group.
        if (PreferenceManager.roaming.getBoolean("sax.parsing", false)){
            loadThemeUsingSaxParser(taskDescription);
        } else {
            loadThemeUsingOldParser(taskDescription);
        }
    }
    
    /**
     * Reads the template and creates a VisualCanvasGroup containing all the
     * pages as indicated by the template.
     * <p>
     * 
     * @throws Exception if an error happens when creating the
     *         VisualCanvasGroup.
     */
    public void loadThemeUsingOldParser(TaskDescription taskDescription) throws Exception {
        // A non-null master group means the template is already loaded. Many methods call
        // loadTheme before each use, so repeated calls must return here cheaply.
        if (mastergroup != null) {
            return;
        }
        long checksum;
        long st = System.currentTimeMillis();
        if (theme != null) {
            File localTheme = MiscIO.downloadURLToTempFile(theme, taskDescription);
            // From here on theme is the local temp copy, not the URL given by the caller. getTheme
            // returns this copy and getThemeSource the original.
            theme = localTheme.toURI().toURL();
        }

        XMLTag tag = null;
        Hashtable resources = null;

        XMLZipReader reader = new XMLZipReader(theme, -1L, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
        checksum = reader.read();
        tag = reader.getMainTag();
        resources = reader.resourceMap;
        st = System.currentTimeMillis();
        XMLTag document = tag.getTag("document");
        XMLTag type = document.getTag("type");
        // Cleared before parsing so each branch below sets it exactly once. Unsupported types
        // throw instead.
        mastergroup = null;
        if (type.getValue().equalsIgnoreCase("chapter")) {
            mastergroup = new VisualCanvasGroup(document, resources, null, false, null, null);
            if (Debugger.isDebugging()) {
                System.out.println("themeReader vcg: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else if (type.getValue().equalsIgnoreCase("pixie3")) {
            mastergroup = new Pixie3Document(document, resources, null, false, null, null);
            if (Debugger.isDebugging()) {
                System.out.println("themeReader p3: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else if (type.getValue().equalsIgnoreCase("canvas")) {
            mastergroup = new VisualCanvasGroup(false);
            mastergroup.add(new VisualCanvas(document, resources, false, null, null));
            if (Debugger.isDebugging()) {
                System.out.println("themeReader vc: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else {
            if (VisualMember.supportsXMLType(type.getValue())) {
                VisualMember m = VisualMember.createVisualMember(document, resources, null);
                // A lone member becomes a one-page group. Its canvas has a fully transparent
                // background and the member's own size.
                VisualCanvas c = new VisualCanvas(new Color(255, 255, 255, 0), m.getWidth(), m.getHeight());
                c.add(m);
                mastergroup = new VisualCanvasGroup(false);
                mastergroup.add(c);
                if (Debugger.isDebugging()) {
                    System.out.println("themeReader other: " + (System.currentTimeMillis() - st));
                }
                st = System.currentTimeMillis();
            } else {
                throw new RuntimeException(Strings.Get("themeErrorUnsupportedObjectTypeMessage", type.getValue()));
            }
        }
        // The checksum returned by the reader is kept on the group as a transient value.
        mastergroup.setTransientValue("checksum", new Long(checksum));
        // Must run before the validity check. A template that has only a "page" canvas gets it
        // renamed to landscape, and so passes the check below.
        updateTheme(mastergroup);
        if (Debugger.isDebugging()) {
            System.out.println("themeReader update: " + (System.currentTimeMillis() - st));
        }
        st = System.currentTimeMillis();

        if (mastergroup != null) {
            boolean[] hits = checkThemeValidity(mastergroup);
            // Only hits[1] (a landscape page) and hits[2] (an image member on that page) are
            // required. Title, portrait and text pages are optional.
            boolean isValid = hits[1] && hits[2];
            if (!isValid) {
                if (!hits[1] && !hits[2]) {
                    System.err.println("The \"landscape\" page and the \"image\" page weren't found.");
                } else if (!hits[1]) {
                    System.err.println("The \"landscape\" page wasn't found.");
                } else if (!hits[2]) {
                    System.err.println("The \"image\" in \"landscape\" page wasn't found.");
                }
                // The user sees the error dialog first. The exception is then a
                // UserCancelledException, so callers treat it as an abort rather than a new error
                // to report.
                MessageDialog.showErrorDialog((Frame) null,Strings.Get("themeLoaderError"));
                throw new UserCancelledException(Strings.Get("themeLoaderError"));
            }
        }
        if (Debugger.isDebugging()) {
            System.out.println("themeReader validity: " + (System.currentTimeMillis() - st));
        }
        st = System.currentTimeMillis();

        // Renders and checks in a thumbnail of every template page while the template is loaded.
        preloadShadows();

        if (Debugger.isDebugging()) {
            System.out.println("themeReader shadows: " + (System.currentTimeMillis() - st));
        }
        st = System.currentTimeMillis();
        if (mastergroup != null) {
            mastergroup.cache();
            if (Debugger.isDebugging()) {
                System.out.println("themeReader rest: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else {
            throw new IllegalArgumentException(Strings.Get("themeLoaderError"));
        }
    }
    
    /**
     * Reads the template and creates a VisualCanvasGroup containing all the
     * pages as indicated by the template.
     * <p>
     * 
     * @throws Exception if an error happens when creating the
     *         VisualCanvasGroup.
     */
    private void loadThemeUsingSaxParser(TaskDescription taskDescription) throws Exception {
        if (mastergroup != null) {
            return;
        }
        long checksum;
        long st = System.currentTimeMillis();
        if (theme != null) {
            File localTheme = MiscIO.downloadURLToTempFile(theme, taskDescription);
            theme = localTheme.toURI().toURL();
        }

        Hashtable resources = null;
        XMLZipSaxReader reader = new XMLZipSaxReader(theme, -1L, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
        checksum = reader.read();
        resources = reader.resourceMap;
        st = System.currentTimeMillis();
        StaxDocumentReader docReader = reader.getDocumentReader();
        String type = docReader.getDocumentType();
        mastergroup = null;
        if (type.equalsIgnoreCase("chapter")) {
            mastergroup = new VisualCanvasGroup(docReader, resources, null, false, null, null);
            if (Debugger.isDebugging()) {
                System.out.println("themeReader vcg: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else if (type.equalsIgnoreCase("pixie3")) {
            mastergroup = new Pixie3Document(docReader, resources, null, false, null, null);
            if (Debugger.isDebugging()) {
                System.out.println("themeReader vcg: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else if (type.equalsIgnoreCase("canvas")) {
            mastergroup = new VisualCanvasGroup(false);
            mastergroup.add(new VisualCanvas(docReader, null, resources, false, null, null));
            if (Debugger.isDebugging()) {
                System.out.println("themeReader vc: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else {
            if (VisualMember.supportsXMLType(type)) {
                VisualMember m = VisualMember.createVisualMember(docReader, resources, null);
                VisualCanvas c = new VisualCanvas(new Color(255, 255, 255, 0), m.getWidth(), m.getHeight());
                c.add(m);
                mastergroup = new VisualCanvasGroup(false);
                mastergroup.add(c);
                if (Debugger.isDebugging()) {
                    System.out.println("themeReader other: " + (System.currentTimeMillis() - st));
                }
                st = System.currentTimeMillis();
            } else {
                throw new RuntimeException(Strings.Get("themeErrorUnsupportedObjectTypeMessage", type));
            }
        }
        mastergroup.setTransientValue("checksum", new Long(checksum));
        // Same order as in the other parser: rename page to landscape before validating.
        updateTheme(mastergroup);
        if (Debugger.isDebugging()) {
            System.out.println("themeReader update: " + (System.currentTimeMillis() - st));
        }
        st = System.currentTimeMillis();

        if (mastergroup != null) {
            boolean[] hits = checkThemeValidity(mastergroup);
            // Same rule as in the other parser: a landscape page with an image member is required.
            boolean isValid = hits[1] && hits[2];
            if (!isValid) {
                if (!hits[1] && !hits[2]) {
                    System.err.println("The \"landscape\" page and the \"image\" page weren't found.");
                } else if (!hits[1]) {
                    System.err.println("The \"landscape\" page wasn't found.");
                } else if (!hits[2]) {
                    System.err.println("The \"image\" in \"landscape\" page wasn't found.");
                }
                MessageDialog.showErrorDialog((Frame) null,Strings.Get("themeLoaderError"));
                throw new UserCancelledException(Strings.Get("themeLoaderError"));
            }
        }
        if (Debugger.isDebugging()) {
            System.out.println("themeReader validity: " + (System.currentTimeMillis() - st));
        }
        st = System.currentTimeMillis();

        preloadShadows();

        if (Debugger.isDebugging()) {
            System.out.println("themeReader shadows: " + (System.currentTimeMillis() - st));
        }
        st = System.currentTimeMillis();
        if (mastergroup != null) {
            mastergroup.cache();
            if (Debugger.isDebugging()) {
                System.out.println("themeReader rest: " + (System.currentTimeMillis() - st));
            }
            st = System.currentTimeMillis();
        } else {
            throw new IllegalArgumentException(Strings.Get("themeLoaderError"));
        }
    }

    /**
     * Renders a thumbnail of every page of the master group and checks it in
     * with the image utilities.
     */
    private void preloadShadows() {
        Dimension thumbnailSize = new Dimension(76, 57);
        VisualCanvas[] vc = mastergroup.getCanvases();

        for (int a = 0; a < vc.length; a++) {
            ImageUtilities.checkinImage(vc[a].getThumbnail(null, thumbnailSize, false));
        }
    }

    /**
     * Returns the dimension of the master group.
     * <p>
     * 
     * @return the size of the master group
     */
    public Dimension getSize() {
        if (mastergroup == null) {
            return null;
        }
        // Null until the template has been loaded.
        return new Dimension(mastergroup.getWidth(), mastergroup.getHeight());
    }

    /**
     * Makes sure the given group has a landscape page: if there is none, the
     * first normal page is renamed to landscape.
     * <p>
     * 
     * @param g the group to be updated
     */
    private void updateTheme(VisualCanvasGroup g) {
        if (g == null) {
            return;
        }
        // find a landscape canvas. if there is none, look for a regular page.
        // otherwise, give up.
        boolean hasLandscape = false;
        // The page names are compared without regard to case. A template that already has a
        // landscape page is left unchanged.
        for (int i = 0; i < g.getCanvasCount(); i++) {
            if (g.getCanvas(i).getName().equalsIgnoreCase(LANDSCAPE_KEY)) {
                hasLandscape = true;
                break;
            }
        }
        if (!hasLandscape) {
            // Only the first "page" canvas is renamed. It then serves as the landscape layout,
            // while getCanvas(PAGE_KEY) no longer finds it under its old name.
            for (int i = 0; i < g.getCanvasCount(); i++) {
                if (g.getCanvas(i).getName().equalsIgnoreCase(PAGE_KEY)) {
                    g.getCanvas(i).setName(LANDSCAPE_KEY);
                    return;
                }
            }
        }
    }

    /**
     * Returns a copy of the template page with a given name
     * <p>
     * 
     * @param name the name of the canvas to retrieve
     * @return a copy of the canvas with the given name, the normal page if a
     *         missing text page was asked for, or null
     */
    private VisualCanvas getCanvas(String name) {
        // check for theme loaded
        try {
            loadTheme(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mastergroup == null) {
            // Reached when loadTheme failed above. Its exception was only printed, so this is
            // where the caller sees the failure.
            throw new IllegalArgumentException(Strings.Get("themeErrorCanvasRetrieval"));
        }

        int c = mastergroup.getCanvasCount();
        for (int i = 0; i < c; i++) {
            VisualCanvas canvas = mastergroup.getCanvas(i);
            if (canvas.getName().equalsIgnoreCase(name)) {
                // Returns a clone so that callers filling in content never change the template
                // page in the master group. The clone is localized separately.
                VisualCanvas r = (VisualCanvas) canvas.cloneNode();
                canvas.cache();
                localizeTextComponents(r);

                return r;
            }
        }
        // A missing text page falls back to the normal page. The recursion ends because PAGE_KEY
        // is not TEXT_KEY.
        if (name.equalsIgnoreCase(TEXT_KEY)) {
            return getCanvas(PAGE_KEY);
        }
        return null;
    }

    /**
     * Returns a named member.
     * <p>
     * 
     * @param comp the component to search, including its children
     * 
     * @param name the member to retrieve
     * 
     * @return the member with the given name or null
     */
    public static VisualMember getMember(VisualComponent comp, String name) {
        if (comp == null) {
            // A null component has no members. Children are searched depth first and the first
            // match wins.
            return null;
        }

        // check if the child member equals the given name
        if (comp instanceof VisualMember) {
            if (comp.getName() != null && comp.getName().equalsIgnoreCase(name)) {
                return (VisualMember) comp;
            }
        }

        // search through its children
        for (int a = 0; a < comp.getChildCount(); a++) {
            VisualMember m = getMember((VisualComponent) comp.getChildAt(a), name);
            if (m != null) {
                return m;
            }
        }

        return null;
    }

    /**
     * Returns theSource as a file.
     * <p>
     * 
     * @return the source
     */
    public File getSource() {
        return source;
    }

    /**
     * Sets the source file or directory.
     * <p>
     * 
     * @param source a file, or a directory whose files are to be used
     */
    public void setSource(File source) {
        this.source = source;

        // A plain file keeps any earlier sourceList. A directory replaces it with the new, sorted
        // listing.
        if (source.isDirectory()) {
            sourceList = source.listFiles();
        }
        sortSourcelist();
    }

    /**
     * Returns the theme URL in use; once loaded, this is the local copy.
     * <p>
     * 
     * @return the theme source that is used
     */
    public URL getTheme() {
        return theme;
    }

    /**
     * Returns the initial URL, the template that was loaded in the ThemeReader.
     * <p>
     * 
     * @return the original template's URL
     */
    public URL getThemeSource() {
        return originalTheme;
    }

    /**
     * Sets the theme URL. A different theme discards the loaded master group.
     * <p>
     * 
     * @param theme the URL to identify the theme
     */
    public void setTheme(URL theme) {
        // Reference comparison against both fields. After loading, theme points to the local temp
        // copy, so passing the original URL again matches originalTheme and keeps the loaded
        // master group.
        if (this.theme == theme || this.originalTheme == theme) {
            return;
        }
        this.theme = theme;
        originalTheme = theme;
        // Clearing the master group forces the next loadTheme call to download and parse the new
        // template.
        mastergroup = null;
    }

    static VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();

    /**
     * Creates a VisualMember from a given file.
     * <p>
     * 
     * @param file
     * @return a VisualMember created from the contents of the given file
     */
    public static VisualMember[] createVisualMember(File file) {
        // Tries several readers in turn. Each later step runs only while t is still null, except
        // the graphic-filter step, which replaces an animation result whenever the toolkit yields
        // an image. IOException from any step ends in a null return.
        try {
            VisualMember[] t = null;
            // first see if it's an animation
            if (VisualAnimationMember.supportsFile(file)) {
                try {
                    t = new VisualMember[] { VisualAnimationMember.createMember(file, null, null) };
                } catch (Exception e) {
                    // ok to discard. it might be a base image
                }
            }

            // handle if it's a standard file or can be an Image
            if (Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName())) {
                // A file accepted by the graphic filter and decoded by the toolkit becomes a plain
                // VisualImage. This happens even if the animation step above already produced a
                // member.
                BufferedImage bi = (BufferedImage) vpit.createImage(file, null);
                if (bi != null) {
                    t = new VisualMember[] { new VisualImage(bi) };
                }
            }

            // just one more try to put an image in it
            if (t == null) {
                // Second chance for files outside the graphic filter. Whatever image the toolkit
                // returns is converted to a BufferedImage before it is wrapped.
                BufferedImage bi = ImageUtilities.createBufferedImage(vpit.createImage(file, null));
                if (bi != null) {
                    t = new VisualMember[] { new VisualImage(bi) };
                }
            }

            // one last desperate try...
            if (t == null) {
                try {
                    // Last attempt: let VisualMember build a member from the file directly.
                    // Failures are logged and t stays null.
                    t = VisualMember.createVisualMember(file, null);
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }

            return t;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Constructs a canvas page from a theme and a file. Without a file the
     * title page of the theme is returned. The file content is put in place of
     * the image member of the matching page.
     * <p>
     * 
     * @param theme the URL of the template
     * @param newfile the file to be embedded in the canvas, or null for the
     *        title page
     * @return A VisualCanvas containing the original file or null if the
     *         provided file can't be used
     */
    public static VisualCanvas getPreviewCanvas(URL theme, File newfile) {
        // The preview reads the template afresh on every call and does not use or fill the master
        // group.
        String targetkey = PAGE_KEY;
        VisualMember[] t = null;

        // first switch on whether there's a source file, and if not, find the title canvas
        if (newfile == null) {
            targetkey = TITLE_KEY;
        } else {
            // use the vpit to get an image for the canvas. otherwise this is
            // obviously an unsupported thing
            if (!newfile.canRead() || newfile.isHidden()) {
                return null; // do nothing with unsupported file
            }

            try {
                t = createVisualMember(newfile);
            }

            catch (Exception e) {
            }

            if (t == null || t.length == 0) {
                return null; // do nothing with unsupported file

            }
            // otherwise base decision on the width relative to the height of the component,
            // as supplied by the user or the file's actual dimensions
            if (t[0].getWidth() >= t[0].getHeight()) {
                targetkey = LANDSCAPE_KEY;
            } else {
                targetkey = PORTRAIT_KEY;
            }
        }

        VisualCanvas canvas = null;
        // The preview is only available with the tree parser. With the streaming preference set,
        // it always throws.
        if (PreferenceManager.roaming.getBoolean("sax.parsing", false)){
            throw new RuntimeException("Method not implemented.");
        } else {
            // read the theme and look for the canvas named by the target key
            try {
                Hashtable canvasTable = new Hashtable();
                XMLTag tag = null;
                Hashtable resources = null;
                XMLZipReader reader = new XMLZipReader(theme, -1L, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
                reader.read();
                tag = reader.getMainTag();
                resources = reader.resourceMap;
                XMLTag document = tag.getTag("document");
                // First pass: find the top-level canvas child whose name attribute matches the
                // wanted page, ignoring case.
                for (int a = 0; a < document.getTagCount(); a++) {
                    XMLTag ctag = document.getTag(a);

                    // loop for the children tag names
                    if (ctag.getName().toLowerCase().equals("child")) {
                        // if the name attribute matches the target key, we have
                        // a match. otherwise test for the regular page. if we
                        // match neither, we're all out of luck
                        String type = ctag.getTag("type").getValue();
                        if (type.equals("canvas")) {
                            canvasTable.clear();
                            DocumentNode.loadKeys(ctag, resources, canvasTable);
                            if (canvasTable.get("name") != null) {
                                String name = (String) canvasTable.get("name");
                                if (name.equalsIgnoreCase(targetkey)) {
                                    canvas = new VisualCanvas(ctag, resources, false, null, null);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Second pass: fall back to the normal page when the orientation or title page is
                // absent.
                if (canvas == null) {
                    for (int a = 0; a < document.getTagCount(); a++) {
                        XMLTag ctag = document.getTag(a);

                        // search for page canvas
                        // loop for the children tag names
                        if (ctag.getName().toLowerCase().equals("child")) {
                            String type = ctag.getTag("type").getValue();
                            if (type.equals("canvas")) {
                                canvasTable.clear();
                                DocumentNode.loadKeys(ctag, resources, canvasTable);
                                if (canvasTable.get("name") != null) {
                                    String name = (String) canvasTable.get("name");
                                    if (name.equalsIgnoreCase(PAGE_KEY)) {
                                        canvas = new VisualCanvas(ctag, resources, false, null, null);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        if (canvas != null) {
            if (t != null) {
                VisualMember member = getMember(canvas, IMAGE_KEY);
                // A page without an image member cannot show the file, so there is no preview.
                if (member == null) {
                    return null;
                }
                replaceVisualMember(canvas, t, member);
            }
            return canvas;
        } else if (t != null && t.length > 0) {
            System.err.println("Missing canvas named \"" + targetkey + "\"");
            throw new RuntimeException(Strings.Get("themeErrorInvalidTheme") + targetkey + "\".)");
        }
        return null;
    }

    /**
     * Returns a boolean indicator for title page inclusion.
     * <p>
     * 
     * @return returns true if the title page is included in the canvas
     *         group
     */
    public boolean isIncludeTitlePage() {
        return includeTitlePage;
    }

    /**
     * Sets whether the title page is included.
     * <p>
     * 
     * @param includeTitlePage the boolean to determine whether title page is
     *        included
     */
    public void setIncludeTitlePage(boolean includeTitlePage) {
        this.includeTitlePage = includeTitlePage;
    }

    /**
     * Returns a boolean indicator for TOC inclusion.
     * <p>
     * 
     * @return whether TOC is included
     */
    public boolean isIncludeTOC() {
        return includeTOC;
    }

    /**
     * Sets whether a TOC is included
     * <p>
     * 
     * @param includeTOC boolean value for if the TOC, is included
     */
    public void setIncludeTOC(boolean includeTOC) {
        this.includeTOC = includeTOC;
    }

    /**
     * @param group canvas group which is to be checked
     * @return an array of boolean values containing information indicating if
     *         the given canvas group is valid.
     */
    public static boolean[] checkThemeValidity(VisualCanvasGroup group) {
        VisualCanvas[] vc = group.getCanvases();

        new Vector();
        // Index meaning: 0 title, 1 landscape, 2 image member on landscape, 3 portrait, 4 image
        // member on portrait, 5 text. Only direct members of each page are searched for the image.
        boolean[] hits = new boolean[6];

        for (int a = 0; a < vc.length; a++) {
            String name = vc[a].getName().toLowerCase();
            if (name.equalsIgnoreCase(TITLE_KEY)) {
                hits[0] = true;

            } else if (name.equalsIgnoreCase(LANDSCAPE_KEY)) {
                hits[1] = true;
                VisualMember[] m = vc[a].getMembers();
                for (int i = 0; i < m.length; i++) {
                    String objName = m[i].getName().toLowerCase();
                    if (objName.equalsIgnoreCase(IMAGE_KEY)) {
                        hits[2] = true;
                    }
                }
            } else if (name.equalsIgnoreCase(PORTRAIT_KEY)) {
                hits[3] = true;
                VisualMember[] m = vc[a].getMembers();
                for (int i = 0; i < m.length; i++) {
                    String objName = m[i].getName().toLowerCase();
                    if (objName.equalsIgnoreCase(IMAGE_KEY)) {
                        hits[4] = true;
                    }
                }
            } else if (name.equalsIgnoreCase(TEXT_KEY)) {
                hits[5] = true;
            }
        }

        return hits;
    }

    /**
     * Loads the theme if necessary and returns its pages.
     * 
     * @return a VisualCanvasGroup object element of master groupe
     * @throws Exception if theme can't be loaded
     */
    public VisualCanvasGroup getMasterGroup() throws Exception {
        // Loads the template on first use. Later calls return the same group.
        loadTheme(null);
        return mastergroup;
    }
}
