package com.t4l.visual.netcast;

import com.obberex.geom.AreaX;
import com.t4l.Tech4Learning;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualNetcast extends AbstractVisualGroup implements BackgroundFillable, Fillable, HasText {

    public static final long serialVersionUID = -4683474669121029878L;
    
    /*************  Key identifiers for netcast dictionary values.  *************/
    /* Link of this netcast. */
    public static String LINK = "netcast_link";
    /* General description of the site associated with this publish. */
    public static String DESCRIPTION = "netcast_description";
    /* Copyright holders of the published revision. */
    public static String COPYRIGHT = "netcast_copyright";
    /* Author of the published revision. */
    public static String AUTHOR = "netcast_author";
    /* Contact email for questions about this netcast. */
    public static String EMAIL = "netcast_email";
    /* Image for this podcast. */
    public static String IMAGE = "netcast_image";
    /* Date of publish. */
    public static String PUBDATE = "netcast_pubdate";

    /**
     * The channel of episodes.  This is really kind of redundant right now, because
     * the reference is available also through the scroll pane, but this is here
     * just to make it much easier/cleaner to handle redundant cases.
     */
    VisualNetcastChannel channel;

    /**
     * The scroll pane to display the episode list.
     */
    VisualScrollPane scroll;

    /**
     * The field that displays the subscription links.
     */
    VisualTable subscribeTable;
    
    float preferredTextWidth = 1;
    
    /*************  Key identifiers for various netcast dictionary values.  *************/
    private static String SUBSCRIBE_POD_KEY = "Subscribe_Podcast";
    private static String SUBSCRIBE_RSS_KEY = "Subscribe_RSS";
    /** Whether the subscription links should be shown. */
    private static String SHOW_SUBSCRIPTION_KEY = "show.subscription";

    Font buttonFont;
    
    /*************  Initialization  *************/
    /**
     * Creates a new VisualNetcast with an empty channel in a scroll pane
     * and a subscription table, using the default layout.
     */
    public VisualNetcast() {
        // Children are fixed by position: index 0 is the scroll pane wrapping the channel, index 1
        // is the subscribe table. assign, paint and layout code all rely on this order.
        super(new Object[] {
            VisualScrollPane
                .create(new VisualNetcastChannel((VisualNetcast)null), false, true, null),
            new VisualTable(1, 4) },
            null, null, null);
        scroll = (VisualScrollPane)getChildAt(0);
        channel = (VisualNetcastChannel)scroll.getChildAt(0);
        channel.setNetcast(this);
        channel.resizeToScrollingPane(scroll.getBounds(false, false));
        subscribeTable = (VisualTable)getChildAt(1);
        // The table cells must be filled before layout, since layout sizes the columns from
        // preferredTextWidth, which installButtons measures.
        installButtons();
        layout(null);
    }

    /**
     * Creates a new VisualNetcast copying the one provided.
     * 
     * @param x  VisualNetcast to duplicate.
     */
    public VisualNetcast(VisualNetcast x) {
        this();
        assign(x);
    }
    
    /**
     * Builds a netcast from stored children. The scroll pane among obj supplies scroll and
     * channel; the subscribe table is never read from the stream but always created fresh and
     * appended last.
     */
    public VisualNetcast(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
        boolean wasLocked = false;
        if (docReader != null) {
            // Keys are loaded first so the stored lock state is known; the object is unlocked
            // while children are added and the lock is restored at the end.
            loadKeys(docReader, resources);
            wasLocked = isLocked();
            setLocked(false);
        }

        /* Set all the properties specified in the stream. */
        if (groupProperties != null) {
            Enumeration keys = groupProperties.keys();
            while (keys.hasMoreElements()) {
                // A property that cannot be applied is skipped so one bad value does not stop
                // loading the rest.
                try {
                    String key = (String)keys.nextElement();
                    Object value = groupProperties.get(key);
                    setValue(key, value, true);
                } catch (Exception e) {
                }
            }
        }
        
        Rectangle2D r = getBounds();
        DocumentNode parent = null;
        Vector kiddos = new Vector();
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                // Null entries are allowed and skipped; any other non-member aborts construction.
                if (!(obj[i] instanceof VisualMember) && (obj[i] != null)) {
                    throw new IllegalArgumentException(
                        "At least one of the objects being grouped was not a VisualMember.  The object at index "
                            + i + " was a " + obj[i].getClass().getName() + ".");
                }
                if (obj[i] instanceof VisualMember) {
                    try {
                        DocumentNode p = ((VisualMember)obj[i]).getParent();
                        if (p != null) {
                            if (parent == null) {
                                parent = p;
                            } else if (parent != p) {
                                // All grouped members must share one parent; each is detached from
                                // that parent before being added here.
                                throw new IllegalArgumentException(
                                    "When grouping objects, all the objects being grouped must have the same parent.");
                            }
                            p.remove((VisualMember)obj[i]);
                        }
                        if (obj[i] instanceof VisualScrollPane) {
                            scroll = (VisualScrollPane)obj[i];
                            channel = (VisualNetcastChannel)scroll.getChildAt(0);
                        }
                        kiddos.add(obj[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        subscribeTable = new VisualTable(1, 4);
        installButtons();
        kiddos.add(subscribeTable);
        addAll(-1, kiddos);
        layout(r);
        clearCachedInfo();
        recalculateOutline();
        setLocked(wasLocked);
    }

    /**
     * Same adoption steps as the stream constructor, for a parsed XML tag; group properties are
     * not applied here.
     */
    public VisualNetcast(Object[] obj, XMLTag tag, Hashtable resources) {
        boolean wasLocked = false;
        if (tag != null) {
            loadKeys(tag, resources);
            wasLocked = isLocked();
            setLocked(false);
        }

        Rectangle2D r = getBounds();
        DocumentNode parent = null;
        Vector kiddos = new Vector();
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                if (!(obj[i] instanceof VisualMember) && (obj[i] != null)) {
                    throw new IllegalArgumentException(
                        "At least one of the objects being grouped was not a VisualMember.  The object at index "
                            + i + " was a " + obj[i].getClass().getName() + ".");
                }
                if (obj[i] instanceof VisualMember) {
                    try {
                        DocumentNode p = ((VisualMember)obj[i]).getParent();
                        if (p != null) {
                            if (parent == null) {
                                parent = p;
                            } else if (parent != p) {
                                throw new IllegalArgumentException(
                                    "When grouping objects, all the objects being grouped must have the same parent.");
                            }
                            p.remove((VisualMember)obj[i]);
                        }
                        if (obj[i] instanceof VisualScrollPane) {
                            scroll = (VisualScrollPane)obj[i];
                            channel = (VisualNetcastChannel)scroll.getChildAt(0);
                        }
                        kiddos.add(obj[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        subscribeTable = new VisualTable(1, 4);
        installButtons();
        kiddos.add(subscribeTable);
        addAll(-1, kiddos);
        layout(r);
        clearCachedInfo();
        recalculateOutline();
        setLocked(wasLocked);
    }
    
    transient Locale myLocale = Locale.getDefault();
    transient BufferedImage alertImage;

    /**
     * Called when the locale changes.  Refreshes the localized names, links
     * and labels of the subscription buttons.
     * 
     * @param l  The new locale, which should be used now.
     */
    @Override
    public void updateLocale(Locale l) {
        super.updateLocale(l);
        // Work is only redone when the locale really changes; a null myLocale, which is transient
        // and so null after deserialization, forces a refresh.
        if (myLocale == null || !myLocale.equals(l)) {
            if (buttonFont == null) {
                buttonFont = new Font("Arial", Font.PLAIN, 13);
            }
            // Cell (0,0) holds the podcast icon and (2,0) the RSS icon; (1,0) and (3,0) are text
            // cells whose first child is a text box. Each is unlocked only for the update and its
            // lock state restored.
            VisualMember sPod = subscribeTable.getChildAt(0, 0);
            boolean wasPodLocked = sPod.isLocked();
            sPod.setLocked(false);
            sPod.setName(Strings.Get("subscribeNetcastTip"));
            sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
            // The icon links only raise an alert with the localized playback error text.
            sPod.setLink(new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')"));
            sPod.setValue("tableHAlign", new Float(1));
            sPod.setLocked(wasPodLocked);

            VisualMember sRSS = subscribeTable.getChildAt(2, 0);
            boolean wasRssLocked = sRSS.isLocked();
            sRSS.setLocked(false);
            sRSS.setName(Strings.Get("subscribeRSSTip"));
            sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
            sRSS.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')"));
            sRSS.setValue("tableHAlign", new Float(1));
            sRSS.setLocked(wasRssLocked);
            
            String text = Strings.Get("subscribeNetcastButton");
            VisualTextBox vtb1 = (VisualTextBox)subscribeTable.getChildAt(1, 0).getChildAt(0);
            boolean wasVtb1Locked = vtb1.isLocked();
            vtb1.setLocked(false);
            vtb1.setText(text);
            vtb1.setFont(buttonFont);
            vtb1.setLink( new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')",
                null, 0, false, Color.black, false) );
            vtb1.setLocked(wasVtb1Locked);
            VisualTextBox vtb2 = (VisualTextBox)subscribeTable.getChildAt(3, 0).getChildAt(0);
            boolean wasVtb2Locked = vtb2.isLocked();
            vtb2.setLocked(false);
            vtb2.setText(text);
            vtb2.setFont(buttonFont);
            vtb2.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')",
                    null, 0, false, Color.black, false));
            vtb2.setLocked(wasVtb2Locked);
            FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
            // The label width is measured with an identity transform; note this adds 2 units while
            // installButtons adds 5.
            preferredTextWidth = vtb1.getTextBox().getWidth(frc) + 2f;
            myLocale = l;
        }
    }
    
    private void installButtons() {
        // Bounds are taken before the icons are added so layout keeps the current frame.
        Rectangle2D r = getBounds();
        try {
            if (buttonFont == null) {
                buttonFont = new Font("Arial", Font.PLAIN, 13);
            }
            /* Set the properties of the subscription labels. */

            VisualMember sPod = VisualMember
                .createVisualMember(VisualNetcast.class.getResource("resources/pod_icon.snippet"), null)[0];
            sPod.setName(Strings.Get("subscribeNetcastTip"));
            VisualMember sRSS = VisualMember
                .createVisualMember(VisualNetcast.class.getResource("resources/rss_icon.snippet"), null)[0];
            sRSS.setName(Strings.Get("subscribeRSSTip"));

            Rectangle2D r1 = sPod.getBounds();

            FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
            
            String text = Strings.Get("subscribeNetcastButton");
            VisualTextBox vtb1 = (VisualTextBox)subscribeTable.getChildAt(1, 0).getChildAt(0);
            vtb1.setText(text);
            vtb1.setInsets(new Insets(0,0,0,0));
            vtb1.setFont(buttonFont);
            vtb1.setVerticalAlignment(0);
            vtb1.setLink(new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')",
                null, 0, false, Color.black, false));
            VisualTextBox vtb2 = (VisualTextBox)subscribeTable.getChildAt(3, 0).getChildAt(0);
            vtb2.setText(text);
            vtb2.setInsets(new Insets(0,0,0,0));
            vtb2.setFont(buttonFont);
            vtb2.setVerticalAlignment(0);
            vtb2.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')",
                    null, 0, false, Color.black, false));
            // Both labels share the same text, so the first label's width plus 5 units serves for
            // sizing the label column.
            preferredTextWidth = vtb1.getTextBox().getWidth(frc) + 5;
            
            float h = (float)r1.getHeight();

            sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
            sPod.setLink( new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')") );
            sPod.setValue("tableHAlign", new Float(1));        
            sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
            sRSS.setLink( new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')") );
            sRSS.setValue("tableHAlign", new Float(1));        
            subscribeTable.add(sPod, 0, 0);
            subscribeTable.add(sRSS, 2, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        layout(r);
        setDirty(true);
        clearCachedShapes(true);
    }

    /**
     * Overrides VisualComponent.cloneNode() to return a VisualNetcast.
     * 
     * @see com.t4l.tree.DocumentNode#cloneNode()
     */
    public DocumentNode cloneNode() {
        return new VisualNetcast(this);
    }

    public void assign(Object obj) {
        super.assign(obj);
        // After copying, the fields are re-read from child positions 0 and 1 so they point at this
        // object's own children, and the channel is told its new owner.
        scroll = (VisualScrollPane)getChildAt(0);
        channel = (VisualNetcastChannel)scroll.getChildAt(0);
        channel.setNetcast(this);
        subscribeTable = (VisualTable)getChildAt(1);
    }

    /**
     * Returns the alignment of the VisualNetcast.
     *
     * @return  The current alignment.
     */
    public int getAlignment() {
        return 0;
    }
    
    /**
     * <b>Unsupported operation</b>
     * @param i  Ignored parameter.
     */
    public void setAlignment(int i) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the channel contained by this netcast.  A channel can
     * be thought of as a container of one episode or a number of episodes.
     *
     * @return  The channel for this netcast.
     */
    public VisualNetcastChannel getChannel() {
        return channel;
    }

    /**
     * Toggles the visibility of the subscription links.
     *
     * @param b  Whether the subscription links should be shown.
     */
    public void setSubscriptionLinksVisible(boolean b) {
        Rectangle2D r = getBounds();
        // Stores the setting, then lays out again on the current bounds so the scroll pane grows
        // or shrinks by the strip height.
        setValue(SHOW_SUBSCRIPTION_KEY, new Boolean(b));
        layout(r);
    }
    
    /**
     * Returns whether the subscription links should be visible.
     * 
     * @return  Whether the subscription links should be visible.
     */
    public boolean isSubscriptionLinksVisible() {
        Object o = getValue(SHOW_SUBSCRIPTION_KEY);
        // Links are shown unless the setting has been stored as false.
        if (o == null) return true;
        return ((Boolean)o).booleanValue();
    }

    /**
     * Returns whether this netcast can be published as a podcast, that is, whether
     * every episode's file is accepted by the podcast file filter.
     *
     * @return  Whether the user can publish this as a podcast.
     */
    public boolean isPodcastAvailable() {
        // Only episodes are checked; other children are ignored. An empty channel counts as
        // podcast-ready.
        for (int i = 0; i < channel.getChildCount(); i++) {
            if (! (channel.getChildAt(i) instanceof VisualNetcastEpisode) ) continue;
            VisualNetcastEpisode m = (VisualNetcastEpisode)channel.getChildAt(i);
            boolean accepts = Tech4Learning.getPodcastFileFilter().accept(m.getFile());
            if (!accepts) return false;
        }
        return true;
    }

    /**
     * Adds a new VisualNetcastEpisode to the channel list.
     * 
     * @param episode  VisualNetcastEpisode to add.
     */
    public void add(VisualNetcastEpisode episode) {
        channel.add(episode);
    }

    /**
     * Returns whether the contents of the VisualNetcast scale proportionally.
     * VisualNetcasts cannot be scaled proportionally.
     *
     * @return  Whether the object should scale its children proportionally.
     */
    public boolean scalesProportionally() {
        return false;
    }
    
    /**
     * Returns whether this object can be ungrouped.  VisualNetcasts cannot be ungrouped.
     *
     * @return  Whether this component can be ungrouped.
     */
    public boolean isUngroupable() {
        return false;
    }
    
    /**
     * Updates the visibility of the subscribe table from the stored setting.
     */
    public synchronized void clearCachedInfo() {
        // Keeps the table's visibility in step with the stored setting; the table may still be
        // null while the stream constructors run.
        boolean b = isSubscriptionLinksVisible();
        if (subscribeTable != null) subscribeTable.setVisible(b);
    }

    public void paintMember(float frame, Graphics2D g) {
        // The background fill covers only the scroll pane area, not the subscribe strip.
        Rectangle2D bounds = scroll.getBounds(false, false);
        if (isBackgroundFillActive()) {
            Paint fill = getBackgroundFill();
            if (fill != null) {
                g.setPaint(fill);
                g.fill(bounds);
            }
        }
        super.paintMember(frame, g);
    }
    
    protected synchronized void paintMemberChildren(float frame, Graphics g, boolean previewMode) {
        boolean podcastable = isPodcastAvailable();
        // The podcast icon and its label are hidden whenever any episode's file is not accepted
        // for podcasts; the RSS cells are left as they are.
        VisualMember podImage = subscribeTable.getChildAt(0, 0);
        podImage.setVisible(podcastable);
        subscribeTable.getChildAt(1, 0).setVisible(podcastable);
        super.paintMemberChildren(frame, g, previewMode);
        Rectangle2D bounds = scroll.getBounds(false, false);
        g.setColor(Color.black);
        ((Graphics2D)g).setStroke(new BasicStroke(1));
        ((Graphics2D)g).draw(bounds);
        // Drawn last so the warning sits above the children and the border.
        paintAlertImage((Graphics2D)g);
    }
    
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
        /* Remove the table before printing. */
        remove(subscribeTable);
        // Write the group without the subscribe table, then re-add it, so the saved document never
        // holds the table; the stream constructors build a fresh one on load. If the super call
        // throws, the table stays removed.
        super.outputXML(writer, rm);
        add(subscribeTable);
    }

    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        /* Remove the table before printing. */
        remove(subscribeTable);
        // Same removal as the stream writer: the table is rebuilt by installButtons on load, so it
        // is left out of the output and restored afterwards.
        super.outputXML(out, offset, rm);
        add(subscribeTable);
    }

    /**
     * Returns the XML object type for this type of frame.
     * 
     * @return  The text representation of this object for XML purposes.
     */
    public String getXMLObjectType() {
        return "netcast";
    }

    /**
     * Lays out the childen of the VisualNetcast.
     * 
     * @param r  The rect where the object should be drawn.
     */
    private void layout(Rectangle2D r) {
        // With no rectangle (new object) the default frame is 200x250 at the origin.
        if (r == null) r = new Rectangle2D.Float(0, 0, 200, 250);

        boolean b = isSubscriptionLinksVisible();
        int buttonWidth = b ? 28 : 0;
        int buttonHeight = b ? 28 : 0;
        // Width and height are never laid out below 200, so a smaller requested rectangle grows to
        // 200x200.
        float w = (float)Math.max(r.getWidth(), 200.0);
        float h = (float)Math.max(r.getHeight(), 200.0);
        float x = (float)r.getX();
        float y = (float)r.getY();

        VisualCanvas vc = getCanvas();
        // When the canvas constrains children, the netcast is pulled back so its bottom and right
        // edges stay inside the canvas; it may then start at a negative x or y if it is larger
        // than the canvas.
        if (vc != null && vc.isConstrainingChildren()) {
            if (y+h > vc.getHeight()) y = vc.getHeight() - h;
            if (x+w > vc.getWidth()) x = vc.getWidth() - w;
        }

        // The scroll pane takes the full width and everything above the button strip; with links
        // hidden buttonHeight is 0, so it fills the whole rectangle.
        Rectangle2D r2 = new Rectangle2D.Float(x, y, w, h - buttonHeight);
        /* Lay out the scroll pane. */
        setBounds(scroll, r2);
        /* The subscribe table. */
        subscribeTable.setVisible(b);

        if (b) {
            // The button strip is a band buttonHeight tall along the bottom edge of the rectangle.
            r2.setRect(x, y+h-buttonHeight, w, buttonHeight);
            subscribeTable.setUntransformedBounds(r2);
            subscribeTable.setStrokeActive(false);
            float [] colpercents = new float[4];
            colpercents[0] = buttonWidth/(w*1f);
            colpercents[2] = buttonWidth/(w*1f);
            // The label column gets the measured label width plus 7 units of slack, as a fraction
            // of the total width.
            colpercents[3] = (preferredTextWidth + 7)/(w*1f);
            // The text column takes whatever width is left after the two 28-unit icon columns and
            // the label column. Example: w = 200 and preferredTextWidth = 60 give 0.14, 0.14 and
            // 0.335, leaving 0.385 for column 1.
            colpercents[1] = 1 - colpercents[0] - colpercents[2] - colpercents[3];
            subscribeTable.setColPercents(colpercents);
        }
        clearCachedShapes(true);
    }
    
    /**
     * Resizes a member and moves it around to fit inside the rectangle definition.
     * 
     * @param m  The member to be modified.
     * @param r  The shape that the member should fit.
     */
    private static void setBounds(VisualMember m, Rectangle2D r) {
        // Moves and scales the member by mapping its current bounds onto r, so the member's
        // existing transform is kept and composed rather than replaced.
        Rectangle2D orig = m.getBounds();
        RectangularTransform transform = new RectangularTransform(orig, r);
        m.transform(transform);
    }
    
    /**
     * Sets the bounds of the object, using the rect specification
     * mechanism.
     * 
     * @param r  The rectangle shape that should be used to lay out this
     *           VisualNetcast.
     */
    public void setUntransformedBounds(Rectangle2D r) {
        layout(r);
    }
    
    /**
     * Moves the VisualNetcast by the stated amount in both x and y.
     *
     * @param dx  The amount to move in X.
     * @param dy  The amount to move in Y.
     */
    public void translateMember(double dx, double dy) {
        // Moves by shifting the untransformed frame and running a full layout, so the canvas
        // constraint in layout still applies.
        Rectangle2D r = getUntransformedBounds();
        r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
        setUntransformedBounds(r);
    }
    
    /**
     * Returns the fill color of the channel.
     *
     * @return  The fill color of the text.
     */
    public Paint getFill() {
        return channel.getFill();
    }

    /**
     * Sets the fill color of the channel.
     *
     * @param paint  The new fill color.
     */
    public void setFill(Paint paint) {
        channel.setFill(paint);
    }

    /**
     * Returns the font of the channel.
     *
     * @return  The font of the text.
     */
    public Font getFont() {
        return channel.getFont();
    }

    /**
     * Returns the size of the font of the channel.
     *
     * @return  The size of the font.
     */
    public float getFontSize() {
        return channel.getFontSize();
    }

    /**
     * Returns the underlined status of the channel.
     *
     * @return  The underlined status of the font.
     */
    public boolean isFontUnderline() {
        return channel.isFontUnderline();
    }

    /**
     * Sets the font of the channel.
     *
     * @param font    New font to assign to the text.
     */
    public void setFont(Font font) {
        channel.setFont(font);
    }

    /**
     * Sets the bold status of the font of the channel.
     *
     * @param b  New bold status.
     */
    public void setFontBold(boolean b) {
        channel.setFontBold(b);
    }
    
    /**
     * Not supported; throws UnsupportedOperationException if b is true.
     */
    public void setFontStrikeThrough(boolean b) {
        if (b) throw new UnsupportedOperationException();
    }

    /**
     * Not supported; throws UnsupportedOperationException if b is true.
     */
    public void setFontSubscript(boolean b) {
        if (b) throw new UnsupportedOperationException();
    }

    /**
     * Not supported; throws UnsupportedOperationException if b is true.
     */
    public void setFontSuperscript(boolean b) {
        if (b) throw new UnsupportedOperationException();
    }

    /**
     * Not supported. since there is no strike-through
     */
    public boolean isFontStrikeThrough() {
        return false;
    }

    /**
     * Not supported. since there is no subscript.
     */
    public boolean isFontSubscript() {
        return false;
    }

    /**
     * Not supported. since there is no superscript.
     */
    public boolean isFontSuperscript() {
        return false;
    }
    
    /**
     * Sets the italics status of the font of the channel.
     *
     * @param b  New italics status.
     */
    public void setFontItalic(boolean b) {
        channel.setFontItalic(b);
    }

    /**
     * Sets the font name of the channel.
     *
     * @param name  New name for the font.
     */
    public void setFontName(String name) {
        channel.setFontName(name);
    }

    /**
     * Sets the font size of the channel.
     *
     * @param f   New font size.
     */
    public void setFontSize(float f) {
        channel.setFontSize(f);
    }

    /**
     * Sets the font underline status of the channel.
     *
     * @param b  New underline status.
     */
    public void setFontUnderline(boolean b) {
        channel.setFontUnderline(b);
    }

    /**
     * Returns the fill color behind the main body of the VisualNetcast.
     * 
     * @return  The fill color behind the main body of the VisualNetcast.
     */
    public Color getBackgroundFill() {
        return scroll.getBackgroundFill();
    }

    /**
     * Returns whether the background fill of VisualNetcast is active.
     *
     * @return  Whether background fill for VisualNetcast is active.
     */
    public boolean isBackgroundFillActive() {
        return scroll.isBackgroundFillActive();
    }


    public synchronized void recalculateOutline() {
        boolean wasLocked = isLocked();
        setLocked(false);
        try {
            // An empty group gets an empty rectangle as its outline.
            if (getChildCount() == 0) {
                setValue("untransformed member outline", new GeneralPath(new Rectangle()));
                return;
            }

            Rectangle2D rectBounds = null;
            
            AreaX scratch = new AreaX();
            for (int a = 0; a < getChildCount(); a++) {
                VisualMember obj = (VisualMember)getChildAt(a);
                // The outline is the union of the bounding boxes of the visible children in their
                // transformed positions, not their exact shapes. Hidden children, such as a hidden
                // subscribe table, do not count.
                Shape newShape = obj.getUntransformedOutline(false);
                if (obj.isVisible()) {
                    AffineTransform t = obj.getTransform();
                    scratch = new AreaX(newShape);
                    scratch.transform(t);
                    if (rectBounds == null) rectBounds = scratch.getBounds2D();
                    else {
                        Rectangle2D.union(rectBounds, scratch.getBounds2D(), rectBounds);
                    }
                }
            }
            // If no child is visible, rectBounds is still null here.
            setValue("untransformed member outline", new GeneralPath(rectBounds));
        } finally {
            setLocked(wasLocked);
        }
    }

    /**
     * Sets the fill color behind the main body of the VisualNetcast.
     * 
     * @param paint  The new fill color behind the main body of the VisualNetcast.
     */
    public void setBackgroundFill(Color paint) {
        scroll.setBackgroundFill(paint);
    }

    /**
     * Sets whether the background fill of the VisualNetcast is active.
     *
     * @param b  Whether the background fill is active.
     * 
     */
    public void setBackgroundFillActive(boolean b) {
        scroll.setBackgroundFillActive(b);
    }

    /**
     * Not supported, so always return null.
     */
    public AttributeSet getAttributes() {
        return null;
    }

    /**
     * Not supported, so do nothing.
     */
    public void setAttributes(AttributeSet set) { }

    public boolean setValue(String key, Object o) {
        boolean returnVal = super.setValue(key, o);
        // A changed id is pushed to the channel by linking it to this netcast again.
        if ("id".equals(key) && channel != null) channel.setNetcast(this);
        return returnVal;
    }

    public void paintAlertImage(Graphics2D g) {
        // The warning is only painted when the rendering hint asks for editing controls, so it
        // never shows in exported output.
        boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
        if (!paintingControls) return;
        String link = getChannel().getNetcastLink();
        // The warning appears for web publishing when no netcast link is set.
        if (getChannel().getPublishType().equals("WEB") && (link == null || link.length() == 0)) {
            if (alertImage == null) alertImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
            if (alertImage != null) {
                Rectangle2D r = getBounds();
                AffineTransform originalTransform = g.getTransform();
                AffineTransform nt = new AffineTransform(originalTransform);
                nt.translate(r.getX(), r.getY());
                // Scaling by the inverse of the current scale draws the icon at its pixel size, 5
                // pixels in from the top-left corner, whatever the zoom.
                nt.scale(1/originalTransform.getScaleX(), 1/originalTransform.getScaleY());
                g.setTransform(nt);
                g.drawImage(alertImage, 5, 5, null);
                g.setTransform(originalTransform);
            }
        }
    }

    /**
     * Returns the subscribe table that shows the podcast and rss links.
     * 
     * @return  The subscribe table.
     */
    public VisualTable getSubscribeTable() {
        return subscribeTable;
    }
    
    /**
     * Returns the scroll pane of the VisualNetcast.
     * 
     * @return  The scroll pane of the VisualNetcast.
     */
    public VisualScrollPane getScroll(){
        return scroll;
    }
}
