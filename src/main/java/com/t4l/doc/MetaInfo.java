/*
 * Gathers a document's metadata as typed values keyed by string, plus a list of previews. It has
 * two sources. A live DocumentNode fills the values from the application and document state, and
 * previews are built lazily by walking the node tree. A saved file or stream is read as a zip: the
 * meta.xml entry is parsed into typed values and stored preview descriptions, and a preview.png
 * entry becomes an image-only preview. getPreviews picks the tree walk whenever a node is set, and
 * otherwise the stored array.
 */
package com.t4l.doc;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.debug.BuildInfo;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreeIterator;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.DomFactory;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetaInfo {
	
	/**
	 * One preview, in one of four forms: rendered from a canvas, rendered from a group's first
	 * canvas, described by meta.xml with an image name but no pixels, or holding only a decoded
	 * image with ID -1 and null name, type and image name.
	 */
	public static class Preview {
		
		final String name;
		final long nodeID;
		final String nodeType;
		final BufferedImage preview;
		final String imageName;
		final Dimension size;
		
		public Preview(VisualCanvas canvas) {
			this.name = canvas.getName();
			this.nodeID = canvas.getID();
			this.nodeType = canvas.getXMLObjectType();
			Dimension size = canvas.getMaximumPreviewSize();
			this.preview = canvas.createPreviewImage(size); 
			this.imageName = null;
			// Size here is the canvas's own width and height, not the size of the rendered preview
			// image.
			this.size = new Dimension(canvas.getWidth(), canvas.getHeight());
		}
		
		public Preview(String name, long objectID, String objectType, String imageName, Dimension size) {
			this.name = name;
			this.nodeID = objectID;
			this.nodeType = objectType;
			this.imageName = imageName;
			// The caller's Dimension is cloned, so changing it later does not change this preview.
			this.size = (Dimension)size.clone();
			this.preview = null;
		}
		
		public Preview(VisualCanvasGroup group) {
			this.name = group.getName();
			this.nodeID = group.getID();
			this.nodeType = group.getXMLObjectType();
			this.imageName = null;
			VisualCanvas canvas = group.getFirstCanvas();
			// Only groups that hasPreview accepts (those with at least one canvas) should reach
			// this constructor, so a missing first canvas is treated as an internal error.
			if(canvas == null) throw new InternalError("this method may not be current with hasPreview()");
			Dimension size = canvas.getMaximumPreviewSize();
			this.preview = canvas.createPreviewImage(size);
			// Unlike the canvas constructor, the size is taken from the rendered image.
			this.size = new Dimension(preview.getWidth(), preview.getHeight());
		}
		
		public Preview(BufferedImage img) {
			this.preview = img;
			this.size = new Dimension(preview.getWidth(), preview.getHeight());
			nodeID = -1;
			nodeType = null;
			name = null;
			imageName = null;
		}
		
		public Dimension getImageSize() {
			if(size == null) return null;
			
			// A clone is returned so that callers cannot change the stored size.
			return (Dimension)size.clone();
		}
		
		public String getName() {
			return name;
		}
		
		public String getImageName() {
			return imageName;
		}
		
		public long getID() {
			return nodeID;
		}
		
		public String getType() {
			return nodeType;
		}
		
		public BufferedImage getImage() {
			return preview;
		}
		
	}
	
	/**
	 * Walks a fixed array of previews in order; removal is not supported.
	 */
	static class PreviewArrayIterator implements Iterator<Preview> {
		
		Preview[] array;
		int index = 0;
		
		public PreviewArrayIterator(Preview[] array) {
			this.array = array;
		}

		public boolean hasNext() {
			return(index < array.length);
		}

		public Preview next() {
			return(array[index++]);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Yields previews for the tree under a node, building each preview one step ahead: current
	 * always holds the preview that next() will return, and null means the walk is over.
	 */
	static class DynamicPreviewIterator implements Iterator<Preview> {
		
		TreeIterator treeIterator;
		Preview current;
		
		DynamicPreviewIterator(DocumentNode node) {
			this.treeIterator = new TreeIterator(node);
			// Primes current so that hasNext is correct before the first call to next().
			findNext();
		}
		
		private void findNext() {
			DocumentNode n = (treeIterator.hasNext() ? treeIterator.next() : null);
			// Skips tree nodes with no preview until one is found or the tree is exhausted.
			while(n != null && !hasPreview(n)) {
				if(treeIterator.hasNext()) n = treeIterator.next();
				else n = null;
			}
			if(n == null) current = null;
			else if(n instanceof VisualCanvas) current = new Preview((VisualCanvas)n);
			else if(n instanceof VisualCanvasGroup) current = new Preview((VisualCanvasGroup)n);
			else {
				System.err.println(current.getClass().getName());
				throw new InternalError("this method may not be current with hasPreview()");
			}
		}
		
		private boolean hasPreview(DocumentNode n) {
			if(n instanceof VisualCanvas) return true;
			// A group counts only if it has at least one canvas, which is the condition the group
			// Preview constructor relies on.
			if(n instanceof VisualCanvasGroup && ((VisualCanvasGroup)n).getCanvasCount() > 0) return true;
			return false;
		}
		
		public boolean hasNext() {
			return(current != null);
		}
		
		public Preview next() {
			Preview returnValue = current;
			try {
				// Renders the following preview before handing back the one already built, so each
				// call to next() costs one preview render.
				findNext();
				return returnValue;
			} catch(RuntimeException e) {
				throw e;
			}
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * A Hashtable rejects null values, which is why setValue removes a key instead of storing
	 * null.
	 */
	Map<String, Object> values = new Hashtable<String, Object>();
	DocumentNode node;
	Preview previews[];
	
	public static final String KEY_FULLSCREEN = "fullscreen";
	public static final String KEY_CREATOR = "creator";
	public static final String KEY_CREATOR_VERSION = "creator_version";
	public static final String KEY_CREATOR_BUILD = "creator_build";
	public static final String KEY_SAVE_PATH = "save_path";
	public static final String KEY_INTERNAL_VERSION = "internal_version";
	
	public MetaInfo(DocumentNode node, String savedFilePath) {
		this.node = node;
		// A full-screen value already stored on the document wins; otherwise the current
		// full-screen state is recorded as a Boolean.
		if(node.getDocument().getValue(KEY_FULLSCREEN) != null) setValue(KEY_FULLSCREEN, node.getDocument().getValue(KEY_FULLSCREEN));
		else setValue(KEY_FULLSCREEN, (FullScreenWindow.isFullScreen() ? Boolean.TRUE : Boolean.FALSE));
		setValue(KEY_CREATOR, Application.getApplicationName()+" "+Application.getApplicationMinorVersion());
		setValue(KEY_CREATOR_VERSION, new Float(Application.getApplicationVersion()));
		setValue(KEY_CREATOR_BUILD, BuildInfo.buildNumber);
		setValue(KEY_SAVE_PATH, savedFilePath);
		setValue(KEY_INTERNAL_VERSION, new Float(0.2f));
	}
	
	public MetaInfo(File t4lFile, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException {
		InputStream in = null;
		try {
			in = new FileInputStream(t4lFile);
			// The file stream is closed here in every case, even though loading also closes its
			// wrapper in a finally block.
			loadFromT4LInputStream(in, cancellable);
		} finally {
			if(in != null) {
				try {in.close();} catch(IOException e) {}
			}
		}
	}
	
	public MetaInfo(InputStream t4lInputStream, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException {
		loadFromT4LInputStream(t4lInputStream, cancellable);
	}
	
	private void loadFromT4LInputStream(InputStream in, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException {
		// Any earlier state is discarded, so a failed or cancelled load leaves empty values and no
		// previews.
		values.clear();
		previews = new Preview[0];
		in = new XMLZipInputStream(in);
		try {
			
			ZipInputStream zipIn = new ZipInputStream(in);
			ZipEntry entry = zipIn.getNextEntry();
			
			while(entry != null) {
				// Cancellation is checked once per zip entry, so a large entry is read fully
				// before the next check.
				if(cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
				if(entry.getName().equals("meta.xml")) {
					loadXML(zipIn);
					// Loading stops at meta.xml, so no entries after it are read.
					break;
				} else if(entry.getName().equals("preview.png")) {
					BufferedImage img = ImageIO.read(zipIn);
					Preview preview = new Preview(img);
					// A later preview.png replaces the image preview. A preview.png read before
					// meta.xml is also replaced, because loadXML resets the previews.
					previews = new Preview[] {preview};
				}
				entry = zipIn.getNextEntry();
			}
		} finally {
			in.close();
		}
	}
	
	public void loadXML(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		// Values and previews are reset first, so the result reflects only this XML.
		values.clear();
		previews = new Preview[0];
		Document dom = DomFactory.parse(in);
		Element root = dom.getDocumentElement();
		if(!root.getNodeName().equals("meta")) throw new IOException("expecting \"meta\", found \""+root.getNodeName()+"\"");
		Element el;
		Node n;
		String name, type;
		String valueAsString;
		NodeList nl = root.getChildNodes();
		if(nl != null && nl.getLength() > 0) {
			for(int i = 0; i < nl.getLength(); i++) {
				n = nl.item(i);
				if(n instanceof Element) {
					el = (Element)n;
					name = el.getNodeName();
					type = el.getAttribute("type");
					valueAsString = el.getAttribute("value");
					Object value;
					// Each child element of meta gives a key (its tag name), a type attribute and
					// a value attribute. For example, a child named zoom with type float and value
					// 1.5 is stored as Float 1.5 under zoom.
					if(type.equals("string")) value = valueAsString;
					else if(type.equals("int")) value = Integer.parseInt(valueAsString);
					else if(type.equals("boolean")) value = Boolean.parseBoolean(valueAsString);
					else if(type.equals("float")) value = Float.parseFloat(valueAsString);
					else if(type.equals("long")) value = Long.parseLong(valueAsString);
					else if(type.equals("short")) value = Short.parseShort(valueAsString);
					else if(type.equals("char")) value = new Character(valueAsString.charAt(0));
					else if(type.equals("byte")) value = Byte.parseByte(valueAsString);
					else if(name.equals("array") && type.equals("previews")) {
						// The previews array stores no value; it fills the previews field instead.
						// Passing null to setValue removes any key named array.
						value = null;
						loadPreviews(el);
					} else {
						value = null;
						System.err.println("unrecognize type \""+type+"\", value = \""+value+"\" for key \""+name+"\"");
					}
					setValue(name, value);
				}
			}
		}
	}
	
	/**
	 * Builds stored previews from the preview children of the array element. Their pixels are not
	 * loaded; only the image name is kept. A missing or non-numeric id, width or height attribute
	 * throws NumberFormatException.
	 */
	private void loadPreviews(Element element) {
		Vector<Preview> previews = new Vector<Preview>();
		Element ele;
		Node n;
		NodeList nl = element.getChildNodes();
		if(nl != null && nl.getLength() > 0) {
			for(int i = 0; i < nl.getLength(); i++) {
				n = nl.item(i);
				if(n instanceof Element) {
					ele = (Element)n;
					if(ele.getNodeName().equals("preview")) {
						long id = Long.parseLong(ele.getAttribute("id"));
						int width = Integer.parseInt(ele.getAttribute("width"));
						int height = Integer.parseInt(ele.getAttribute("height"));
						String name = ele.getAttribute("name");
						String imageName = ele.getAttribute("image");
						String objectType = ele.getAttribute("object-type");
						Preview preview = new Preview(name, id, objectType, imageName, new Dimension(width, height));
						previews.add(preview);
					}
				}
			}
		}
		this.previews = previews.toArray(new Preview[previews.size()]);
	}
	
	public Iterator<String> getKeys() {
		return values.keySet().iterator();
	}
	
	public Iterator<Preview> getPreviews() {
		// A node takes priority, so a MetaInfo built from a live document always renders fresh
		// previews on each call.
		if(node != null) return new DynamicPreviewIterator(node);
		else if(previews != null) return new PreviewArrayIterator(previews);
		else throw new RuntimeException("Unexpected condition: this object was constructed with a DocumentNode or XML.");
	}
	
	public Object getValue(String key) {
		return values.get(key);
	}
	
	public void setValue(String key, Object value) {
		// Setting null deletes the key, so getValue returns null both for unset keys and for keys
		// cleared this way.
		if(value == null) values.remove(key);
		else values.put(key, value);
	}
	
}
