/*
 * Shows a file or URL as a label whose icon is a preview of it and whose text is its name without
 * the suffix. Until updateIcon runs, the icon is a placeholder: a preview some label already
 * cached, a folder picture, or a blank square. makePreview picks the preview by case (folder
 * picture, painted snippet member, decoded image, or a drawn document icon naming the suffix),
 * scales it down to the icon size and stores it in a static cache of soft references shared by
 * every label. checkIn drops a label's preview so it is rebuilt on the next update, and initialize
 * resets both preview and text when the shown file or URL changes.
 */
package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/**
 * A label for a file or URL: its preview (an image's thumbnail, a snippet's member, a folder, or a document icon
 * showing the file's suffix) over its name. The preview is made in the background through
 * ResourceLabel's updating, and cached by file or URL.
 */
public class FileLabel extends ResourceLabel {
	private static final long serialVersionUID = 1L;

	/** The name of a folder's index picture, which is not listed as a file of its own. */
	public static final String INDEX_ICON = "index.png";

	public static final BufferedImage blankIcon = createBlankImage(32);
	public static final BufferedImage blankIconImage = createBlankImage(64);
	public static final BufferedImage clearIcon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
	/**
	 * Returned by makePreview when reading or painting throws; it is left out of the cache so a
	 * later attempt reads the source again.
	 */
	public static final BufferedImage bustedIcon = createBustedImage();
	public static final BufferedImage folderImage = createFolderImage(new Color(0x7ea7d8));
	public static final BufferedImage folderImageMac = createFolderImage(new Color(0x8cb5e6));
	public static final BufferedImage folderImageWin = createFolderImage(new Color(0xf2cf6b));

	/**
	 * Keyed by cacheKey and shared by all labels; Hashtable methods are synchronized, and a soft
	 * reference lets the collector clear an image under memory pressure, which then reads as a
	 * cache miss.
	 */
	private static final Hashtable<String, SoftReference<BufferedImage>> previewCache = new Hashtable<String, SoftReference<BufferedImage>>();

	protected File file;
	protected ExtendedURL url;
	protected BufferedImage preview;
	/**
	 * True only after updateIcon has installed a made preview; initialize and checkIn set it back
	 * to false.
	 */
	protected boolean updated = false;
	protected Strings strings;
	protected boolean showText = true;
	protected int iconSize = 32;
	protected boolean drawBorders = false;
	protected final TaskDescription taskDescription = new TaskDescription();
	/** The text shown, and the tooltip. */
	protected String text, tip;

	/**
	 * Puts the text centred below the icon; every other constructor goes through here first.
	 */
	public FileLabel() {
		super();
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public FileLabel(File file) {
		this(file, null, true, 32, false);
	}

	public FileLabel(File file, Strings strings) {
		this(file, strings, true, 32, false);
	}

	public FileLabel(File file, Strings strings, boolean showText) {
		this(file, strings, showText, 32, false);
	}

	public FileLabel(File file, Strings strings, boolean showText, int iconSize) {
		this(file, strings, showText, iconSize, false);
	}

	public FileLabel(File file, Strings strings, boolean showText, int iconSize, boolean drawBorders) {
		// setup must come before initialize, because initialize reads showText to decide the text
		// and builds the placeholder after setup has passed the icon size to setIconSize.
		this();
		setup(strings, showText, iconSize, drawBorders);
		initialize(file, null);
	}

	public FileLabel(URL url) {
		this(url, null, true, 32, false);
	}

	public FileLabel(URL url, Strings strings) {
		this(url, strings, true, 32, false);
	}

	public FileLabel(URL url, Strings strings, boolean showText) {
		this(url, strings, showText, 32, false);
	}

	public FileLabel(URL url, Strings strings, boolean showText, int iconSize) {
		this(url, strings, showText, iconSize, false);
	}

	public FileLabel(URL url, Strings strings, boolean showText, int iconSize, boolean drawBorders) {
		// A null URL stays null rather than being wrapped, so the label ends up with no text, no
		// tooltip and the blank placeholder.
		this(url == null ? null : new ExtendedURL(url), strings, showText, iconSize, drawBorders);
	}

	public FileLabel(ExtendedURL url) {
		this(url, null, true, 32, false);
	}

	public FileLabel(ExtendedURL url, Strings strings, boolean showText, int iconSize, boolean drawBorders) {
		this();
		setup(strings, showText, iconSize, drawBorders);
		initialize(null, url);
	}

	void setup(Strings strings, boolean showText, int iconSize, boolean drawBorders) {
		this.strings = strings;
		this.showText = showText;
		this.iconSize = iconSize;
		this.drawBorders = drawBorders;
		setIconSize(new Dimension(iconSize, iconSize));
	}

	/** Sets the file or the URL this label shows. */
	protected void initialize(File file, ExtendedURL url) {
		this.file = file;
		this.url = url;
		// Cleared so a label pointed at a new file or URL does not keep the previous preview.
		preview = null;
		updated = false;
		String name = null, path = null;
		if (file != null) {
			name = file.getName();
			path = file.getAbsolutePath();
		} else if (url != null) {
			name = url.getFileName();
			path = url.getURL() == null ? null : url.getURL().toString();
		}
		// For a file "photo.jpg" the text is "photo" and the tooltip the absolute path; with
		// showText off or no name the text is null.
		text = showText && name != null ? formatText(name, path) : null;
		tip = path;
		setText(text);
		setToolTipText(tip);
		// Already the real preview when the cache holds one for this file or URL.
		setIcon(new ImageIcon(getDefaultImage()));
	}

	/** The text shown for a file's name (the name without its suffix). */
	protected String formatText(String name, String absolutePath) {
		// Folders keep their whole name, so "my.project" is not cut to "my".
		if (file != null && file.isDirectory()) return name;
		int i = name.lastIndexOf('.');
		// Requiring i > 0 keeps names that only start with a dot whole (".profile" stays), while
		// "archive.tar.gz" becomes "archive.tar".
		return i > 0 ? name.substring(0, i) : name;
	}

	public File getFile() {
		return file;
	}

	public ExtendedURL getExtendedURL() {
		return url;
	}

	/** Lets go of the preview, so its memory can be reused; it is made again when needed. */
	public void checkIn() {
		// Any cached copy still holds the image softly, so the next makePreview may find it
		// without reading the file.
		preview = null;
		updated = false;
	}

	public URL getURL() {
		return url == null ? null : url.getURL();
	}

	@Override
	public Object getObject() {
		// The file wins if both are set, though initialize is always given one of them as null.
		return file != null ? file : url;
	}

	/** The local file the preview is made from, or null. */
	public BetterFile getThumbnailFile() {
		return file == null ? null : new BetterFile(file.getPath());
	}

	/** The URL the preview is made from, or null. */
	public URL getThumbnailURL() {
		return getURL();
	}

	@Override
	protected boolean _isContainer() {
		return file != null && file.isDirectory();
	}

	@Override
	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean b) {
		updated = b;
	}

	@Override
	public boolean updateIcon() {
		BufferedImage img = makePreview();
		if (img == null) return false;
		preview = img;
		updated = true;
		setIcon(new ImageIcon(img));
		repaint();
		return true;
	}

	@Override
	public BufferedImage getPreview() {
		// Falls back to the placeholder, which itself checks the cache first.
		return preview != null ? preview : getDefaultImage();
	}

	protected int getMaximumPreviewWidth() {
		return getIconSize().width;
	}

	protected int getMaximumPreviewHeight() {
		return getIconSize().height;
	}

	/** The image shown until the preview is made: a cached preview, or a folder or blank icon. */
	protected BufferedImage getDefaultImage() {
		// Checking the cache first lets a label for a file another label already previewed show
		// the real preview at once.
		BufferedImage cached = getCachedPreviewImage(this);
		if (cached != null) return cached;
		if (file != null && file.isDirectory()) return getPreviewImage(getDirectoryImage(file));
		return getPreviewImage(blankIcon);
	}

	/** Makes the preview: a thumbnail of an image, a snippet's member, or a folder or document icon. */
	public BufferedImage makePreview() {
		BufferedImage cached = getCachedPreviewImage(this);
		if (cached != null) return cached;
		BufferedImage img = null;
		try {
			if (file != null) {
				// Folder pictures return before the cache put, so they are looked up again each
				// time.
				if (file.isDirectory()) return getPreviewImage(getDirectoryImage(file));
				// ImageIO.read returns null for a format it has no reader for; that case, like a
				// snippet painting nothing, falls through to the document icon.
				img = isSnippet(file.getName()) ? paintSnippet(file) : ImageIO.read(file);
				if (img == null) img = getDefaultFileTypeImage(suffix(file.getName()), file);
			} else if (url != null && url.getURL() != null) {
				img = isSnippet(url.getFileName()) ? paintSnippet(url.getURL()) : ImageIO.read(url.getURL());
				if (img == null) img = getDefaultFileTypeImage(suffix(url.getFileName()), null);
			}
		} catch (Exception e) {
			// Any exception, including an empty member array from createVisualMember (index 0
			// throws), gives the busted icon.
			img = bustedIcon;
		}
		// Reached when neither a file nor a URL with a URL object is set.
		if (img == null) img = blankIcon;
		BufferedImage result = getPreviewImage(img);
		// A null cache key, as for a label with nothing set, makes the put do nothing.
		if (img != bustedIcon) putCachedPreviewImage(this, result);
		return result;
	}

	static boolean isSnippet(String name) {
		// Matched case-insensitively, so "Logo.SNIPPET" counts.
		return suffix(name).equalsIgnoreCase("snippet");
	}

	/** A snippet's member painted to fit the preview size, with a pixel of margin. */
	BufferedImage paintSnippet(Object source) throws Exception {
		VisualMember member = VisualMember.createVisualMember(source, null)[0];
		// With a 32 by 32 preview and a 62 by 30 member, the ratios are 32/64 = 0.5 and 32/32 = 1,
		// so scale 0.5 gives a 32 by 16 image; unlike getPreviewImage this can enlarge, e.g. a 14
		// by 14 member scales by 2.
		double scale = Math.min(getMaximumPreviewWidth() / (member.getWidth() + 2.0), getMaximumPreviewHeight() / (member.getHeight() + 2.0));
		BufferedImage img = new BufferedImage(Math.max(1, (int) ((member.getWidth() + 2) * scale)), Math.max(1, (int) ((member.getHeight() + 2) * scale)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.scale(scale, scale);
		// Translating after scaling makes the one-unit margin scale along with the member.
		g.translate(1, 1);
		member.paint(g, true);
		g.dispose();
		return img;
	}

	static String suffix(String name) {
		if (name == null) return "";
		int i = name.lastIndexOf('.');
		// "a.tar.gz" gives "gz", a name without a dot gives "", and ".png" gives "png", since here
		// a dot at index 0 counts.
		return i < 0 ? "" : name.substring(i + 1);
	}

	/** Scales an image to fit the preview size (never enlarging it). */
	protected BufferedImage getPreviewImage(BufferedImage img) {
		if (img == null) return null;
		// Clamping to at least 1 keeps the scale positive when the icon size is zero.
		int maxW = Math.max(1, getMaximumPreviewWidth()), maxH = Math.max(1, getMaximumPreviewHeight());
		// A 640 by 480 image into 32 by 32 gets min(0.05, 0.067) = 0.05 and becomes 32 by 24; an
		// image that already fits is returned as the same instance, e.g. the shared blankIcon.
		double scale = Math.min(1, Math.min(maxW / (double) img.getWidth(), maxH / (double) img.getHeight()));
		if (scale >= 1) return img;
		int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	static String cacheKey(FileLabel label) {
		// Adding the modification time makes an edited file miss the old entry, and adding the
		// preview width keeps labels of different sizes from sharing an image; the key has the
		// form path#modtime#width.
		if (label.file != null) return label.file.getAbsolutePath() + "#" + label.file.lastModified() + "#" + label.getMaximumPreviewWidth();
		// URL keys carry no modification time, so a changed resource at the same URL keeps its
		// cached preview until the reference is cleared.
		if (label.url != null && label.url.getURL() != null) return label.url.getURL().toString() + "#" + label.getMaximumPreviewWidth();
		return null;
	}

	/** The preview cached for a label's file or URL, or null. */
	public static BufferedImage getCachedPreviewImage(FileLabel label) {
		String key = cacheKey(label);
		if (key == null) return null;
		SoftReference<BufferedImage> ref = previewCache.get(key);
		return ref == null ? null : ref.get();
	}

	public static void putCachedPreviewImage(FileLabel label, BufferedImage img) {
		String key = cacheKey(label);
		if (key != null && img != null) previewCache.put(key, new SoftReference<BufferedImage>(img));
	}

	/** The picture of a folder (its index picture, if it has one). */
	public static BufferedImage getDirectoryImage(File dir) {
		if (dir != null) {
			// A readable index.png inside the folder is used as its picture; a read failure prints
			// the stack trace and falls back to the tinted folder.
			File index = new File(dir, INDEX_ICON);
			if (index.exists()) {
				try {
					BufferedImage img = ImageIO.read(index);
					if (img != null) return img;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// A missing os.name reads as empty and gets the generic folder picture.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("mac")) return folderImageMac;
		if (os.contains("windows")) return folderImageWin;
		return folderImage;
	}

	/** A document icon showing a file's suffix. */
	public static BufferedImage getDefaultFileTypeImage(String suffix, File file) {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// A page outline whose top right corner is cut from (30,2) to (40,12); the two lines below
		// draw the folded corner.
		int[] xs = { 8, 30, 40, 40, 8 };
		int[] ys = { 2, 2, 12, 46, 46 };
		g.setColor(Color.white);
		g.fillPolygon(xs, ys, 5);
		g.setColor(Color.gray);
		g.drawPolygon(xs, ys, 5);
		g.drawLine(30, 2, 30, 12);
		g.drawLine(30, 12, 40, 12);
		if (suffix != null && suffix.length() > 0) {
			String s = suffix.toUpperCase();
			// Cut to four letters, so "jpeg2000" shows as "JPEG", centred on x = 24 with its
			// baseline at 34.
			if (s.length() > 4) s = s.substring(0, 4);
			g.setFont(new Font("SansSerif", Font.BOLD, 9));
			FontMetrics fm = g.getFontMetrics();
			g.setColor(new Color(0x3a5f9e));
			g.drawString(s, 24 - fm.stringWidth(s) / 2, 34);
		}
		g.dispose();
		return img;
	}

	static BufferedImage createBlankImage(int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xf0f0f0));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(0xc8c8c8));
		// Drawing size - 1 keeps the one-pixel outline inside the image.
		g.drawRect(0, 0, size - 1, size - 1);
		g.dispose();
		return img;
	}

	static BufferedImage createBustedImage() {
		BufferedImage img = createBlankImage(32);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xc03030));
		g.setStroke(new BasicStroke(3));
		g.drawLine(8, 8, 24, 24);
		g.drawLine(24, 8, 8, 24);
		g.dispose();
		return img;
	}

	static BufferedImage createFolderImage(Color c) {
		BufferedImage img = new BufferedImage(48, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c.darker());
		// The darker tab is filled first so the body drawn over it covers its lower part.
		g.fillRoundRect(2, 2, 18, 10, 4, 4);
		g.setColor(c);
		g.fillRoundRect(2, 6, 44, 32, 6, 6);
		g.setColor(c.darker());
		g.drawRoundRect(2, 6, 44, 32, 6, 6);
		g.dispose();
		return img;
	}
}
