/*
 * Shows remote web content as a document member: the canvas draws a preview image, and a native
 * browser component is created only when asked for. Each nested subclass supplies a content type
 * and an ID. The shared base turns these into query URLs on one external interface and reads the
 * plain-text reply, trimmed, as an SWF address, embed markup, video address or preview image URL.
 * getHeavyweightComponent builds the browser lazily through getBrowserComponent, which picks an
 * engine by OS, fills the page through setBrowserContent and wraps the browser in a container that
 * keeps it sized. Geometry is a single shape stored under BOUNDS_KEY, and the preview image is
 * kept as a transient value with a cached file copy.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IWebBrowser;
import org.jdesktop.jdic.browser.internal.WebBrowserUtil;

/**
 * Base for members whose geometry is one rectangle; subclasses provide the preview page HTML, the
 * embed markup, the SWF address, the XML type name and cloning.
 */
public abstract class VisualWebBrowserMember extends HeavyweightVisualMember implements Serializable
{
    /**
     * The shape stored here supplies bounds, outline and translation; every method here reads it
     * through getBounds2D, so any Shape works but is treated as its bounding box.
     */
    public static final String BOUNDS_KEY = "bounds";
    public static final String SOURCE_FILE_KEY = "src_file";

    public static final String OBJECT_SOURCE_KEY = "object_src";
    /**
     * setPreview stores the image and its cached file copy under these two keys as transient
     * values.
     */
    public static final String PREVIEW_KEY = "preview_image";
    public static final String PREVIEW_FILE = "preview_file";

    /**
     * An absent value under this key reads as true in isLooping.
     */
    public static final String LOOPING_KEY = "looping";
    /**
     * Transient key for the lazily built browser container; assign and disposeHeavyweightComponent
     * clear it, so each member builds its own.
     */
    private static final String HEAVYWEIGHT_COMPONENT = "HEAVYWEIGHT_COMPONENT";

    /**
     * writeObject writes this first, ahead of the superclass data, and readObject reads it back in
     * the same position.
     */
    private static final float version = 1.0f;
    /**
     * Content served by the external interface: a subclass gives a type string, an ID and
     * optionally a user type, and each fetch method builds its query from them.
     */
    public static abstract class ExternalWebContentMember extends VisualWebBrowserMember
    {
        public abstract String getExternalType();
        protected abstract String getExternalID();
        /**
         * Null means the usertype parameter is left off the getSWF, getPreview and getEmbed
         * queries.
         */
        protected String getExternalUserType()
        {
            return null;
        }

        /**
         * Static, so the bundled player SWF is copied to one temp file and that path is shared by
         * every instance.
         */
        private static File FLASH_PLAYER_TEMP_FILE;
        public static final String EXTERNAL_RESOURCE_INTERFACE = "http://content.vendor.example/external_content_interface/index.php?";
        /**
         * Value key for the full URL passed to the one-argument constructor.
         */
        private static final String URL_KEY = "ExternalWebContent.URL";
        public ExternalWebContentMember() {}
        public ExternalWebContentMember(String url)
        {
            this();
            setValue(URL_KEY, url);
        }

        public String getExternalURL()
        {
            return (String)getValue(URL_KEY);
        }

        @Override
        public String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception
        {
            // Asks the external interface for the markup, passing this member's looping flag.
            return getEmbedFromExternal(width, height, allowFullscreen, isLooping());
        }
        
        @Override
        public String getSWFURL() throws MalformedURLException, IOException, URISyntaxException
        {
            // Builds a getSWF query; for example, type T and id 42 with no user type give the
            // suffix type=T&method=getSWF&id=42, and a user type U adds &usertype=U.
            URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "type=" + getExternalType() + "&method=getSWF" + "&id=" + getExternalID()+((getExternalUserType()==null)?"":"&usertype="+getExternalUserType()));
            
            StringBuffer ret = MiscIO.readFile(src);
            // The whole reply body is the answer, and trimming drops surrounding whitespace and
            // newlines.
            String trimmed = ret.toString().trim();
            return trimmed;
        }

        // Returns URL to image
        protected URL getPreviewFromExternal() throws MalformedURLException, IOException, URISyntaxException
        {
            URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "type=" + getExternalType() + "&method=getPreview" + "&id=" + getExternalID()+((getExternalUserType()==null)?"":"&usertype="+getExternalUserType()));
            StringBuffer ret = MiscIO.readFile(src);
            // The reply must parse as a URL; otherwise the error is logged and null is returned,
            // which generatePreview treats as having no preview.
            try
            {
                URL url = new URL(ret.toString().trim());
                return url;
            }
            catch (Exception e)
            {
                ErrorManager.println(e);
                return null;
            }
        }

        public String getFLVFromExternal() throws MalformedURLException, IOException, URISyntaxException
        {
            // This query never carries usertype, even for subclasses that supply one.
            URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "type=" + getExternalType() + "&method=getFLV&id=" + getExternalID());
            StringBuffer ret = MiscIO.readFile(src);
            String trimmed = ret.toString().trim();
            return trimmed;
        }
        protected String getEmbedFromExternal(String width, String height, boolean allowFullscreen, boolean looping) throws MalformedURLException, IOException, URISyntaxException
        {
            // Width and height go into the query exactly as given, and the booleans as true or
            // false; for example, 300, 200, false, true give
            // &width=300&height=200&allowFullscreen=false&loop=true.
            URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "type=" + getExternalType() + "&method=getEmbed"  +"&id=" + getExternalID() + 
                    "&width=" + width + 
                    "&height=" + height + 
                    "&allowFullscreen=" + allowFullscreen + 
                    "&loop=" + looping + 
                    (getExternalUserType()==null?"":"&usertype="+getExternalUserType()));

            StringBuffer ret = MiscIO.readFile(src);
            return ret.toString().trim();
        }

        /**
         * Every subclass constructor ends here, so creating a member makes network reads. On any
         * failure the member has no preview and paints as a dark gray box.
         */
        protected void generatePreview()
        {
            try
            {
                URL url = getPreviewFromExternal();
                if(url == null){return;}
                BufferedImage preview = ImageUtilities.createBufferedImage(url);
                setPreview(preview);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected File getFlashPlayerFile()
        {
            // The field is set before copying begins and the method returns it whether or not the
            // copy succeeds, so later calls reuse the same file without copying again.
            if (FLASH_PLAYER_TEMP_FILE == null)
            {
                try
                {
                    FLASH_PLAYER_TEMP_FILE = FileManager.createTempFile(-1, null, "tmp", "swf", true);
                    // The player is read from the classpath resources folder and copied in
                    // 1024-byte chunks until read returns -1.
                    InputStream in = YouTube.class.getResourceAsStream("resources/SimpleFLVPlayer.swf");
                    FileOutputStream out = new FileOutputStream(FLASH_PLAYER_TEMP_FILE);
                    long ctr = 0;

                    byte[] buffer = new byte[1024];
                    // Starting at 1 lets the loop run at least once; a zero-length read writes
                    // nothing and the loop keeps reading.
                    int bytesRead = 1;
                    while (bytesRead != -1)
                    {
                        bytesRead = in.read(buffer);
                        if (bytesRead > 0)
                        {
                            out.write(buffer, 0, bytesRead);
                            ctr += bytesRead;
                        }
                    }
                    out.close();
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return FLASH_PLAYER_TEMP_FILE;
        }

        @Override
        protected String getFlashPreviewHTML(boolean loop) throws Exception
        {
            // Fills the bundled HTML template: {MOVIE} becomes the temp player's absolute path,
            // {SRC} the video address from the interface, and {LOOP} the flag as true or false.
            String src = getFLVFromExternal();
            StringBuffer html = new StringBuffer();
            InputStream is = VisualWebBrowserMember.class.getResourceAsStream("resources/SimpleFLVPlayer.html");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String moviePath = getFlashPlayerFile().getAbsolutePath();
            String line;
            String movieTag = "{MOVIE}";
            String srcTag = "{SRC}";
            String loopTag = "{LOOP}";
            int index = 0;
            while (null != (line = br.readLine()))
            {
                // Only the first occurrence of each placeholder in a line is replaced; for
                // example, with src v.flv the line a{SRC}b{SRC} becomes av.flvb{SRC}.
                index = line.indexOf(movieTag);
                if (index > -1)
                {
                    line = line.substring(0, index) + moviePath + line.substring(index + movieTag.length(), line.length());
                }

                index = line.indexOf(srcTag);
                if (index > -1)
                {
                    line = line.substring(0, index) + src + line.substring(index + srcTag.length(), line.length());
                }

                index = line.indexOf(loopTag);
                if (index > -1)
                {
                    line = line.substring(0, index) + loop + line.substring(index + loopTag.length(), line.length());
                }

                // Lines are joined with a newline whatever line endings the template used.
                html.append(line);
                html.append("\n");
            }
            br.close();
            is.close();
            return html.toString();
        }
    }
    /**
     * Wraps the browser so that it follows the container: on every resize, move or show, the child
     * is set to fill 0,0 through the container's current width and height.
     */
    static class HeavyweightContainer extends Container
    {
        Component comp;
        public HeavyweightContainer(Component c)
        {
            comp = c;
            add(c);
            addComponentListener(new ComponentListener()
            {
                public void componentHidden(ComponentEvent e)
                {
                }

                public void componentMoved(ComponentEvent e)
                {
                    // A move or a show reuses the resize handler, so the child is refitted
                    // whenever the container's geometry may have changed.
                    componentResized(e);
                }

                public void componentShown(ComponentEvent e)
                {
                    componentResized(e);
                }

                public void componentResized(ComponentEvent e)
                {
                    int w = getWidth();
                    int h = getHeight();
                    comp.setBounds(new Rectangle(0, 0, w, h));
                }
            });
        }
    }
    /**
     * Stores the image as a transient value and calls cache only while no file is recorded under
     * PREVIEW_FILE. Passing null clears that file key, so the next non-null image is cached again.
     */
    public void setPreview(BufferedImage image)
    {
        setTransientValue(PREVIEW_KEY, image);
        if (image != null)
        {
            if (getTransientValue(PREVIEW_FILE) == null)
            {
                cache(image, PREVIEW_FILE);
            }
        }
        else
        {
            setTransientValue(PREVIEW_FILE, null);
        }
    }
    
    @Override
    public void assign(Object obj)
    {
        // Copies base member data, then the bounds as a bounding rectangle, the source file and
        // the cached preview file. The browser reference and the added flag are cleared so this
        // member creates its own browser.
        VisualWebBrowserMember member = (VisualWebBrowserMember)obj;
        super.assignMember(member, false);
        Rectangle2D bounds = ((Shape)member.getValue(BOUNDS_KEY)).getBounds2D();
        setValue(BOUNDS_KEY, bounds);
        setValue(SOURCE_FILE_KEY, member.getValue(SOURCE_FILE_KEY));
        setTransientValue(PREVIEW_FILE, member.getTransientValue(PREVIEW_FILE));
        setTransientValue(HEAVYWEIGHT_COMPONENT, null);
        setTransientValue("vcp_heavyweight_added", null);
    }

    public Rectangle2D getBounds(boolean transform, boolean considerClipping)
    {
        // Returns the bounding box of the stored shape, whatever the two flags are.
        Shape shape = (Shape)getValue(BOUNDS_KEY);
        return shape.getBounds2D();
    }
    
    @Override
    public Shape getUntransformedOutline(boolean includeStroke)
    {
        Shape shape = (Shape)getValue(BOUNDS_KEY);
        return shape.getBounds2D();
    }
    
    @Override
    public Component getHeavyweightComponent(boolean create)
    {
        // Returns the cached browser container. With create true and none cached, it builds one,
        // except on Linux or when the roaming preference suppressFlashPlayback is true. In those
        // cases null is stored and returned, so callers must handle a missing component, and the
        // check runs again on the next call.
        Component c = (Component)getTransientValue(HEAVYWEIGHT_COMPONENT);
        if (create && c == null)
        {
            try
            {
                if (OSTricks.usingLinux || PreferenceManager.roaming.getBoolean("suppressFlashPlayback", false))
                {
                    c = null;
                }
                else
                {   
                    c = getBrowserComponent();
                }
                setTransientValue(HEAVYWEIGHT_COMPONENT, c, true);
            }
            catch (MalformedURLException e)
            {
                // A malformed URL is rethrown unchecked, with the original as its cause, because
                // this method declares no checked exceptions.
                RuntimeException e2 = new RuntimeException();
                e2.initCause(e);
                throw e2;
            }
        }
        return c;
    }
    
    @Override
    public void disposeHeavyweightComponent()
    {
        // Forgets the reference only; the next call to getHeavyweightComponent(true) builds a new
        // browser.
        setTransientValue(HEAVYWEIGHT_COMPONENT, null);
    }
    
    private Component getBrowserComponent() throws MalformedURLException
    {
        if(Debugger.isDebugging())
        {
            // Library debug output is turned on only while the application's debugger is active.
            WebBrowserUtil.enableDebugMessages(true);
        }
        BrowserEngineManager bem = BrowserEngineManager.instance();
        // The engine follows the OS: IE on Windows, Mozilla on Linux and WebKit on Mac; any other
        // OS throws before a browser is created.
        if (OSTricks.usingWindows)
        {
            bem.setActiveEngine(BrowserEngineManager.IE);
        }
        else if (OSTricks.usingLinux)
        {
            bem.setActiveEngine(BrowserEngineManager.MOZILLA);
        }
        else if (OSTricks.usingMac)
        {
            bem.setActiveEngine(BrowserEngineManager.WEBKIT);
        }
        else
        {
            throw new RuntimeException("Unknown OS");
        }
        IWebBrowser webBrowser = bem.getActiveEngine().getWebBrowser();
        if (OSTricks.usingMac) // brief pause after creating the browser on Mac
        {
                try
                {
                    // If the sleep is interrupted, the exception is logged and creation carries
                    // on.
                    Thread.sleep(200);
                }
                catch(Exception e)
                {
                    ErrorManager.println(e);
                }
        }
        // Content is set through the overridable setBrowserContent before wrapping, so a subclass
        // can supply its own page.
        setBrowserContent(webBrowser);
        Component browser = webBrowser.asComponent();
        return new HeavyweightContainer(browser);
    }

    protected abstract String getFlashPreviewHTML(boolean loop) throws Exception;

    /**
     * Default page: writes the preview HTML for the current looping flag to a new temp .html file
     * and points the browser at its file URL. Any failure is printed and the browser is left
     * without a page.
     */
    protected void setBrowserContent(IWebBrowser webBrowser) 
    {
        try
        {
            String html = getFlashPreviewHTML(isLooping());
            File f = FileManager.createTempFile(-1, null, "tmp", "html", true);
            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            bw.write(html);
            bw.close();
            webBrowser.setURL(f.toURI().toURL());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest)
    {
        // Reuses dest when one is given and resets it first. The path then traces top-left,
        // top-right, bottom-right, bottom-left and back; for example, bounds (10,20,30,40) give
        // (10,20), (40,20), (40,60), (10,60).
        if (dest == null)
        {
            dest = new GeneralPath();
        }
        dest.reset();
        Rectangle2D bounds = ((Shape)getValue(BOUNDS_KEY)).getBounds2D();
        dest.moveTo((float)bounds.getX(), (float)bounds.getY());
        dest.lineTo((float)(bounds.getX()+bounds.getWidth()), (float)bounds.getY());
        dest.lineTo((float)(bounds.getX()+bounds.getWidth()), (float)(bounds.getY()+bounds.getHeight()));
        dest.lineTo((float)bounds.getX(), (float)(bounds.getY()+bounds.getHeight()));
        dest.lineTo((float)bounds.getX(), (float)bounds.getY());
        dest.closePath();
        return dest;
    }
    
    @Override
    public void paintMember(float frame, Graphics2D g)
    {
        // The preview is always painted; the corner badge and border are added only when the
        // KEY_INCLUDE_CONTROLS hint equals VALUE_INCLUDE_CONTROLS_TRUE.
        paintSWFPreview(g);
        if (VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS)))
        {
            paintSWFOverlay(g);
        }
    }
    
    private void paintSWFOverlay(Graphics2D g)
    {
        Rectangle2D bounds = getBounds();
        // The badge is scaled into the 50-by-50 square at the bottom-right corner, only when both
        // sides exceed 100; for example, bounds (0,0,320,240) put it at (270,190) to (320,240).
        if (bounds.getWidth() > 100 && bounds.getHeight() > 100)
        {
            g.drawImage(FLASH_OVERLAY,
                        (int)bounds.getMaxX()-50,
                        (int)bounds.getMaxY()-50,
                        (int)bounds.getMaxX(), 
                        (int)bounds.getMaxY(),
                        0,
                        0,
                        FLASH_OVERLAY.getWidth(),
                        FLASH_OVERLAY.getHeight(),
                        null);
                        
        }
        // The border is a 2-pixel black stroke inset by 2 on each side and is skipped when either
        // side is 10 or less; for example, bounds (0,0,320,240) draw the rect (2,2,316,236).
        if (bounds.getWidth() > 10 && bounds.getHeight() > 10)
        {
            g.setStroke(new BasicStroke(2f));
            g.setColor(Color.black);
            g.drawRect((int)bounds.getMinX()+2, (int)bounds.getMinY()+2, (int)bounds.getWidth()-4, (int)bounds.getHeight()-4);
        }
    }
    
    private void paintSWFPreview(Graphics2D g) 
    {
        Rectangle2D bounds = getBounds();
        BufferedImage img = getPreview();
        // Without an image the bounds are filled dark gray. Otherwise the whole image is stretched
        // to the bounds, with dark gray behind any transparent pixels.
        if(img == null)
        {
            g.setColor(Color.darkGray);
            g.fill(bounds);
        }
        else
        {
            g.drawImage(img,
                        (int)bounds.getX(),
                        (int)bounds.getY(),
                        (int)bounds.getMaxX(), 
                        (int)bounds.getMaxY(),
                        0,
                        0,
                        img.getWidth(),
                        img.getHeight(),
                        Color.darkGray,
                        null);
        }
    }

    public BufferedImage getPreview() 
    {
        BufferedImage bi = (BufferedImage)getValue(PREVIEW_KEY);
        // When no image is held but a cached file is recorded, uncache reads the file back and
        // setPreview stores it again. Because PREVIEW_FILE is already set, no second cache copy is
        // written. A read failure is printed and null is returned.
        if(bi == null && getTransientValue(PREVIEW_FILE) != null)
        {
            try
            {
                bi = uncache(null, PREVIEW_FILE);
                setPreview(bi);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return bi;
    }

    @Override
    public void translateMember(double dx, double dy) 
    {
        // Moves the bounding box by dx and dy and keeps its size; for example, (10,20,30,40) moved
        // by (5,-5) becomes (15,15,30,40). The stored shape becomes that rectangle.
        Rectangle2D bounds = ((Shape)getValue(BOUNDS_KEY)).getBounds2D();
        bounds.setFrame(bounds.getX()+dx, bounds.getY()+dy, bounds.getWidth(), bounds.getHeight());
        setValue(BOUNDS_KEY, bounds);
    }
    /**
     * Loaded once per class and drawn as the corner badge in paintSWFOverlay.
     */
    private static BufferedImage FLASH_OVERLAY = Tech4Learning.getImage("visual/resources/flash.png");
    
    /**
     * Stream layout is a float version followed by the superclass data; readObject must consume
     * them in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeFloat(version);
        super.writeObjectData(out);
    }
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
    {
        // The version float is read only to keep the stream aligned before the superclass data.
        in.readFloat();
        super.readObjectData(in);
    }
    @Override
    public void cache()
    {
        super.cache();
    }
    
    @Override
    public boolean getAllowsChildren(){return false;}

    @Override
    public abstract String getXMLObjectType();

    @Override
    public abstract DocumentNode cloneNode();

    /**
     * Content named by the ID under YOUTUBE_ID_KEY, with no user type; each constructor ends by
     * fetching a preview over the network.
     */
    public static class YouTube extends ExternalWebContentMember
    {
        public static final String YOU_TUBE_TYPE = "YouTube";

        public static final String YOUTUBE_ID_KEY = "youtube_id";
        public YouTube(YouTube other)
        {
            // Copies from other through assign, then fetches a fresh preview rather than sharing
            // the other member's image.
            assign(other);
            generatePreview();
        }
        public YouTube(String fullURL, String id)
        {
            super(fullURL);
            setYouTubeID(id);
            // A new member starts at the origin at 320 by 240.
            setBounds(new Rectangle2D.Double(0,0,320,240));
            generatePreview();
        }
        public YouTube(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
        {
            // Cancellation is checked before and after loading keys, and a null cancellable never
            // cancels; preview fetching runs only if both checks pass.
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(docReader, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        public YouTube(XMLTag tag, Hashtable resources, Cancellable cancellable)
        {
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(tag, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }

        private void setYouTubeID(String value)
        {
            setValue(YOUTUBE_ID_KEY, value);
        }

        private String getYouTubeID()
        {
            return (String)getValue(YOUTUBE_ID_KEY);
        }

        @Override
        public DocumentNode cloneNode()
        {
            return new YouTube(this);
        }
        
        @Override
        public String getXMLObjectType()
        {
            return "youtube_web_object";
        }
        
        @Override
        public String getExternalType()
        {
            return YOU_TUBE_TYPE;
        }

        @Override
        protected String getExternalID()
        {
            return getYouTubeID();
        }
    }

    public static class Wixie extends ExternalWebContentMember
    {
        public static final String WIXIE_TYPE = "Wixie";
        public static final String WIXIE_ID_KEY = "wixie_id";
        public static final String WIXIE_USER_TYPE_KEY = "wixie_user_type";
        public static final String WIXIE_ROOT_KEY = "wixie_root_dir";
        public Wixie(Wixie other)
        {
            assign(other);
            generatePreview();
        }
        /**
         * When srcID is null it comes from the URL's last path segment, or from the one before it
         * if the last is wixie.html in any case; for example, a/b/abc/wixie.html and a/b/abc both
         * give abc.
         */
        public Wixie(String fullURL, String srcID)
        {
            super(fullURL);
            
            if(srcID == null)
            {
                String[] parts = fullURL.split("/");
                int i = parts.length - 1;
                if(parts[i].equalsIgnoreCase("wixie.html"))
                {
                    i--;
                }
                srcID = parts[i];
            }
            setWixieID(srcID);
            // The root key keeps the URL up to and including its last slash; for example,
            // a/b/abc/wixie.html gives a/b/abc/ and a/b/abc gives a/b/.
            int slash = fullURL.lastIndexOf("/");
            if(slash < fullURL.length())
            {
                fullURL = fullURL.substring(0, slash+1);
            }
            setValue(WIXIE_ROOT_KEY, fullURL);
            setBounds(new Rectangle2D.Double(0,0,320,240));
            generatePreview();
        }
        public Wixie(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
        {
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(docReader, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        public Wixie(XMLTag tag, Hashtable resources, Cancellable cancellable)
        {
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(tag, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        private void setWixieID(String value)
        {
            setValue(WIXIE_ID_KEY, value);
        }
        
        @Override
        public DocumentNode cloneNode()
        {
            return new Wixie(this);
        }
        
        @Override
        public String getXMLObjectType()
        {
            return "wixie_web_object";
        }
        
        @Override
        public String getExternalType()
        {
            return WIXIE_TYPE;
        }

        @Override
        protected String getExternalID()
        {
            return getWixieID();
        }
        /**
         * Among the subclasses here, only this one supplies a user type, so its getSWF, getPreview
         * and getEmbed queries carry usertype.
         */
        @Override
        protected String getExternalUserType()
        {
            return getWixieUserType();
        }
        
        @Override
        protected void setBrowserContent(IWebBrowser webBrowser) 
        {
            try
            {             
                // The embed size is the member's on-screen size minus 20 in each dimension; for
                // example, screen bounds of 340 by 260 request 320 by 240.
                Rectangle2D bounds = getVisualCanvasPanel().transformToScreen(getBounds());
                int w = ((int)Math.round(bounds.getWidth()))-20;
                int h = ((int)Math.round(bounds.getHeight()))-20;
                // The page wraps the embed markup from the interface in a margin-free,
                // non-scrolling body instead of the SWF preview template.
                String content = "<html>"+
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                "<title></title>" +
                "<style>body { margin: 0px; overflow:hidden }</style>" +
                "</head>" +
                "<body scroll=\"no\">" +
                generateObjectEmbed((w+""), (h+""), false) +
                "</body></html>";
                // The temp file is keyed by this member's ID, then the browser loads it from its
                // file URL; any failure is printed and no page is set.
                File f = FileManager.createTempFile(getID(), null, "tmp", "html", true);
                BufferedWriter bw = new BufferedWriter(new FileWriter(f));
                bw.write(content);
                bw.close();
                webBrowser.setURL(f.toURI().toURL());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        private String getWixieUserType()
        {
            return (String)getValue(WIXIE_USER_TYPE_KEY);
        }
        
        private String getWixieID()
        {
            return (String)getValue(WIXIE_ID_KEY);
        }
    }

    /**
     * Content named by the ID under TEACHERTUBE_ID_KEY, with no user type; each constructor ends
     * by fetching a preview.
     */
    public static class TeacherTube extends ExternalWebContentMember
    {
        public static final String TEACHER_TUBE_TYPE = "TeacherTube";
        private static final String TEACHERTUBE_ID_KEY = "teachertube_id";
        public TeacherTube(TeacherTube other)
        {
            assign(other);
            generatePreview();
        }
        public TeacherTube(String fullURL, String id)
        {
            super(fullURL);
            setTeacherTubeID(id);
            setBounds(new Rectangle2D.Double(0,0,320,240));
            generatePreview();
        }
        public TeacherTube(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
        {
            // Cancellation is checked before and after loading keys; a null cancellable never
            // cancels.
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(docReader, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        public TeacherTube(XMLTag tag, Hashtable resources, Cancellable cancellable)
        {
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(tag, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        private void setTeacherTubeID(String value)
        {
            setValue(TEACHERTUBE_ID_KEY, value);
        }
        
        @Override
        public String getExternalType()
        {
            return TEACHER_TUBE_TYPE;
        }

        @Override
        protected String getExternalID()
        {
            return (String)getValue(TEACHERTUBE_ID_KEY);
        }
        
        @Override
        public DocumentNode cloneNode()
        {
            return new TeacherTube(this);
        }
        
        @Override
        public String getXMLObjectType()
        {
            return "teachertube_web_object";
        }
    }

    /**
     * Content named by the ID under T4LCONNECT_ID_KEY, with no user type; each constructor ends by
     * fetching a preview.
     */
    public static class T4LConnect extends ExternalWebContentMember
    {
        public static final String CONNECT_TYPE = "Connect";
        private static final String T4LCONNECT_ID_KEY = "t4lconnect_id";
        public T4LConnect(T4LConnect other)
        {
            assign(other);
            generatePreview();
        }
        public T4LConnect(String fullURL, String id)
        {
            super(fullURL);
            setT4LConnectID(id);
            setBounds(new Rectangle2D.Double(0,0,320,240));
            generatePreview();
        }
        public T4LConnect(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
        {
            // Cancellation is checked before and after loading keys; a null cancellable never
            // cancels.
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(docReader, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        public T4LConnect(XMLTag tag, Hashtable resources, Cancellable cancellable)
        {
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            loadKeys(tag, resources);
            if (cancellable!=null && cancellable.isCancelled())
                throw new UserCancelledException();
            generatePreview();
        }
        private void setT4LConnectID(String value)
        {
            setValue(T4LCONNECT_ID_KEY, value);
        }
        @Override
        protected String getExternalID()
        {
            return (String)getValue(T4LCONNECT_ID_KEY);
        }
        @Override
        public String getExternalType()
        {
            return CONNECT_TYPE;
        }
        @Override
        public DocumentNode cloneNode()
        {
            return new T4LConnect(this);
        }

        @Override
        public String getXMLObjectType()
        {
            return "t4lconnect_web_object";
        }
    }
    
    public void flipHorizontal(Rectangle2D r)
    {
        // Flipping is not supported for these members; both flip methods always throw.
        throw new UnsupportedOperationException();
    }
    public void flipVertical(Rectangle2D r)
    {
        throw new UnsupportedOperationException();
    }
    
    public boolean isLooping() 
    {
        Boolean b = (Boolean)getValue(LOOPING_KEY);
        // Unset means looping, so a member that was never given a value returns true.
        if(b == null)
        {
            return true;
        }
        return b;
    }

    public void setLooping(boolean loop) 
    {
        // Writes only on a change, so setting true on an unset member leaves the key absent and it
        // still reads as true.
        if (loop != isLooping())
        {
            setValue(LOOPING_KEY, new Boolean(loop));
        }
    }
    
    @Override
    public void setUntransformedBounds(Rectangle2D bounds)
    {
        // Stores the given rectangle as the shape that getBounds, the outline and translateMember
        // all read.
        setValue(BOUNDS_KEY, bounds);
    }
    
    /**
     * Returns HTML markup that embeds the content at the given width and height strings.
     */
    public abstract String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception;
 
    /**
     * Returns the content's SWF address, which for external members is fetched from the interface.
     */
    public abstract String getSWFURL() throws MalformedURLException, IOException, URISyntaxException;
}
