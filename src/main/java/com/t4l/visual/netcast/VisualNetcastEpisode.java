package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.io.MimeTypes;
import com.t4l.tree.DocumentNode;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.XMLEvent;

/**
 * One episode of a netcast channel: a media file with its title, description, author and the
 * other feed fields. The channel lays its episodes out one below the other; an episode shows its
 * title and description in a text box at the width the channel gives it.
 */
public class VisualNetcastEpisode extends VisualMember implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * The value may be any Shape; getUntransformedBounds turns it into a rectangle and stores that
	 * back.
	 */
	public static final String BOUNDS_KEY = "bounds";

	/** The key of the episode's media file. */
	public static final String FILE_KEY = "netcast_file";

	/** The key of the name the media file had when it was added. */
	public static final String ORIGINAL_FILE_NAME_KEY = "netcast_original_file_name";

	/** The key of the name the media file is published under. */
	public static final String PUBLISHED_NAME_KEY = "encodedName";

	/** The text box showing the title and description, made again when cleared. */
	transient VisualTextBox textBox;

	public VisualNetcastEpisode(VisualNetcastEpisode episode) {
		// assign clears textBox, so the copy builds its own text box.
		assign(episode);
	}

	public VisualNetcastEpisode(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		// Cancellation is checked before anything is read.
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(docReader, resources);
		try {
			// The episode has no children: everything up to its own closing "child" tag is skipped,
			// and that tag is left for the caller.
			int depth = 0;
			while (docReader.hasNext()) {
				// peek, not nextEvent, so the break leaves the closing tag unread. depth keeps a
				// nested element's end tag from being taken for the episode's own.
				XMLEvent e = docReader.peek();
				if (e.isEndElement()) {
					EndElement ee = e.asEndElement();
					if (depth == 0 && ee.getName().getLocalPart().equals("child"))
						break;
					depth--;
				} else if (e.isStartElement()) {
					depth++;
				}
				docReader.nextEvent();
			}
		} catch (XMLStreamException e) {
			// A stream error ends the skipping; the keys already loaded are kept.
			e.printStackTrace();
		}
	}

	public VisualNetcastEpisode(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
	}

	public void assign(Object obj) {
		if (!(obj instanceof VisualNetcastEpisode))
			throw new IllegalArgumentException("Was expecting a VisualNetcastEpisode, instead received a "
					+ obj.getClass().getName());
		assignMember((VisualMember) obj, true);
		// The cached box holds the old name and description, so it is made again.
		textBox = null;
	}

	public DocumentNode cloneNode() {
		return new VisualNetcastEpisode(this);
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public String getXMLObjectType() {
		return "netcast_episode";
	}

	// ------------------------------------------------------------------
	// feed fields
	// ------------------------------------------------------------------

	public File getFile() {
		return (File) getValue(FILE_KEY);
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
		// The description is part of the cached text, so the box is made again.
		textBox = null;
	}

	public String getCopyright() {
		return (String) getValue(VisualNetcast.COPYRIGHT);
	}

	public void setCopyright(String s) {
		setValue(VisualNetcast.COPYRIGHT, s);
	}

	/** With no date set, the current date is stored and returned. */
	public String getPubDate() {
		if (getValue(VisualNetcast.PUBDATE) == null)
			setPubDate(RFCDateFormat.formatDate(null));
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

	public boolean setName(String s) {
		// The name is the first line of the cached text, so the box is made again.
		textBox = null;
		return super.setName(s);
	}

	// ------------------------------------------------------------------
	// layout and painting
	// ------------------------------------------------------------------

	/**
	 * Clears the laid-out text so it is made again at the next layout; a non-null value is kept
	 * as the name the media file is published under.
	 */
	public void setTextBox(Object publishedName) {
		textBox = null;
		if (publishedName != null)
			setTransientValue(PUBLISHED_NAME_KEY, publishedName.toString());
	}

	private VisualTextBox getTextBox(double width) {
		if (textBox == null) {
			// A null name or description counts as empty. The description goes on a new line, and
			// only when it is not empty.
			String name = getName() == null ? "" : getName();
			String description = getDescription() == null ? "" : getDescription();
			textBox = new VisualTextBox(description.length() > 0 ? name + "\n" + description : name, false);
		}
		// The bounds are set on every call, so the cached box follows the width it is asked for.
		// With padding 10, a width of 300 gives a text width of 280.
		Rectangle2D r = getTextBounds(getUntransformedBounds());
		textBox.setUntransformedBounds(new Rectangle2D.Double(r.getX(), r.getY(),
				width - 2 * VisualNetcastChannel.PREFERRED_PADDING, r.getHeight()));
		return textBox;
	}

	/** The laid-out title and description at the episode's width. */
	public StyledTextBox getTextBox() {
		return getTextBox(getUntransformedBounds().getWidth()).getTextBox();
	}

	/** The part of the bounds the text takes: the bounds less the channel's padding. */
	public Rectangle2D getTextBounds(Rectangle2D bounds) {
		double pad = VisualNetcastChannel.PREFERRED_PADDING;
		// Bounds narrower than twice the padding give a zero size rather than a negative one.
		return new Rectangle2D.Double(bounds.getX() + pad, bounds.getY() + pad,
				Math.max(0, bounds.getWidth() - 2 * pad), Math.max(0, bounds.getHeight() - 2 * pad));
	}

	/** The size of the media file in bytes, as text. */
	public String getFileSize() {
		File f = getFile();
		// With no file this gives "0"; File.length also gives 0 for a file that does not exist.
		return Long.toString(f == null ? 0 : f.length());
	}

	/** The MIME type of the media file. */
	public String getFileType() {
		File f = getFile();
		return f == null ? null : MimeTypes.getMimeType(f);
	}

	/** The name the media file had when it was added. */
	public String getOriginalFileName() {
		Object name = getValue(ORIGINAL_FILE_NAME_KEY);
		if (name != null)
			return name.toString();
		File f = getFile();
		return f == null ? null : f.getName();
	}

	/** The bounds this episode takes at the given width: as high as its text. */
	public Rectangle2D getBounds(boolean applyTransform, double width) {
		Rectangle2D r = getUntransformedBounds();
		// An episode is never less than 20 high, even with an empty name.
		double height = Math.max(getTextBox(width).getHeight() + 2 * VisualNetcastChannel.PREFERRED_PADDING, 20);
		Rectangle2D b = new Rectangle2D.Double(r.getX(), r.getY(), width, height);
		if (applyTransform)
			return getTransform().createTransformedShape(b).getBounds2D();
		return b;
	}

	public Rectangle2D getUntransformedBounds() {
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (s == null)
			return (Rectangle2D) VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		if (!(s instanceof Rectangle2D)) {
			// Converted once and stored back, so later reads take a plain rectangle.
			s = MiscAWT.getBounds(s, null, null);
			setValue(BOUNDS_KEY, s);
		}
		// A clone, so edits such as translateMember's reach the episode only through
		// setUntransformedBounds.
		return (Rectangle2D) ((Rectangle2D) s).clone();
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedBounds();
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
			// The winding rule is set only on a path passed in; a new path keeps its default.
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(getUntransformedBounds(), true);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D bounds = getUntransformedBounds();
		bounds.setFrame(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
		setUntransformedBounds(bounds);
	}

	public void setUntransformedBounds(Rectangle2D newBounds) {
		// A locked episode ignores every bounds change, translateMember included.
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, newBounds);
	}

	public void paintMember(float tick, Graphics2D g) {
		Rectangle2D r = getUntransformedBounds();
		VisualTextBox box = getTextBox(r.getWidth());
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// With no transform the text is painted untransformed; the transform goes on a copy of
			// the graphics, which is disposed afterwards.
			g2.transform(getTransform() == null ? new AffineTransform() : getTransform());
			box.paintMember(tick, g2);
		} finally {
			g2.dispose();
		}
	}
}
