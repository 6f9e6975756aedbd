package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.online.K12Share;
import com.t4l.tree.DocumentNode;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

/**
 * The VisualNetcastChannel is a container containing VisualNetcastEpisodes and corresponding meta-data
 * (author, email, link, copyright, publication date, etc).
 */
public class VisualNetcastChannel extends VisualMember implements Serializable {

	/**
	 * Fixed so serialized channels stay readable; writeObject and readObject hand the field data
	 * to the superclass's data methods.
	 */
	public static final long serialVersionUID = -7593524644476965855L;

	/**
	 * Value key for the channel's bounding shape; getUntransformedBounds turns whatever is stored
	 * here into a Rectangle2D.
	 */
	public static final String BOUNDS_KEY = "bounds";

	public static String FILL_KEY = "fill";

	public static String BACKGROUND_FILL_KEY = "background.fill";

	/**
	 * Value key for the Boolean that decides whether paintMember fills the background; an absent
	 * value counts as false.
	 */
	public static String FILL_ACTIVE_KEY = "fill active";

	public static String FONT_FAMILY_KEY = "font family";

	public static String FONT_SIZE_KEY = "font size";

	/**
	 * Value key for the publish type; getPublishType supplies a default of K12_SHARE or WEB when
	 * nothing is stored.
	 */
	private static final String PUBLISH_TYPE_KEY = "publish type";

	/**
	 * Starting bounds for a new channel: 200 wide and 1 high at the origin, with the height later
	 * set from the episodes. Callers clone it before use because a Rectangle2D is mutable.
	 */
	public static final Rectangle2D PREFERRED_EPISODE_SIZE = new Rectangle2D.Double(0, 0, 200,
			1);

	/**
	 * Space added above and below each episode, so each episode takes its height plus twice this
	 * value; for example, a 30-high episode uses 38.
	 */
	public static final double PREFERRED_PADDING = 4;

	public static final String K12_SHARE = "K12_SHARE";

	public static final String WEB = "WEB";

	/**
	 * Decoded netcast image, kept only in memory; it is transient, so getNetcastImage rebuilds it
	 * from the stored values after deserialization.
	 */
	transient BufferedImage netcastImage;

	/**
	 * Last font built by getFont, reused while the stored family and size still match it.
	 */
	private transient Font cacheFont;

	/**
	 * Records the netcast by its ID rather than by reference, so getNetcast looks it up through
	 * the canvas document; a null netcast leaves the value unset.
	 */
	public VisualNetcastChannel(VisualNetcast netcast) {
		if (netcast != null) {
			setValue("netcast", new Long(netcast.getID()));
		}

		// The constant is cloned so later changes to this member's bounds cannot alter the shared
		// rectangle.
		setBounds((Rectangle2D) PREFERRED_EPISODE_SIZE.clone());
		updateChildrenBounds();
	}

	public VisualNetcastChannel(VisualNetcastChannel channel) {
		assign(channel);
	}

	/**
	 * Parses a channel from a StAX stream positioned inside its element, checking for cancellation
	 * before loading keys and again after reading the children.
	 */
	public VisualNetcastChannel(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}

		loadKeys(docReader, resources);

		Vector members = new Vector();

		try {
			// childNode tracks whether the reader is inside a nested child element, so the loop
			// stops only at the closing child tag that belongs to this channel itself.
			for (boolean childNode = false; docReader.hasNext();) {

				// The event is peeked first so the channel's own closing tag stays on the stream
				// for the caller to consume.
				XMLEvent e = docReader.peek();

				if (e.isEndElement()) {
					EndElement ee = e.asEndElement();
					if (!childNode && ee.getName().getLocalPart().equals("child")) {
						// End of this channel's own child element
						break;
					}
				}

				e = docReader.nextEvent();

				if (e.isStartElement()) {
					StartElement startElement = e.asStartElement();
					if (startElement.getName().getLocalPart().equals("child")) {
						childNode = true;
						// Each nested child element goes to the shared factory, which builds the
						// matching member type from the reader.
						VisualMember member = VisualMember.createVisualMember(docReader, resources, null);

						members.add(member);

						// Image members are asked to resample their cached preview right after
						// they are loaded.
						if (member instanceof VisualImage) {
							((VisualImage) member).resampleCachedPreview(true);
						}
					}
				} else if (e.isEndElement()) {
					EndElement endElement = e.asEndElement();
					if (endElement.getName().getLocalPart().equals("child")) {
						childNode = false;
					}
				}
			}
		} catch (XMLStreamException e) {
			// A stream error stops parsing but keeps the members read so far; the exception is
			// only printed.
			e.printStackTrace();
		}

		// Children are added in one batch once parsing ends and are then positioned by
		// updateChildrenBounds.
		addAll(-1, members);

		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode m = (VisualNetcastEpisode) getChildAt(i);
			}
		}

		updateChildrenBounds();
	}

	/**
	 * Builds the channel from an already parsed tag tree. Only direct subtags named child,
	 * compared case-insensitively, become members; other subtags are left for loadKeys.
	 */
	public VisualNetcastChannel(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}

		loadKeys(tag, resources);

		Vector members = new Vector();

		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (t.getName().toLowerCase().equals("child")) {
				VisualMember member = VisualMember.createVisualMember(t, resources, null);

				members.add(member);
			}
		}

		addAll(-1, members);

		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode m = (VisualNetcastEpisode) getChildAt(i);
			}
		}

		updateChildrenBounds();
	}

	/**
	 * Copies member state from the argument first and then restacks the copied episodes. An
	 * argument that is not a channel throws IllegalArgumentException only after assignMember has
	 * already run.
	 */
	public void assign(Object obj) {
		assignMember((VisualMember) obj, true);

		if (obj instanceof VisualNetcastChannel) {
			VisualNetcastChannel t = (VisualNetcastChannel) obj;
			updateChildrenBounds();
		} else {
			throw new IllegalArgumentException("Was expecting a VisualNetcast, instead received a "
					+ obj.getClass().getName());
		}
	}

	/**
	 * Returns a copy of the stored bounds, so callers may change it freely. A non-rectangular
	 * shape is replaced by its MiscAWT.getBounds result and stored back, so that conversion
	 * happens only once.
	 */
	public Rectangle2D getUntransformedBounds() {
		Shape s = (Shape) getValue(BOUNDS_KEY);

		// Check and make sure the bounds is a Rectangle2D
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setValue(BOUNDS_KEY, s);
		}

		Rectangle2D r = (Rectangle2D) s;

		return (Rectangle2D) r.clone();
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getBounds();
	}

	/**
	 * Reuses dest when one is given, clearing it and setting even-odd winding; a fresh path keeps
	 * the GeneralPath default of non-zero winding. The stored bounds shape is then appended.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}

		Shape s = (Shape) getValue(BOUNDS_KEY);

		dest.append(s, true);

		return dest;
	}

	/**
	 * Stacks episodes top to bottom from the channel's Y, each at the channel's X and sized for
	 * the channel width. Every child must be a VisualNetcastEpisode, since each is cast without a
	 * check. With Y at 10 and episodes 30 and 20 high, the tops land at 14 and 52, and y ends at
	 * 76.
	 */
	protected void updateChildrenBounds() {

		Rectangle2D r = getBounds();

		float w = (float) r.getWidth();

		float y = (float) r.getY();
		for (int i = 0; i < getChildCount(); i++) {

			y += PREFERRED_PADDING;

			VisualNetcastEpisode e = (VisualNetcastEpisode) getChildAt(i);

			e.setTextBox(null);

			// The episode chooses its own size for width w; only its position is overridden below,
			// so the episode keeps whatever width it reports.
			Rectangle2D r2 = e.getBounds(false, w);

			r2.setFrame(r.getX(), y, r2.getWidth(), r2.getHeight());

			e.setBounds(r2);

			y += PREFERRED_PADDING;

			y += (float) r2.getHeight();
		}

		return;
	}

	/**
	 * Draws the whole channel including its episodes, because paintMemberChildren is empty; the
	 * frame argument is not used here.
	 */
	public void paintMember(float frame, Graphics2D g) {

		Rectangle2D bounds = getBounds();

		if (isBackgroundFillActive()) {
			Paint fill = getBackgroundFill();

			if (fill != null) {
				g.setPaint(fill);
				// The background overhangs the bounds by 2 pixels on each side; for example,
				// bounds of 10,10,200x50 are filled as 8,8,204x54.
				g.fillRect((int) bounds.getX() - 2, (int) bounds.getY() - 2, (int) bounds.getWidth() + 4,
						(int) bounds.getHeight() + 4);
			}
		}

		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1));

		double x = bounds.getX();
		double y = bounds.getY();

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode m = (VisualNetcastEpisode) getChildAt(i);
				Rectangle2D b = m.getBounds();

				// Selection outlines appear only when the graphics carries the include-controls
				// hint; the hint is read and compared directly, so it must be set on g.
				boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS)
						.equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

				if (m.isSelected() && paintingControls) {
					// Selected episodes get a translucent blue 3-pixel outline, drawn before their
					// content.
					g.setColor(new Color(0, 0, 255, 100));
					g.setStroke(new BasicStroke(3));
					g.draw(b);
				}

				m.paintMember(g);

				// Separators sit at the running y, which starts at the channel top and advances by
				// each episode's height plus both paddings. They are inset 2 pixels from each
				// side, and the child at index 0 gets none.
				if (i != 0) {
					g.setColor(Color.black);
					g.setStroke(new BasicStroke(1));
					g.drawLine((int) bounds.getX() + 2, (int) y, (int) bounds.getMaxX() - 2, (int) y);
				}

				y += b.getHeight() + 2 * PREFERRED_PADDING;
			}
		}
	}

	/**
	 * Returns a fresh copy of the preferred episode rectangle on each call.
	 */
	public Rectangle2D getEpisodeBounds() {
		return (Rectangle2D) PREFERRED_EPISODE_SIZE.clone();
	}

	/**
	 * Returns the first selected episode in child order, or null when none is selected; every
	 * child is cast to an episode.
	 */
	public VisualNetcastEpisode getSelectedEpisode() {
		for (int i = 0; i < getChildCount(); i++) {
			VisualNetcastEpisode episode = (VisualNetcastEpisode) getChildAt(i);
			if (episode.isSelected())
				return episode;
		}

		return null;
	}

	/**
	 * Accepts only episodes, then sizes every episode to the current width and sets the channel
	 * height to the sum of the episode heights plus two paddings each; two 30-high episodes give
	 * 76. Positions are not restacked here, and a total of zero leaves the bounds unchanged.
	 */
	public void insert(DocumentNode node, int position) {

		if (!(node instanceof VisualNetcastEpisode))
			throw new IllegalArgumentException("Childrend nodes must be a VisualNetcastEpisode: " + node.getClass());

		super.insert(node, position);

		if (node instanceof VisualNetcastEpisode) {
			VisualNetcastEpisode e = (VisualNetcastEpisode) node;

			e.setBounds(e.getBounds(false, getWidth()));
		}

		// Resize to new size
		double prefHeight = 0;
		double prefWidth = getWidth();

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode e = (VisualNetcastEpisode) getChildAt(i);

				e.setBounds(e.getBounds(false, prefWidth));

				prefHeight += e.getHeight() + 2 * VisualNetcastChannel.PREFERRED_PADDING;
			}
		}

		if (prefHeight > 0) {
			Rectangle2D b = getBounds();
			b.setRect(b.getX(), b.getY(), b.getWidth(), prefHeight);

			setBounds(b);
		}
	}

	protected void paintMemberChildren(float frame, Graphics g, boolean previewMode) {
		// We've already handled all of our child objects.
	}

	/**
	 * Moves the channel by shifting a copy of its stored bounds and storing it back, so a locked
	 * channel stays where it is.
	 */
	public void translateMember(double dx, double dy) {
		Rectangle2D bounds = getUntransformedBounds();
		bounds.setFrame(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());

		setUntransformedBounds(bounds);
	}

	/**
	 * Ignored while the member is locked; otherwise the rectangle is stored as given, without a
	 * copy.
	 */
	public void setUntransformedBounds(Rectangle2D newBounds) {
		if (isLocked()) {
			return;
		}

		setValue(BOUNDS_KEY, newBounds);
	}

	/**
	 * Clones through the copy constructor, which runs assign.
	 */
	public DocumentNode cloneNode() {
		return new VisualNetcastChannel(this);
	}

	/**
	 * Element type name under which this member is written in XML.
	 */
	public String getXMLObjectType() {
		return "netcast_channel";
	}

	public String getNetcastLink() {
		return (String) getValue(VisualNetcast.LINK);
	}

	public void setNetcastLink(String s) {
		setValue(VisualNetcast.LINK, s);
	}

	public String getDescription() {
		return (String) getValue(VisualNetcast.DESCRIPTION);
	}

	public void setDescription(String s) {
		setValue(VisualNetcast.DESCRIPTION, s);
	}

	public String getCopyright() {
		return (String) getValue(VisualNetcast.COPYRIGHT);
	}

	public void setCopyright(String s) {
		setValue(VisualNetcast.COPYRIGHT, s);
	}

	/**
	 * When no date is stored, this stores the result of RFCDateFormat.formatDate(null), so the
	 * default becomes part of the member on first read.
	 */
	public String getPubDate() {
		if (getValue(VisualNetcast.PUBDATE) == null) {
			// Default publication date when none is set
			setPubDate(RFCDateFormat.formatDate(null));
		}

		return (String) getValue(VisualNetcast.PUBDATE);
	}

	public void setPubDate(String s) {
		setValue(VisualNetcast.PUBDATE, s);
	}

	public String getEmail() {
		return (String) getValue(VisualNetcast.EMAIL);
	}

	public void setEmail(String s) {
		setValue(VisualNetcast.EMAIL, s);
	}

	public String getAuthor() {
		return (String) getValue(VisualNetcast.AUTHOR);
	}

	public void setAuthor(String s) {
		setValue(VisualNetcast.AUTHOR, s);
	}

	/**
	 * Writes the netcast image as a PNG resource property, followed by the member's own XML.
	 */
	@SneakyThrows
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// The netcast image is registered with the resource manager so that it is saved out.

		String resourceName = null;

		// The image is loaded first if needed; with no image, only the inherited member XML is
		// written.
		netcastImage = getNetcastImage();

		if (netcastImage != null) {
			// Registers a PNG writer with the resource manager; the name the manager returns is
			// what the property element records.
			resourceName = rm.addUniqueResource("netcastimage.png", new EncodedResourceWriter() {
				public boolean isCachingActive() {
					return true;
				}

				public String getName() {
					return VisualNetcastChannel.this.getName();
				}

				public void encodeResource(OutputStream out) throws IOException {
					// The cache state is sampled before the image is read, so a channel that was
					// cached is cached again after the PNG is written.
					final boolean wasCached = VisualNetcastChannel.this.isCached();

					final BufferedImage bi = VisualNetcastChannel.this.getNetcastImage();

					ImageUtilities.writePNG(bi, out);

					if (wasCached) {
						VisualNetcastChannel.this.cache();
					}
				}

				public boolean isComparable() {
					return true;
				}
			});

			// The image property is written as a resource reference ahead of the inherited member
			// XML.
			writer.writeStartElement("property");
			writer.writeAttribute("key", VisualNetcast.IMAGE);
			writer.writeAttribute("type", "resource");

			writer.writeCharacters(resourceName);

			writer.writeEndElement();
		}

		super.outputXML(writer, rm);
	}

	/**
	 * Writes the netcast image as a PNG resource entry, followed by the member's own XML.
	 */
	@SneakyThrows
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		// The netcast image is registered with the resource manager so that it is saved out.

		String resourceName = null;

		// Works like the stream-writer version, but prints the key and resource lines as text at
		// the given offset.
		netcastImage = getNetcastImage();

		if (netcastImage != null) {
			resourceName = rm.addUniqueResource("netcastimage.png", new EncodedResourceWriter() {
				public boolean isCachingActive() {
					return true;
				}

				public String getName() {
					return VisualNetcastChannel.this.getName();
				}

				public void encodeResource(OutputStream out) throws IOException {
					final boolean wasCached = VisualNetcastChannel.this.isCached();

					final BufferedImage bi = VisualNetcastChannel.this.getNetcastImage();

					ImageUtilities.writePNG(bi, out);

					if (wasCached) {
						VisualNetcastChannel.this.cache();
					}
				}

				public boolean isComparable() {
					return true;
				}
			});

			out.println(offset + "<key>" + VisualNetcast.IMAGE + "</key>\n" + offset + "<resource>" + resourceName
					+ "</resource>");
		}

		super.outputXML(out, offset, rm);
	}

	/**
	 * Loads the image lazily. A cache file stored under the image key plus .cache takes priority;
	 * otherwise the stored source is decoded as a file path String, a URL or a File, and then
	 * cached. Any exception is printed and leaves the image null.
	 */
	public BufferedImage getNetcastImage() {

		if (netcastImage == null) {
			try {
				if (getValue(VisualNetcast.IMAGE + ".cache") != null) {
					// Retrieve from cache
					netcastImage = MiscAWT.uncache(netcastImage, (File) getValue(VisualNetcast.IMAGE
							+ ".cache"), null);
				} else if (getValue(VisualNetcast.IMAGE) != null) {
					Object obj = getValue(VisualNetcast.IMAGE);

					if (obj instanceof String) {
						// Resource path, load from file
						netcastImage = ImageUtilities.createBufferedImage(new File((String) obj));
					} else if (obj instanceof URL) {
						netcastImage = ImageUtilities.createBufferedImage((URL) obj);
					} else if (obj instanceof File) {
						// Request file, try to load from file
						netcastImage = ImageUtilities.createBufferedImage((File) obj);
					}

					setTransientValue(VisualNetcast.IMAGE + ".cache", MiscAWT.cache(-1, netcastImage));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return netcastImage;
	}

	/**
	 * Images larger than 300 on either side are passed to createScaledImage with a 300 by 300
	 * limit. The result is then cached, and the stored source is cleared so only the cached copy
	 * remains.
	 */
	public void setNetcastImage(BufferedImage image) {
		// If needed scale the image

		if (image.getWidth() > 300 || image.getHeight() > 300) {
			image = ImageUtilities.createScaledImage(image, 300, 300, true, false);
		}

		try {
			setTransientValue(VisualNetcast.IMAGE + ".cache", MiscAWT.cache(-1, image));
			netcastImage = image;
			setValue(VisualNetcast.IMAGE, null); // Clears the previous image source
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialization goes through the superclass's data writer; the transient image and font fields
	 * are rebuilt on demand after reading.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
	}

	/**
	 * Resizes the channel and its episodes to the given viewport bounds.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		// The channel takes the viewport's origin and width, while its height comes from the
		// episodes.
		double x = viewportBounds.getX();
		double y = viewportBounds.getY();
		double width = viewportBounds.getWidth();
		double height = viewportBounds.getHeight();

		// Resize to new size
		double prefHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode e = (VisualNetcastEpisode) getChildAt(i);

				e.setBounds(e.getBounds(false, width));

				prefHeight += e.getHeight() + 2 * VisualNetcastChannel.PREFERRED_PADDING;
			}
		}

		// With no episode height the bounds are left unchanged; updateChildrenBounds then restacks
		// the episodes from the current top.
		if (prefHeight > 0) {
			Rectangle2D b = getBounds();
			b.setRect(x, y, width, prefHeight);

			setBounds(b);
		}

		updateChildrenBounds();
	}

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint paint) {
		if (isLocked()) {
			return;
		}

		setValue(FILL_KEY, paint);
	}

	/**
	 * Falls back to Arial at size 14 when nothing is stored; a new Font is built only when the
	 * family or size differs from the cached one.
	 */
	public Font getFont() {
		String f = (String) getValue(FONT_FAMILY_KEY);

		if (f == null) {
			f = "Arial";
		}

		float size = getFontSize();

		if (cacheFont != null && cacheFont.getFamily().equals(f) && cacheFont.getSize2D() == size) {
			return cacheFont;
		}

		Font font = new Font(f, Font.PLAIN, 14);

		cacheFont = font.deriveFont(size);

		return cacheFont;
	}

	/**
	 * Only the family is stored; the size is changed through setFontSize.
	 */
	public void setFont(Font font) {
		setValue(FONT_FAMILY_KEY, font.getFamily());

	}

	public void setFontName(String name) {
		setValue(FONT_FAMILY_KEY, name);
	}

	public void setFontSize(float size) {
		setValue(FONT_SIZE_KEY, new Float(size));
	}

	/**
	 * Accepts any Number stored under the size key and returns 14 when it is unset.
	 */
	public float getFontSize() {
		Number f = (Number) getValue(FONT_SIZE_KEY);

		if (f == null) {
			return 14f;
		} else {
			return f.floatValue();
		}
	}

	public boolean isFontUnderline() {
		return false;
	}

	public void setFontBold(boolean b) {
	}

	public void setFontItalic(boolean b) {
	}

	public void setFontUnderline(boolean b) {
	}

	/**
	 * Sets the netcast element that this channel is to be a part of.
	 */
	public void setNetcast(VisualNetcast netcast) {
		setValue("netcast", new Long(netcast.getID()));
	}

	/**
	 * @return Returns the netcast associated with this channel.
	 */
	public VisualNetcast getNetcast() {
		// Resolves the stored ID through the canvas document, so the member must be on a canvas;
		// it returns null when no Long ID is stored.
		Object o = getValue("netcast");

		if (o instanceof Long) {
			return (VisualNetcast) getCanvas().getDocument().getObjectByID(((Long) o).longValue());
		} else {
			return null;
		}
	}

	/**
	 * When nothing is stored, white is set as the default; a locked member skips that setter, so
	 * null is returned instead.
	 */
	public Color getBackgroundFill() {
		if (getValue(BACKGROUND_FILL_KEY) == null) {
			setBackgroundFill(Color.white);
		}

		return (Color) getValue(BACKGROUND_FILL_KEY);
	}

	public boolean isBackgroundFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);

		if (b == null) {
			return false;
		}

		return b.booleanValue();
	}

	public void setBackgroundFill(Color paint) {
		if (isLocked()) {
			return;
		}

		setValue(BACKGROUND_FILL_KEY, paint);
	}

	public void setBackgroundFillActive(boolean active) {
		if (isLocked()) {
			return;
		}

		// The write is skipped when nothing changes, so an unset flag that is set to false stays
		// absent.
		if (active == isBackgroundFillActive())
			return;

		setValue(FILL_ACTIVE_KEY, new Boolean(active));
	}

	public void setPublishType(String value) {
		if (isLocked())
			return;

		// Compared with the effective value including its default, so setting that default while
		// unset stores nothing; a null value differs and is stored.
		if (getPublishType().equals(value))
			return;

		setValue(PUBLISH_TYPE_KEY, value);
	}

	/**
	 * Defaults to K12_SHARE only when the netcast link is empty or null and K12Share is enabled,
	 * otherwise WEB; the default is returned but not stored.
	 */
	public String getPublishType() {
		String value = (String) getValue(PUBLISH_TYPE_KEY);

		if (value == null) {
			value = (StringUtils.isEmpty(getNetcastLink()) && K12Share.isEnabled()) ? K12_SHARE : WEB;
		}

		return value;
	}

}
