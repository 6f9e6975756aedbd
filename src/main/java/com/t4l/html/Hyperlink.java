package com.t4l.html;

import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.DomFactory;
import com.t4l.xml.XMLUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Describes a link from one webpage to another. Analogous to &lt;a&gt; but can
 * also point to external files, email addresses, javascript or URLs.
 */
public class Hyperlink implements Serializable {
    /**
     * The link has no destination.
     */
    public static final int TYPE_NONE = 0;

    /**
     * A link to the next page in the current sequence.
     */
    public static final int TYPE_NEXT = 1;

    /**
     * A link to the previous page in the current sequence.
     */
    public static final int TYPE_PREVIOUS = 2;

    /**
     * A link to the first page in the current sequence.
     */
    public static final int TYPE_FIRST = 3;

    /**
     * A link to the last page in the current sequence.
     */
    public static final int TYPE_LAST = 4;

    /**
     * A link to an external file.
     */
    public static final int TYPE_FILE = 7;

    /**
     * A link to another webpage.
     */
    public static final int TYPE_ANOTHER_PAGE = 8;

    /**
     * A link to an email address.
     */
    public static final int TYPE_MAILTO = 9;

    /**
     * A link that executes some javascript.
     */
    public static final int TYPE_JAVASCRIPT = 10;

    /**
     * A link to an external URL
     */
    public static final int TYPE_URL = 11;

    /**
     * The destination of the link.
     */
    public static final String KEY_OBJECT = "object";

    /**
     * When the user selects the link, go somewhere specific in the page.
     */
    public static final String KEY_TARGET = "target";

    /**
     * The number of seconds before pages auto-advance
     */
    public static final String KEY_DELAY = "delay";

    /**
     * Whether the delay is active.
     */
    public static final String KEY_DELAY_ACTIVE = "delay-active";

    /**
     * The color to use when drawing links.
     */
    public static final String KEY_COLOR = "color";

    /**
     * True if the link should be underlined.
     */
    public static final String KEY_UNDERLINE = "underline";

    /**
     * The values 5 and 6 have no constant and throw like any other unknown value.
     */
    public static String getTypeName(int type) {
        if (type == TYPE_NONE)
            return "none";
        if (type == TYPE_NEXT)
            return "next";
        if (type == TYPE_PREVIOUS)
            return "previous";
        if (type == TYPE_FIRST)
            return "first";
        if (type == TYPE_LAST)
            return "last";
        if (type == TYPE_FILE)
            return "file";
        if (type == TYPE_ANOTHER_PAGE)
            return "page";
        if (type == TYPE_MAILTO)
            return "mailto";
        if (type == TYPE_JAVASCRIPT)
            return "javascript";
        if (type == TYPE_URL)
            return "url";
        throw new IllegalArgumentException("unrecognized type (" + type
                + ")");
    }

    /**
     * A link to the next page in the current sequence, even it doesn't exist
     * yet.
     */
    public static final Object LINK_NEXT = new Object() {
        @Override
        public String toString() {
            return "next";
        }
    };

    /**
     * A link to the previous page in the current sequence, even it doesn't
     * exist yet.
     */
    public static final Object LINK_PREVIOUS = new Object() {
        @Override
        public String toString() {
            return "previous";
        }
    };

    /**
     * A link to the first page in the current sequence, even it doesn't exist
     * yet.
     */
    public static final Object LINK_FIRST = new Object() {
        @Override
        public String toString() {
            return "first";
        }
    };

    /**
     * A link to the last page in the current sequence, even it doesn't exist
     * yet.
     */
    public static final Object LINK_LAST = new Object() {
        @Override
        public String toString() {
            return "last";
        }
    };

    /**
     * The destination of this link.
     */
    Object object;

    /**
     * The number of seconds before pages auto-advance
     */
    float delay;

    /**
     * True if the delay is active.
     */
    boolean delayActive;

    /**
     * When the user selects the link, go somewhere specific in the page.
     */
    String target;

    /**
     * The color of the text to use when drawing links.<br>
     * Null means "use default color".
     */
    Color color;

    /**
     * True if the link should be underlined.
     */
    boolean underline = true;

    /**
     * Creates a new Hyperlink with no destination.
     */
    public Hyperlink() {
        // An empty table changes nothing, so this link keeps the field defaults: no destination, a
        // delay of 0, delay inactive, no target or color, and underlined.
        this(new Hashtable());
    }

    /**
     * Creates a link to the given destination.
     *
     * @param whatItTargets The destination of this link (can be <code>null</code>).
     */
    public Hyperlink(Object whatItTargets) {
        Hashtable table = new Hashtable();
        if (whatItTargets != null)
            table.put(KEY_OBJECT, whatItTargets);
        load(table);
    }

    /**
     * Creates a link with the given attributes.
     *
     * @param whatItTargets This hyperlink goes to something particular. One of
     *                      {@link #LINK_NEXT}, {@link #LINK_FIRST},
     *                      {@link #LINK_LAST}, {@link #LINK_PREVIOUS} , or
     *                      {@link Number} hinting at which page to go to, or
     *                      {@link VisualComponent} precisely specifying where
     *                      the user will be sent. <code>null</code> is the same
     *                      as {@link #TYPE_NONE}
     * @param target        When the user selects the link, go somewhere specific
     *                      in the page (can be <code>null</code>).
     * @param delay         The delay in seconds.
     * @param delayActive   Whether the delay is active.
     * @param color         The color of the text to use when drawing links. Null
     *                      means "use default color".
     * @param underline     True if the link should be underlined.
     */
    public Hyperlink(Object whatItTargets, String target,
                     float delay, boolean delayActive,
                     Color color, boolean underline) {
        Hashtable table = new Hashtable();
        if (whatItTargets != null)
            table.put(KEY_OBJECT, whatItTargets);
        if (target != null)
            table.put(KEY_TARGET, target);
        // Delay, delayActive and underline are always put in the table. This means every field
        // passed in is applied, which clone depends on.
        table.put(KEY_DELAY, new Float(delay));
        table.put(KEY_DELAY_ACTIVE, new Boolean(delayActive));
        if (color != null)
            table.put(KEY_COLOR, color);
        table.put(KEY_UNDERLINE, new Boolean(underline));

        load(table);
    }

    public Hyperlink(Hashtable table) {
        load(table);
    }

    /**
     * @return a new link which a copy of this one
     */
    @Override
    public Object clone() {
        // The destination, color and target are passed by reference, so the copy shares those
        // objects with this link.
        return new Hyperlink(object, target, delay,
                delayActive,
                color, underline);
    }

    @Override
    public int hashCode() {
        // Links that are equal have equal objects and therefore the same type, so hashing on the
        // type alone stays consistent with equals.
        return getType();
    }

    /**
     * @return true if the passed link represents the same information
     * (destination, delay, target and color) as this link.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers the destination, delay, delayActive, target and color. Underline is not
        // compared.
        if (!(obj instanceof Hyperlink))
            return false;
        if (obj == this)
            return true;
        Hyperlink other = (Hyperlink) obj;

        if (!equals(this.object, other.object))
            return false;
        if (this.delay != other.delay)
            return false;
        if (this.delayActive != other.delayActive)
            return false;
        if (!equals(this.target, other.target))
            return false;
        if (!equals(this.color, other.color))
            return false;
        return true;
    }

    private static final boolean equals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null)
            return true;
        if (obj1 == null)
            return false;
        if (obj2 == null)
            return false;
        return obj1.equals(obj2);
    }

    public Object getObject() {
        return object;
    }

    public String getTarget() {
        return target;
    }

    public float getDelay() {
        return delay;
    }

    public boolean isDelayActive() {
        return delayActive;
    }

    public boolean setDelayActive(boolean b) {
        if (b == this.delayActive)
            return false;
        this.delayActive = b;
        return true;
    }

    /**
     * @return The color to draw the underline/text in
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return A hand cursor indicating that this component is a pointer to
     * somewhere else
     */
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    /**
     * @return The type of link (one of the TYPE_XXX constants)
     */
    public int getType() {
        // The order matters here. Sentinels are matched before the instanceof checks, and both
        // Number and VisualComponent count as links to another page.
        if (object == null)
            return TYPE_NONE;
        // An empty string counts as no destination, the same as null.
        if ("".equals(object))
            return TYPE_NONE;
        if (object.equals(LINK_NEXT))
            return TYPE_NEXT;
        if (object.equals(LINK_PREVIOUS))
            return TYPE_PREVIOUS;
        if (object.equals(LINK_FIRST))
            return TYPE_FIRST;
        if (object.equals(LINK_LAST))
            return TYPE_LAST;

        if (object instanceof File)
            return TYPE_FILE;

        if (object instanceof Number)
            return TYPE_ANOTHER_PAGE;

        if (object instanceof VisualComponent)
            return TYPE_ANOTHER_PAGE;

        // Whatever remains is classified by its text. Any '@' makes the link TYPE_MAILTO, and that
        // check runs before the javascript: check. A string that is neither ends up as TYPE_URL.
        String obj = object.toString();

        if (obj.indexOf('@') != -1)
            return TYPE_MAILTO;

        if (obj.startsWith("javascript:"))
            return TYPE_JAVASCRIPT;

        return TYPE_URL;
    }

    public String getUserReadableName() {
        if (object == null)
            return Strings.Get("Links.None");
        if (object.equals(LINK_NEXT))
            return Strings.Get("Links.NextPage");
        if (object.equals(LINK_FIRST))
            return Strings.Get("Links.FirstPage");
        if (object.equals(LINK_PREVIOUS))
            return Strings.Get("Links.PreviousPage");
        if (object.equals(LINK_LAST))
            return Strings.Get("Links.LastPage");
        if (object instanceof File)
            return ((File) object).getName();
        if (object instanceof VisualComponent)
            return ((VisualComponent) object).getName();
        String s = object.toString();
        // The mailto: and javascript: prefixes are stripped for display, so only the address or
        // the script text is shown.
        if (s.startsWith("mailto:"))
            return s.substring("mailto:".length());
        if (s.startsWith("javascript:"))
            return s.substring("javascript:".length());
        return s;
    }

    /**
     * Sets the mount of time (in seconds) to sit at this page before auto-
     * advancing to the next one.
     *
     * @param seconds
     * @return True if this link was actually updated
     */
    public boolean setDelay(float seconds) {
        if (delay == seconds)
            return false;
        delay = seconds;
        return true;
    }

    /**
     * Sets whether the link should be underlined.
     *
     * @param b
     * @return True if this link was actually updated
     */
    public boolean setUnderline(boolean b) {
        if (b == underline)
            return false;
        underline = b;
        return true;
    }

    /**
     * When the user selects the link, go somewhere specific in the page
     *
     * @param target
     * @return True if this link was actually updated
     */
    public boolean setTarget(String target) {
        // The change test is the same as in setObject. Null to non-null, or the reverse, counts as
        // an update, and two non-null values are compared with equals.
        if (this.target == null && target == null)
            return false;

        boolean changed = true;
        if (this.target != null && target != null)
            changed = !this.target.equals(target);

        this.target = target;
        return changed;
    }

    /**
     * The color to use when drawing this link
     *
     * @param newColor The new color to use when drawing this link
     * @return True if this link was actually updated
     */
    public boolean setColor(Color newColor) {
        // The change test is the same as in setTarget: null on exactly one side counts as an
        // update.
        if (color == null && newColor == null)
            return false;

        boolean changed = true;
        if (color != null && newColor != null)
            changed = !color.equals(newColor);

        this.color = newColor;
        return changed;
    }

    /**
     * @return True if the link should be underlined
     */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * Sets the destination object for this hyperlink.
     *
     * @param o
     * @return True if this link was actually updated
     */
    public boolean setObject(Object o) {
        // String destinations are normalized so that the XML form and the live form compare equal.
        // The names "next", "first", "last" and "previous" map to the shared sentinels. Strings
        // with an http:, mailto: or file: prefix become a URL, and file: strings become a File.
        // Anything still a String is then tried as a page ID, so "42" becomes the Long 42. Any
        // other text stays a String.
        if (o instanceof String) {
            String string = (String) o;

            if ("next".equals(string))
                o = LINK_NEXT;
            else if ("first".equals(string))
                o = LINK_FIRST;
            else if ("last".equals(string))
                o = LINK_LAST;
            else if ("previous".equals(string))
                o = LINK_PREVIOUS;
            else {
                // the string may describe a URL, a file or a page id

                if (string.startsWith("http://") || string.startsWith("mailto:") || string.startsWith("file:")) {
                    // If URL or URI parsing fails, the error is printed and o is still the String.
                    // It then falls through to the numeric attempt below.
                    try {
                        URL url = new URL(string);
                        if (string.startsWith("file:"))
                            o = new File(url.toURI());
                        else
                            o = url;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                if (o instanceof String) {
                    try {
                        o = new Long(Long.parseLong((String) o));
                    } catch (NumberFormatException e) {
                        // don't do anything... o should still be a String
                    }
                }
            }
        }

        // An empty string means no destination. This way "" and null both count as unset for the
        // change test.
        if ("".equals(o))
            o = null;

        // The return value reports an actual change. Going from null to non-null, or back, counts
        // as a change. Two non-null values are compared with equals.
        boolean changed;
        if (this.object == null && o == null)
            return false;

        changed = true;
        if (this.object != null && o != null)
            changed = !this.object.equals(o);

        this.object = o;
        return changed;
    }

    /**
     * The link is serialized as its XML text rather than field by field. readObject reparses that
     * text through load, so the destination comes back in the form setObject derives from a
     * string. Sentinels come back as the same instances, a File comes back as a File, a
     * DocumentNode comes back as a Long ID, and http or mailto destinations come back as URLs.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        String xml = toString();

        out.writeObject(xml);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Parser failures are wrapped in an IOException so they fit the readObject contract. The
        // raw text is echoed to stderr first so the input that failed can be seen.
        String xml = (String) in.readObject();

        try {
            load(xml);
        } catch (ParserConfigurationException e) {
            System.err.println("\"" + xml + "\"");
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        } catch (SAXException e) {
            System.err.println("\"" + xml + "\"");
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Loads the content from an XML representation (which can omit the &lt;hyperlink&gt;
     * and header stuff)
     */
    public void load(String xml) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
        // Input without a hyperlink element is taken to be a bare attribute list and wrapped. For
        // example, ' object="next"' becomes '<?xml version="1.0" encoding="UTF-8"?><hyperlink
        // object="next"/>'. Text that already contains "<hyperlink" is parsed as is.
        if (xml.indexOf("<hyperlink") == -1) {
            xml = "<hyperlink" + xml + "/>";
            if (!xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
        }
        load(parseElement(new ByteArrayInputStream(xml.getBytes("UTF-8")),
                true));
    }

    /**
     * The stream is closed in finally whether or not parsing succeeds. Errors from close are
     * ignored so they cannot hide a parse exception.
     */
    private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException, SAXException, IOException {
        try {
            Document dom = DomFactory.parse(is);
            return dom.getDocumentElement();
        } finally {
            if (closeStreamWhenComplete) {
                try {
                    is.close();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns null for a null or empty string. Non-numeric text throws NumberFormatException. The
     * result is always a Float, so "2" gives 2.0f.
     */
    public static Number getNumber(String s) {
        if (s == null || s.length() == 0)
            return null;
        return new Float(Float.parseFloat(s));
    }

    /**
     * Loads values from the passed XML element.
     */
    public void load(Element element) {
        Hashtable t = new Hashtable();

        String t2 = element.getAttribute("target");
        if (t2 != null && t2.length() > 0)
            t.put(KEY_TARGET, t2);

        t2 = element.getAttribute("color");
        if (t2 != null && t2.length() > 0)
            t.put(KEY_COLOR, XMLUtils.parseColor(t2));

        t2 = element.getAttribute("delay-active");
        if (t2 != null && t2.length() > 0)
            t.put(KEY_DELAY_ACTIVE, Boolean.valueOf(t2));

        Number d = getNumber(element.getAttribute("delay"));
        if (d != null)
            t.put(KEY_DELAY, d);

        // The object attribute is always stored, even when absent. DOM getAttribute returns "" for
        // a missing attribute, and setObject turns that into null. So loading an element clears
        // the destination unless one is given.
        String obj = element.getAttribute("object");
        t.put(KEY_OBJECT, obj);

        // A missing underline attribute resets underline to true. By contrast, a missing target,
        // color, delay or delay-active attribute leaves that field as it was.
        t2 = element.getAttribute("underline");
        if (t2 != null && t2.length() > 0)
            t.put(KEY_UNDERLINE, Boolean.valueOf(t2));
        else
            t.put(KEY_UNDERLINE, Boolean.TRUE);

        load(t);
    }

    /**
     * Loads a set of key/values into this link.<br>
     * For any key that isn't specified in the table, no change is made.
     */
    public void load(Hashtable table) {
        // Keys are copied out before being applied. An unrecognized key throws
        // IllegalArgumentException, but keys handled before it have already changed this link. A
        // value of the wrong class for its key throws ClassCastException.
        Enumeration e = table.keys();
        Vector keys = new Vector();
        while (e.hasMoreElements())
            keys.add(e.nextElement());
        for (int a = 0; a < keys.size(); a++) {
            String key = (String) keys.get(a);
            if (KEY_COLOR.equals(key))
                this.setColor((Color) table.get(KEY_COLOR));
            else if (KEY_DELAY.equals(key))
                this.setDelay(((Number) table.get(KEY_DELAY))
                        .floatValue());
            else if (KEY_DELAY_ACTIVE.equals(key))
                this
                        .setDelayActive(((Boolean) table
                                .get(KEY_DELAY_ACTIVE)));
            else if (KEY_OBJECT.equals(key))
                this.setObject(table.get(KEY_OBJECT));
            else if (KEY_TARGET.equals(key))
                this.setTarget((String) table.get(KEY_TARGET));
            else if (KEY_UNDERLINE.equals(key))
                this.setUnderline(((Boolean) table.get(KEY_UNDERLINE)));
            else
                throw new IllegalArgumentException("unrecognized key \""
                        + key + "\"");
        }
    }

    /**
     * Returns a hashtable indicating the key attributes of this hyperlink
     */
    public Hashtable getValues() {
        Hashtable t = new Hashtable();
        if (color != null)
            t.put(KEY_COLOR, color);

        t.put(KEY_DELAY, new Float(this.delay));

        t.put(KEY_DELAY_ACTIVE, new Boolean(this.delayActive));

        t.put(KEY_OBJECT, object);

        if (target != null)
            t.put(KEY_TARGET, target);

        t.put(KEY_UNDERLINE, new Boolean(underline));

        return t;
    }

    /**
     * Returns an XML String based representation of the hyperlink, accurate
     * enough to be read by {@link #load(Element)}
     */
    @Override
    public String toString() {
        return getXML();
    }

    /**
     * Returns an XML String based representation of the hyperlink, accurate
     * enough to be read by {@link #load(Element)}
     */
    public String getXML() {
        try {
            Document dom = DomFactory.newDocument();
            Element rootEle = dom.createElement("hyperlink");
            dom.appendChild(rootEle);

            if (target != null && target.length() > 0)
                rootEle.setAttribute("target", target);

            // Attributes that hold their default values are left out of the XML: delay 0,
            // delay-active false, underline true and null color or target. This keeps the text
            // short, and load(Element) restores the underline default explicitly.
            if (delay != 0)
                rootEle.setAttribute("delay", Float.toString(delay));

            if (delayActive)
                rootEle.setAttribute("delay-active", Boolean
                        .toString(delayActive));

            if (color != null)
                rootEle.setAttribute("color", XMLUtils
                        .describeColor(color));

            if (!underline)
                rootEle.setAttribute("underline", Boolean
                        .toString(underline));

            if (object != null) {
                Object convertedObject = object;
                // Document nodes are written as their numeric ID. On reload, setObject parses that
                // ID back as a Long, which getType reports as TYPE_ANOTHER_PAGE and
                // getResolvedObject looks up by ID.
                if (object instanceof DocumentNode)
                    convertedObject = new Long(((DocumentNode) object)
                            .getID());

                // Files are written as file: URLs so that setObject turns them back into File
                // objects.
                if (object instanceof File)
                    convertedObject = ((File) object).toURI().toURL();

                rootEle.setAttribute("object", convertedObject.toString());
            }

            OutputFormat format = new OutputFormat(dom);
            format.setIndenting(true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            XMLSerializer serializer = new XMLSerializer(bos, format);
            serializer.serialize(dom);

            return new String(bos.toByteArray(),"UTF-8");
        } catch (Exception e) {
            ErrorManager.println(e);
            return "";
        }

    }

    /**
     * @param relativeToCanvas
     * @return If this link is relative to a certain canvas (e.g. the next link)
     * then return that canvas. Otherwise return this link's object (so that if
     * its a File, a URL, etc., it will be returned unchanged)
     */
    public Object getResolvedObject(VisualCanvas relativeToCanvas) {
        // A null canvas is rejected at once because every relative link needs it.
        if (relativeToCanvas == null)
            throw new NullPointerException();
        VisualCanvasGroup group = relativeToCanvas.getCanvasGroup();
        if (group == null)
            throw new NullPointerException();
        // The sentinels are resolved relative to the given canvas within its group, so "next"
        // depends on which canvas is passed.
        if (LINK_NEXT.equals(object))
            return group.getNextCanvas(relativeToCanvas);
        if (LINK_PREVIOUS.equals(object))
            return group.getPreviousCanvas(relativeToCanvas);
        if (LINK_FIRST.equals(object))
            return group.getFirstCanvas();
        if (LINK_LAST.equals(object))
            return group.getLastCanvas();

        // A numeric destination is treated as a document object ID and looked up in the group's
        // document.
        if (object instanceof Number)
            return group.getDocument().getObjectByID(
                    ((Number) object).longValue());

        return object;
    }

    /**
     * @return True if this link is a simple navigation link, such as Next and
     * First.
     */
    public boolean isNavigationLinkType() {
        int type = getType();
        return type == TYPE_NEXT || type == TYPE_PREVIOUS
                || type == TYPE_FIRST || type == TYPE_LAST;
    }

}
