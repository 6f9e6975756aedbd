/*
 * Wraps a StyledTextBox as a visual member so that styled text can be placed, edited, drawn and
 * saved on a canvas. Text, character attributes, selection and layout bounds live in the textBox
 * field, and most methods forward to it. Placement, insets, alignment, background and the
 * used/unused flag live in the member's value table. Saving writes the document as the "text"
 * value and first moves paints, links, bullets and sub/superscripts into TextRun records written
 * after it. The loading constructors read the values, install the document and reapply those runs.
 * Java serialization writes textBox first and then the base member data.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.TextBox;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.HasAttributedString;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.text.TextRules;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.SAXException;

/**
	A visual member that displays and edits styled text.
*/

public class VisualTextBox
	extends VisualMember
	implements
		Fillable,
		BackgroundFillable,
		HasAttributedString,
		HasText,
		HasMultipleFills,
		Serializable,
		HasSelectionState,
		CanTransform
{
	/**
	 * Key whose value Boolean.TRUE marks the student name box; isNameTextBox tests it and
	 * getNameTextBox sets it on the box it creates.
	 */
	public static final String STUDENT_NAME_KEY = "student name";

	/**
	 * Only the String constructor enforces this limit: a 25000-character string keeps its first
	 * 20000 characters, and later inserts are not cut.
	 */
	public static final int CHARACTER_LIMIT = 20000;

	public static final long serialVersionUID = 4677602179754315132L;
	
	/**
	 * Width and height of the square bounds that the no-arg constructor gives every new box.
	 */
	public static final int DEFAULT_DIMENSION = 200;

    /**
     * Read once when the class loads, from the "text.inset" roaming preference; when no roaming
     * preferences exist the value falls back to 5.
     */
    private static final int DEFAULT_INSET = 
        PreferenceManager.roaming == null ? 5 : PreferenceManager.roaming.getInt("text.inset",5);

	/**
	 * The same inset value applies to all four sides; the no-arg constructor passes this object to
	 * setInsets.
	 */
	public static final Insets DEFAULT_INSETS = new Insets(
        DEFAULT_INSET,
        DEFAULT_INSET,
        DEFAULT_INSET,
        DEFAULT_INSET);

	/**
		When true, proofTransform returns the requested transform unchanged.
	*/
	public static boolean ALLOWS_ALL_TRANSFORMS = true;

	// -------- Text formatting
	
	/** Returns the first value not used by SwingConstants.TOP, BOTTOM or CENTER. */
	private static final int getVerticalAlignmentValue() {
		// With Swing's values CENTER=0, TOP=1 and BOTTOM=3, i steps 0 to 1 to 2 and stops, so the
		// result is 2. The loop keeps the justified code distinct from the three Swing codes that
		// setVerticalAlignment also accepts.
		int i = 0;
		while(i == SwingConstants.TOP || i == SwingConstants.BOTTOM || i == SwingConstants.CENTER) {
			i++;
		}
		return i;
	}
	
	/**
	 * Accepted and returned by get/setVerticalAlignment next to the Swing constants, and stored in
	 * the value table as the string "justified".
	 */
	public static final int ALIGN_VERTICAL_JUSTIFIED = getVerticalAlignmentValue();
	
    /**
     * Value-table keys. "rectangle" is also caught by setValue, which resizes textBox whenever
     * that key is written.
     */
    public static final String VERTICAL_ALIGNMENT_KEY = "vertical alignment";
    public static final String INSETS_KEY = "insets";
    public static final String RECTANGLE_KEY = "rectangle";
	/**
	 * BACKGROUND_KEY holds the background Color (white when absent). BACKGROUND_ACTIVE_KEY holds a
	 * Boolean that decides whether paintMember fills it.
	 */
	public static final String BACKGROUND_KEY = "background";
	public static final String BACKGROUND_ACTIVE_KEY = "background_active";
	
	public void checkSpelling() {
		// Passes true through to the text box's spell check.
		textBox.checkSpelling(true);
	}
	
	public Hyperlink[] getLinks() {
		return textBox.getLinks();
	}
	
	public boolean isDeleteTextWhenEditingBegins() {
		return textBox.isDeleteTextWhenEditingBegins();
	}
	
	public void setDeleteTextWhenEditingBegins(boolean newValue) {
		textBox.setDeleteTextWhenEditingBegins(newValue);
	}
	
	public boolean canAcceptChild(DocumentNode n) {
		// Text boxes are leaves in the document tree, so no node is ever accepted as a child.
		return false;
	}
	
	public boolean getAllowsChildren() {
		return false;
	}

	public boolean scalesProportionally() { return true; }

// -------- HasSelectionState

	public Serializable getSelectionState() {
		// The text box returns the selection as an int array of start and end, which
		// setSelectionState casts back.
		return getSelection();
	}

	public void setSelectionState(Object obj) {
		// Expects the int[] made by getSelectionState; any other object fails with
		// ClassCastException, and an array shorter than two fails on indexing.
		int [] selection = (int [])obj;
		setSelection(selection[0],selection[1]);
	}
	
	public Shape getCaretShape() {
		// The caret is measured against the member's current bounds. The text box's own bounds are
		// then restored, so this query leaves its layout as it found it.
		Rectangle2D oldBounds = textBox.getBounds();
		textBox.setBounds(getBounds());
		Shape s = textBox.getCaretShape();
		textBox.setBounds(oldBounds);
		return s;
	}

	public void scaleText(double scaleFactor, double minFontSize, double maxFontSize) {
		// The scale factor is applied to the font sizes, with the min and max limits passed
		// through unchanged.
		textBox.scaleText(scaleFactor, minFontSize, maxFontSize);
	}

// -------- Hyperlinks

	public Hyperlink getLink(Point2D p) {
		try {
			// Moves the canvas point into untransformed box space through the inverse of the
			// member transform; a non-invertible transform becomes a RuntimeException.
			p = getTransform().createInverse().transform(p,null);
			// A point outside the untransformed, clipping-aware bounds returns null without asking
			// the text box.
			Rectangle2D r = getBounds(false,true);
			if(!r.contains(p)) { return null; }
			Hyperlink link = textBox.getLink(p);
			if(link==null) { return null; }
			// A Number payload is a document-node ID, which is how TextRun.encode saves node
			// links. A clone gets the resolved node, so the link stored in the text keeps its ID.
			if(!(link.getObject() instanceof Number)) { return link; }
	    Hyperlink newLink = (Hyperlink)link.clone();
	    newLink.setObject(getDocument().getObjectByID(((Number)link.getObject()).longValue()));
			return newLink;
		} catch(NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
		try {
			// Without a canvas there is no canvas group, and link coloring defaults to true.
			VisualCanvasGroup vcg = null;
			if(getCanvas() != null) {
				vcg = getCanvas().getCanvasGroup();
			}
	    Object o = Boolean.TRUE;
	    if(vcg != null && vcg.getValue(Links.HYPERLINK_COLOR_STATES) != null) {
	        o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
	    }
	    // The group value under HYPERLINK_COLOR_STATES is cast to Boolean; any other type throws
	    // ClassCastException.
	    boolean colorLinks = ((Boolean)o).booleanValue();
			if(p != null) {
				// A null point is passed on untransformed, so the text box gets null as well.
				p = getTransform().createInverse().transform(p,null);
			}
			return textBox.setMouse(p,id,colorLinks);
		} catch(NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public int getLinkType(Point2D p) {
		Hyperlink link = getLink(p);
		return link.getType();
	}
	
// -------- Serializable

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The text box is written before the base member data; readObject must read in this same
		// order.
		out.writeObject(textBox);
    super.writeObjectData(out);
	}

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Field initializers don't run on deserialization
  	drawCursor = true;
  	// Fill restarts as black. getFill replaces it with the foreground attribute as soon as the
  	// text is non-empty.
  	fill = Color.black;
  	// Read first, matching writeObject, so the base data that follows finds the stream in the
  	// expected position.
  	textBox = (StyledTextBox)in.readObject();
  	super.readObjectData(in);
  }
 
// -------- BackgroundFillable
 
 	public boolean isBackgroundFillActive() { 
 	    // An absent key reads as inactive, which is also why trimProperties can drop a false
 	    // value.
 	    Boolean b = (Boolean)getValue(BACKGROUND_ACTIVE_KEY);
 	    if(b == null) { return false; }
 	    return b.booleanValue();
 	}
 	public void setBackgroundFillActive(boolean b) { 
 		// Locked boxes ignore the change. Otherwise the flag is stored as a Boolean in the value
 		// table.
 		if(isLocked()) { return; }
 		setValue(BACKGROUND_ACTIVE_KEY,new Boolean(b));
  }
	
// ----------------------------------------------------------------------------------------------------
//
//		C L A S S   M E M B E R S
//
// ----------------------------------------------------------------------------------------------------

	public boolean drawCursor = true;

    /**
     * Cached foreground paint. setFill updates it, getFill refreshes it from the text attributes,
     * and it is returned unchanged while the text is empty.
     */
    Paint fill = Color.black;

	/**
	 * Holds the text, attributes, selection and layout bounds. assign and the StyledTextBox
	 * constructor replace this whole object, so callers should not keep a reference to it across
	 * those calls.
	 */
	protected StyledTextBox textBox = new StyledTextBox();
	
	/**
	 * Shared by all instances. It holds "class name + ID" keys of the resource managers that
	 * already received the explanatory runs comment, so each save writes that comment once.
	 */
	private static Vector explainedRunsYetList = new Vector();
	
	/**
	 * outputXML records the text length here; the loading constructors compare it with the loaded
	 * length to trim one extra character.
	 */
	public static final String SAVED_TEXT_LENGTH_KEY = "saved_text_length_key";
	
    /**
     * Stores a "used" Boolean, the inverse of unused. Only an explicit FALSE means unused, and an
     * absent key means used.
     */
    private static final String IS_TEXT_BOX_USED = "text.box.used";
	
	// ----------------------------------------------------------------------------------------------------
	//
	// 		D O C U M E N T   M E T H O D S  -------------------------------------
	//
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Returns a styled document holding the contents of this text box.
   * @return The newly created document.
	 */
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		// The removeFloats flag is passed straight to the text box; the same call with false feeds
		// the XML writers.
		return textBox.createDocument(removeFloats);
	}
	
	/**
	 * Replaces all the text that's currently in the text box with the text specified by s.
	 */
	public void setAttributedString(AttributedString s) {
		textBox.setAttributedString(s);
	}
	
	/**
	 * Returns a string containing the text of this text box.
	 */
	public String getText() {
		return textBox.getText();
	}
	
	/**
	 * Replaces all the text that is currently in the text box with the plain text contained within text.
	 */
	public void setText(String text) {
		textBox.setText(text);
	}
	
	/**
   * @param location location[0] receives the starting index, location[1] the ending index
   * @param p Where to find the text.
   * @return The word under the point.
   */
	public AttributedString getTextAtPoint(Point2D p, int [] location) {
		// The attributed copy is taken up front so the word can be cut from it once the boundaries
		// are known.
		AttributedString a = getAttributedString();
		TextHitInfo t = null;
		if(p != null) {
			t = getTextHitInfo(p);
		}
		// A null point, or a point that hits no character, yields null and leaves location
		// untouched.
		if(t == null) { return null; }
		int index = t.getCharIndex();
		getText();
		// Example: in "hi there" at index 4 ('e'), the start scan stops at the space (index 2),
		// giving 3. The end scan runs off the end at 8, giving 7, so the word is "there".
		int startingIndex = getStartingIndex(index);
		int endingIndex = getEndingIndex(index);
		// A hit on a non-letter gives start index+1 and end index-1, which crosses, so null is
		// returned. For a space at 2: start 3, end 1.
		if(startingIndex > endingIndex) { return null; }
		// AttributedString takes an exclusive end, hence the +1 on the inclusive ending index.
		AttributedString wordAtPoint = new AttributedString(a.getIterator(), startingIndex, endingIndex + 1);
		// Both indices are inclusive and are written only when a word was found.
		if(location != null) {
			location[0] = startingIndex;
			location[1] = endingIndex;
		}
		return wordAtPoint;
	}
	
	public int getStartingIndex(int index) {
		String s = getText();
		int i;
	  // Requires 0 <= index < text length, or charAt throws. The scan walks left while characters
	  // are letters.
	  for(i = index; i >= 0; i--) {
	    char letterAtIndex = s.charAt(i);
	    if(Character.isLetter(letterAtIndex) == false) {
	      break;
	    }
	  }
	  // i stops on the first non-letter to the left, or at -1 at the text start, so +1 is the
	  // word's first letter (0 at the start).
	  int startingIndex = i + 1;
		return startingIndex;
	}

	public int getEndingIndex(int index) {
		String s = getText();
		int j;
	  // Walks right while characters are letters; j ends on the first non-letter or at the text
	  // length.
	  for(j = index; j < s.length(); j++) {
	    char letterAtIndex = s.charAt(j);
	    if(Character.isLetter(letterAtIndex) == false) {
	      break;
	    }
	  }
  
		// Steps back from the stop position to the last letter, so the result is an inclusive
		// index.
		int endingIndex = j - 1;
		return endingIndex;
	}
	
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		// The viewport supplies position and width; only the height is derived from the text.
		double x = viewportBounds.getX();
		double y = viewportBounds.getY();
		double width = viewportBounds.getWidth();
		double height = viewportBounds.getHeight();
		float extra = 0.0f;
		try {
			// Lays the text out at the viewport width, never below 2, to get the height it needs.
			double preferredHeight = textBox.getHeight(textBox.getFontRenderContext(),Math.max(2f,(float)width)); // at least two pixels wide
			String s = getText();
			// A trailing line break adds one font size of height, so the empty last line has room:
			// a 12 pt font adds 12.
			if(s.length() > 0) {
				char c = s.charAt(s.length() - 1);
				if(c == '\n' || c == '\r' || c == '\r') {
					extra += getFont().getSize2D();
				}
			}
			preferredHeight += extra;
			// The box never ends up shorter than the viewport, only taller when the text needs it.
			if(preferredHeight < height) { preferredHeight = height; }
			setBounds(new Rectangle2D.Double(x,y,width,preferredHeight));
		} catch(RuntimeException e) {
			// Logs the sizes that were in play, then rethrows the same exception.
			System.err.println("width = " + width + " height = " + height + " extra = " + extra);
			throw e;
		}
	}

// ----------------------------------------------------------------------------------------------------
//
//		X M L - Related Methods and serialization support classes
//
// ----------------------------------------------------------------------------------------------------

	public VisualTextBox(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
    // Builds the box from a StAX stream. The base values are loaded first, then the document, then
    // the "run" elements that follow, then alignment, trimming and state are settled.
    this();
    // Cancellation is checked before loading and again at the end, and surfaces as
    // UserCancelledException.
    if(cancellable != null && cancellable.isCancelled()) { throw new UserCancelledException(); }
		loadKeys(docReader, resources);
		// Unlocked for the load, because many setters here return early on locked boxes; the saved
		// state is restored before the final cancellation check.
		boolean wasLocked = isLocked();
		setLocked(false);
		// Spell checking stays off while the document is rebuilt and is restored afterwards, with
		// no spellcheck run scheduled.
		boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
		textBox.setSpellCheckEnabled(false);
		// The "text" value holds the loaded document; once installed it is cleared from the value
		// table.
		textBox.setDocument((Document)getValue("text"));
		textBox.setInsets(getInsets());
		setValue("text",null);
		// Bounds come from the loaded "rectangle" value.
		textBox.setBounds((Rectangle2D)getValue("rectangle"));
		
      try {

        // Peeks before consuming. It stops at end of document or at the first start or end element
        // not named "run", and leaves that element for the caller. Other events are consumed and
        // skipped.
        while (docReader.hasNextEvent()) {
          XMLEvent e = docReader.peek();
          if (!e.isStartElement() && !e.isEndElement()) {
            if (e.isEndDocument()) {
              break;
            }
          } else {
            // Done with text runs if current element is not a run
            String name = "";
            if (e.isStartElement()) {
              name = e.asStartElement().getName().getLocalPart();
            } else {
              name = e.asEndElement().getName().getLocalPart();
            }
            if (!name.equals("run")) {
              break;
            }
          }
          
          // Consumes the peeked event. A run start element hands the stream to a TextRun, which
          // reads its properties, and install applies them to the text.
          e = docReader.nextEvent();
          if(e.isStartElement()) {
            TextRun run = new TextRun(docReader,resources);
            run.install(textBox);
          }
        }
      } catch (XMLStreamException e) {
        // A stream error is printed and loading continues with the runs read so far.
        e.printStackTrace();
      }


		// Only the first letter matters: "justified" and "left" both become left, "c" center, "r"
		// right. Other values leave the current alignment.
		String s = (String)getValue("alignment");
		if(s != null) {
			s = s.toLowerCase();
			if(s.startsWith("l") || s.startsWith("j")) {
				textBox.setAlignment(StyleConstants.ALIGN_LEFT);
			} else if(s.startsWith("c")) {
				textBox.setAlignment(StyleConstants.ALIGN_CENTER);
			} else if(s.startsWith("r")) {
				textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
			}
		}
		
		// Trim a character found beyond the saved text length

		int stl = getSavedTextLength();
		int gtl = getTextLength();
		if(gtl == stl + 1) {
  		    // The shadow image path transient value is kept across the deletions and put back
  		    // whenever it was present.
  		    String s2 = (String)getTransientValue("shadow image path");
			while(getSavedTextLength() != getTextLength()) {
				setSelection(getTextLength(),-1);
				delete();
			}
  		    if(s2 != null) {
  		        setTransientValue("shadow image path",s2);
  		    }
    }
    // Captured before setEditing, which can mark a box with text as used. That way the saved flag,
    // or the "automatic_text_deletion" value when present, decides.
    boolean unused = isUnused();
		setSelection(-1,-1);
		setEditing(false, false);
		// A loaded "automatic_text_deletion" Boolean overrides the unused flag and is removed from
		// the value table once applied.
		Boolean b = (Boolean)getValue("automatic_text_deletion");
		if(b != null) {
			setUnused(b.booleanValue());
			setValue("automatic_text_deletion",null);
		} else {
			setUnused(unused);
		}
		setSelection(-1,-1);
		setEditing(false, false);
     // Reapplies the vertical alignment numbers to the text box while keeping the stored string
     // exactly as loaded. setVerticalAlignment would otherwise write "top" for a missing or
     // unknown value.
     Object oldV = getValue(VERTICAL_ALIGNMENT_KEY);
     setVerticalAlignment(getVerticalAlignment());
     this.setValue(VERTICAL_ALIGNMENT_KEY,oldV);
		setLocked(wasLocked);
  	if(cancellable != null && cancellable.isCancelled()) { throw new UserCancelledException(); }
  	textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
  	// Spelling is not rechecked just because the load finished.
  	textBox.shouldRunSpellcheck(false);
  	this.getFill();	// caches the fill from the text attributes
  }

	/**
	 * Builds the box from a parsed XML tag with the same steps as the StAX constructor, except
	 * that runs are the child tags named "run" in any case.
	 */
	public VisualTextBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
	    this();
	    if(cancellable != null && cancellable.isCancelled()) { throw new UserCancelledException(); }
			loadKeys(tag,resources);
			boolean wasLocked = isLocked();
			setLocked(false);
			boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
			textBox.setSpellCheckEnabled(false);
			textBox.setDocument((Document)getValue("text"));
			textBox.setInsets(getInsets());
			setValue("text",null);
			textBox.setBounds((Rectangle2D)getValue("rectangle"));
			// Children with any other name are ignored here; the base values were already read by
			// loadKeys.
			for(int a = 0; a < tag.getTagCount(); a++) {
				XMLTag child = tag.getTag(a);
				if(child.getName().equalsIgnoreCase("run")) {
					TextRun run = new TextRun(child,resources);
					run.install(textBox);
				}
			}

			String s = (String)getValue("alignment");
			if(s != null) {
				s = s.toLowerCase();
				if(s.startsWith("l") || s.startsWith("j")) {
					textBox.setAlignment(StyleConstants.ALIGN_LEFT);
				} else if(s.startsWith("c")) {
					textBox.setAlignment(StyleConstants.ALIGN_CENTER);
				} else if(s.startsWith("r")) {
					textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
				}
			}
			
			// Trim a character found beyond the saved text length

			int stl = getSavedTextLength();
			int gtl = getTextLength();
			if(gtl == stl + 1) {
	  		    String s2 = (String)getTransientValue("shadow image path");
				// Same trimming rule as the StAX constructor: it deletes from the end while the
				// text is longer than the saved length.
				while(getTextLength() > getSavedTextLength()) {
					setSelection(getTextLength(),-1);
					delete();
				}
	  		    if(s2 != null) {
	  		        setTransientValue("shadow image path",s2);
	  		    }
	    }
	    boolean unused = isUnused();
			setSelection(-1,-1);
			setEditing(false, false);
			Boolean b = (Boolean)getValue("automatic_text_deletion");
			if(b != null) {
				setUnused(b.booleanValue());
				setValue("automatic_text_deletion",null);
			} else {
				setUnused(unused);
			}
			setSelection(-1,-1);
			setEditing(false, false);
       Object oldV = getValue(VERTICAL_ALIGNMENT_KEY);
       setVerticalAlignment(getVerticalAlignment());
       this.setValue(VERTICAL_ALIGNMENT_KEY,oldV);
			setLocked(wasLocked);
	  	if(cancellable != null && cancellable.isCancelled()) { throw new UserCancelledException(); }
	  	textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
	  	textBox.shouldRunSpellcheck(false);
	  	this.getFill();	// caches the fill from the text attributes
	  }
	
	/**
		Returns the text length saved by the XML encoder, or the current length if none was saved.
	*/
	protected int getSavedTextLength() {
		// With no saved length the current length is returned, so the loader's "one longer" test
		// can never hold.
		Number n = (Number)getValue(SAVED_TEXT_LENGTH_KEY);
		if(n == null) {
			return this.getTextLength();
		}
		return n.intValue();
	}
	
	protected void setSavedTextLength(int i) {
		// Stored boxed in the value table under SAVED_TEXT_LENGTH_KEY.
		setValue(SAVED_TEXT_LENGTH_KEY,new Integer(i));
	}

  /**
   * Object type name used for this member in XML.
   */
  public synchronized String getXMLObjectType() { return "text"; }

    /**
     * One run of character attributes over [startOffset, endOffset) that the RTF-encoded document
     * cannot hold: a paint, a link with its color, a bullet type or a sub/superscript.
     * stripPaintRuns makes these and install reapplies them.
     */
    static class TextRun
        implements XMLSerializable, XMLSaxSerializable, Serializable
    {
    	/**
    	 * Offsets are the element start and end offsets from the styled document.
    	 */
    	int    startOffset, endOffset;
    	Paint  paint;
    	Object link;
    	Color  linkColor;
    	/**
    	 * bulletType is an Integer. superscript is a TextAttribute SUPERSCRIPT_SUB/SUPER value
    	 * when made by stripPaintRuns, and an Integer after an XML load.
    	 */
    	Object bulletType;
    	Object superscript;
    	
    	private void writeObject(ObjectOutputStream out) throws IOException {
    	    // Write order: offsets, resource manager, encoded paint, encoded link, encoded link
    	    // color, bullet, superscript. readObject reads back in exactly this order.
    	    out.writeInt(startOffset);
    	    out.writeInt(endOffset);
    	    TempFileResourceManager rm = new TempFileResourceManager();
    	    String s = XMLUtils.getEncodedString(paint, rm);
    	    out.writeObject(rm);
    	    out.writeObject(s);
    	    // Document nodes are saved by their ID
    	    out.writeObject(encode(link));
    	    s = XMLUtils.getEncodedString(linkColor, rm);
    	    out.writeObject(s);
    	    out.writeObject(bulletType);
    	    out.writeObject(superscript);
    	}
    	
    	private Object encode(Object obj) {
    	    // Document nodes are replaced by their boxed ID. VisualTextBox.getLink resolves such
    	    // Numbers back to nodes.
    	    if(obj instanceof DocumentNode) {
    	        return new Long(((DocumentNode)obj).getID());
    	    }
    	    return obj;
    	}
    	
    	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	    // Paint and link color are decoded from trimmed XML strings against the resource
    	    // manager's table. Checked parser errors are wrapped in RuntimeException, while
    	    // runtime errors pass through unchanged.
    	    try {
                startOffset = in.readInt();
                endOffset = in.readInt();
                TempFileResourceManager rm = (TempFileResourceManager)in.readObject();
                String s = ((String)in.readObject()).trim();
                paint = (Paint) XMLUtils.decodeNode(s, rm.getTable());
                link = in.readObject();
                s = ((String)in.readObject()).trim();
                linkColor = (Color) XMLUtils.decodeNode(s, rm.getTable());
                bulletType = in.readObject();
                superscript = in.readObject();
    	    } catch(RuntimeException e) {
    	        throw e;	
    	    } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            } catch (SAXException e) {
                throw new RuntimeException(e);
            }
    	}

        /**
         * Properties come from the tag through DocumentNode.loadKeys. "start" and "end" must be
         * present, or unboxing them throws NullPointerException.
         */
        public TextRun(XMLTag tag, Hashtable resources) {
        	Hashtable properties = new Hashtable();
        	DocumentNode.loadKeys(tag,resources,properties);
        	startOffset = ((Number)properties.get("start")).intValue();
        	endOffset   = ((Number)properties.get("end")).intValue();
        	paint       = (Paint)properties.get("paint");
        	link        = properties.get("link");
        	// Both spellings are read because the StAX writer uses "linkcolor" and the PrintStream
        	// writer uses "linkColor".
        	linkColor   = (Color) (properties.containsKey("linkcolor") ? properties.get("linkcolor") : properties.get("linkColor"));
        	// Bullet and superscript numbers are normalized to Integer. For superscript this lets
        	// equals match TextAttribute's Integer constants in install.
        	if(properties.get("bulletType") != null) {
        		bulletType  = new Integer(((Number)properties.get("bulletType")).intValue());
        	}
        	if(properties.get("superscript") != null) {
        		superscript = new Integer(((Number)properties.get("superscript")).intValue());
        	}
        }
        
        /**
         * Same reading as the XMLTag constructor, from the StAX reader's current element.
         */
        public TextRun(StaxDocumentReader docReader, Hashtable resources) {
          Hashtable properties = new Hashtable();
          DocumentNode.loadKeys(docReader,resources,properties);
          startOffset = ((Number)properties.get("start")).intValue();
          endOffset   = ((Number)properties.get("end")).intValue();
          paint       = (Paint)properties.get("paint");
          link        = properties.get("link");
          linkColor   = (Color) (properties.containsKey("linkcolor") ? properties.get("linkcolor") : properties.get("linkColor"));
          if(properties.get("bulletType") != null) {
            bulletType  = new Integer(((Number)properties.get("bulletType")).intValue());
          }
          if(properties.get("superscript") != null) {
            superscript = new Integer(((Number)properties.get("superscript")).intValue());
          }
      }
        
	    public TextRun(int startOffset, int endOffset, Paint paint, String type, Object link, Color linkColor, Object bulletType, Object superscript) {
	    	// Values are stored as given.
	    	this.startOffset = startOffset;
	    	this.endOffset   = endOffset;
	    	this.paint       = paint;
	    	this.link        = link;
	    	this.linkColor   = linkColor;
	    	this.bulletType  = bulletType;
	    	this.superscript = superscript;
	    }
	    
	    /**
	     * Each non-null part is applied over [startOffset, endOffset) by its own setAttributes
	     * call, so a run loaded with several parts applies all of them.
	     */
	    public void install(StyledTextBox textBox) {
	    	if (paint != null) {
		    	textBox.setAttributes(startOffset,endOffset,null,paint,null,-1,null,null,null,null,null,null,null,null,null);
	    	}
    		if(link != null) {
    			Hyperlink newLink = null;
    			// A Hyperlink object is applied as it is. Other values become links: the four
    			// navigation words map to their Hyperlink constants, and anything else is wrapped
    			// as the link target.
    			if(link instanceof Hyperlink) {
    				newLink = (Hyperlink)link;
    			} else {
	    			if("first".equals(link)) {
	    				newLink = new Hyperlink(Hyperlink.LINK_FIRST);
		    			} else if("next".equals(link)) {
	    				newLink = new Hyperlink(Hyperlink.LINK_NEXT);
		    			} else if("last".equals(link)) {
	    				newLink = new Hyperlink(Hyperlink.LINK_LAST);
		    			} else if("previous".equals(link)) {
	    				newLink = new Hyperlink(Hyperlink.LINK_PREVIOUS);
		    			} else {
	    				newLink = new Hyperlink(link);
		    			} 
	    			if(linkColor != null) {
	    				newLink.setColor(linkColor);
	    			}
	    			// The new link takes the underline state found at startOffset, so existing
	    			// underlining looks the same after the link is attached.
	    			Boolean wasUnderlined = (Boolean)textBox.getAttributes(startOffset).getAttribute(BasicElement.Underline);
	    			newLink.setUnderline(wasUnderlined);
    			}
    			textBox.setAttributes(startOffset,endOffset,null,null,null,-1,null,null,null,null,null,null,null,newLink,null);
    		}
    		if(bulletType != null) {
    			SimpleAttributeSet newSet = new SimpleAttributeSet();
    			newSet.addAttribute(BasicElement.BulletType,bulletType);
    	    	textBox.setAttributes(startOffset,endOffset,newSet);
    		}
     		if(superscript != null) {
    			// TextAttribute.SUPERSCRIPT_SUB is the Integer -1 and SUPERSCRIPT_SUPER is 1, so a
    			// saved -1 turns on subscript and a saved 1 superscript; other values do nothing.
    			if(superscript.equals(TextAttribute.SUPERSCRIPT_SUB)) {
    		    	textBox.setAttributes(startOffset,endOffset,null,null,null,-1,null,null,Boolean.TRUE,null,null,null,null,null,null);
    			} else if(superscript.equals(TextAttribute.SUPERSCRIPT_SUPER)) {
    		    	textBox.setAttributes(startOffset,endOffset,null,null,null,-1,null,null,null,Boolean.TRUE,null,null,null,null,null);
    			}
    		}
	    }
	    
	    public String toString() {
	    	return "TextRun[startOffset=" + startOffset + " endOffset=" + endOffset + " paint=" + paint + " link=" + link + " linkColor=" + linkColor + ", superscript = " + superscript + ", bulletType = " + bulletType + "]";
	    }
	    
	    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
	     // If it's empty, don't write it out
	      if(((link != null)&&(link.equals("")))&&(paint == null)) { return; }
          // Identifies the resource manager of this save, so the explanatory comment goes into
          // each saved output only once.
          String key = rm.getClass().getName() + " " + rm.getID();
  		  if(!VisualTextBox.explainedRunsYetList.contains(key)) {
  		      writer.writeComment("Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them.");
  		      VisualTextBox.explainedRunsYetList.add(key);
  		  }
	      writer.writeStartElement("run");

          // Start and end are always written; every other property only when it is present.
          Attribute start_attribute = XMLUtils.createAttribute("key", "start");
          XMLUtils.encode(writer, "property", new Attribute[] {start_attribute}, startOffset, null);
          
          Attribute end_attribute = XMLUtils.createAttribute("key", "end");
          XMLUtils.encode(writer, "property", new Attribute[] {end_attribute}, endOffset, null);
          
	      if (paint != null) {
	        Attribute paint_attribute = XMLUtils.createAttribute("key", "paint");
	        XMLUtils.encode(writer, "property", new Attribute[] {paint_attribute}, paint, null);
	        
	      }
	      
	      // if link isn't null and it's not empty, indicates it exists so write it out
	      if(!((link == null)||(link.equals("")))) {
  		 	Attribute link_attribute = XMLUtils.createAttribute("key", "link");
  		  	XMLUtils.encode(writer, "property", new Attribute[] {link_attribute}, encode(link), null);
  		  	
  		  	if(linkColor != null) {
  		      Attribute linkc_attribute = XMLUtils.createAttribute("key", "linkcolor");	    	     
  		      XMLUtils.encode(writer, "property", new Attribute[] {linkc_attribute}, linkColor, null);
  		    
  		  	}
	      }
	      
	      // No need to write out bullet attr if there is none
	      if((bulletType != null)&&(!bulletType.equals(BasicElement.BULLET_TYPE_NONE))) {
	        Attribute bulletAttribute = XMLUtils.createAttribute("key", "bulletType");
	        XMLUtils.encode(writer, "property", new Attribute[] {bulletAttribute}, bulletType, null);
	      }
	      
	      if(superscript != null) {
	        Attribute superscriptAttribute = XMLUtils.createAttribute("key", "superscript");
  		    XMLUtils.encode(writer, "property", new Attribute[] {superscriptAttribute}, superscript, null);	  
	      }
	      writer.writeEndElement();
	    }
	    
	    /**
	     * Same layout as the StAX writer, printed as key and value lines indented by offset.
	     */
	    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		    
	    	// If it's empty, don't write it out
	    	if(((link != null)&&(link.equals("")))&&(paint == null)) { return; }
            String key = rm.getClass().getName() + " " + rm.getID();
    		if(!VisualTextBox.explainedRunsYetList.contains(key)) {
    		    out.println(offset + "<!-- Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them. -->");
    		    VisualTextBox.explainedRunsYetList.add(key);
    		}
	        out.println(offset + "<run>");
	        out.println(offset + "	<key>start</key>");
	        out.println(offset + "	<number>" + startOffset + "</number>");
	        out.println(offset + "	<key>end</key>");
	        out.println(offset + "	<number>" + endOffset + "</number>");
	        if(paint != null) {
		        out.println(offset + "	<key>paint</key>");
		        out.println(offset + "	" + XMLUtils.encode(paint,rm));
	        }
	        
	        // if link isn't null and it's not empty, indicates it exists so write it out
    		if(!((link == null)||(link.equals("")))) {
    	        out.println(offset + "	<key>link</key>");
    	        out.println(offset + "	" + XMLUtils.encode(encode(link),rm));
    	        if(linkColor != null) {
    	        	out.println(offset + "	<key>linkColor</key>");
    	        	out.println(offset + "	" + XMLUtils.encode(linkColor,rm));
    	        }
	        }

	        if(bulletType != null) {
	        	out.println(offset + "	<key>bulletType</key>");
	        	out.println(offset + "	<number>"+bulletType+"</number>");
	        }
	        if(superscript != null) {
	        	out.println(offset + "	<key>superscript</key>");
	        	out.println(offset + "	<number>"+superscript+"</number>");
	        }
	        out.println(offset + "</run>");
	    }
	    
	    public String outputXMLasResource(ResourceManager rm) throws XMLStreamException
	    { return null; }
	    
	    public String getXMLObjectType() { return "run"; }
	}

 	/**
 	 * Saving runs in order: unlock, refresh the placeholder text, build the document, strip runs
 	 * from it, record bounds and text length, derive alignment, expose the document as "text",
 	 * relock, write the base member, append the runs, then clear "text".
 	 */
 	public synchronized void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
 		// The links are fetched and the result is discarded.
 		getLinks();
 		boolean wasLocked = isLocked();
 		setLocked(false);
 		updateInstructionalText(false);
 		// The copy is made with false for removeFloats; stripPaintRuns then edits this copy, not
 		// the live text.
 		DefaultStyledDocument doc = textBox.createDocument(false);
 		Vector runs = stripPaintRuns(doc);
 		setBounds(textBox.getBounds());
 		// Recorded so a loader can spot and trim one extra character.
 		setSavedTextLength(getTextLength());
 		
 		// The first paragraph's alignment stands for the whole box. A missing value counts as
 		// center, and any value other than the four StyleConstants ones throws.
 		Object alignment = ((MutableAttributeSet)doc.getParagraphElement(0)).getAttribute(StyleConstants.Alignment);
 		int alignmentValue = StyleConstants.ALIGN_CENTER;
 		if(alignment instanceof Integer) {
 			alignmentValue = ((Integer)alignment).intValue();
 		}
 		String s = null;
 		if(alignmentValue == StyleConstants.ALIGN_RIGHT) {
 			s = "right";
 		} else if(alignmentValue == StyleConstants.ALIGN_LEFT) {
 			s = "left";
 		} else if(alignmentValue == StyleConstants.ALIGN_JUSTIFIED) {
 			s = "justified";
 		} else if(alignmentValue == StyleConstants.ALIGN_CENTER) {
 			s = "center";
 		} else {
 			throw new RuntimeException("Unrecognized alignment type: " + alignmentValue);
 		}
 		setValue("alignment",s);
 		 		
 	 	// Set only for the duration of super.outputXML so the base writer emits the document, and
 	 	// removed afterwards.
 	 	setValue("text",doc);
 		
 		setLocked(wasLocked);
 		super.outputXML(writer,rm);

 		// Runs are written after the base member output, in document order.
 		for(int a = 0; a < runs.size(); a++) {
 			((TextRun)runs.get(a)).outputXML(writer, rm);
 		}
  		
  		setValue("text",null);
 	}
	
	/**
	 * PrintStream form of the same save steps. Bounds go through setUntransformedBounds, and
	 * alignment comes from the text box rather than from the first paragraph.
	 */
	public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
		getLinks();
		boolean wasLocked = isLocked();
		setLocked(false);
		updateInstructionalText(false);
		DefaultStyledDocument doc = textBox.createDocument(false);
		Vector runs = stripPaintRuns(doc);
		setUntransformedBounds(textBox.getBounds());
		setSavedTextLength(getTextLength());
		
		int alignment = textBox.getAlignment();
		
		String s = null;
		if(alignment == StyleConstants.ALIGN_RIGHT) {
			s = "right";
		} else if(alignment == StyleConstants.ALIGN_LEFT) {
			s = "left";
		} else if(alignment == StyleConstants.ALIGN_JUSTIFIED) {
			s = "justified";
		} else if(alignment == StyleConstants.ALIGN_CENTER) {
			s = "center";
		} else {
			throw new RuntimeException("Unrecognized alignment type: " + alignment);
		}
		setValue("alignment",s);
		 		
	 	setValue("text",doc);
 		setLocked(wasLocked);
 		super.outputXML(out,offset,rm);

 		for(int a = 0; a < runs.size(); a++) {
 			((TextRun)runs.get(a)).outputXML(out,offset,rm);
 		}
	 		
 		setValue("text",null);
 	}
	
// ----------------------------------------------------------------------------------------------------
//
//		V I S U A L M E M B E R   O V E R R I D E S
//
// ----------------------------------------------------------------------------------------------------
	
    public void translateFill(double dx, double dy) {
    	// Moving the fill moves the text box itself, so the text and its paint shift together.
    	textBox.translate(dx,dy);
    }
    
	public String toString() {
		return(getText());
	}

	/**
		Moves fills, hyperlinks, bullets and sub/superscripts out of the document into runs,
		since the RTF encoder can't store them.
	*/
	private synchronized Vector stripPaintRuns(DefaultStyledDocument doc) {
		// Visits every character element of every paragraph and records a TextRun for each
		// attribute the RTF encoder cannot hold, stripping it from the copy where needed.
		Vector v = new Vector();
		Element root = doc.getDefaultRootElement();
		
		for(int a = 0; a < root.getElementCount(); a++) {
			Element paragraph = root.getElement(a);
			for(int b = 0; b < paragraph.getElementCount(); b++) {//start inner for
				Element e = paragraph.getElement(b);
				
				AttributeSet s1 = e.getAttributes();
				AttributeSet s2 = s1;
				if(s1.isDefined(StyleConstants.Foreground)) {
					Object obj = s1.getAttribute(StyleConstants.Foreground);
					// Example: a Color with alpha 128 gets a run and also stays in the document,
					// while a GradientPaint gets a run and is removed. An opaque Color is left to
					// the document alone.
					if(!(obj instanceof Color) || ((Color)obj).getAlpha() < 255) {
						if(!(obj instanceof Color)) {
							MutableAttributeSet m = new SimpleAttributeSet();
							m.addAttributes(s1);
							m.removeAttribute(StyleConstants.Foreground);
							s1 = m;
						}
						v.add(new TextRun(	e.getStartOffset(),
											e.getEndOffset(),
											(Paint)obj,
											StyleConstants.Foreground.toString(),
											null,
											null,
											null,
											null));
					}
				}
				if(s1.isDefined(StyleConstants.Background)) {
					Object obj = s1.getAttribute(StyleConstants.Background);
					if(!(obj instanceof Color) || ((Color)obj).getAlpha() < 255) {
						if(!(obj instanceof Color)) {
							MutableAttributeSet m = new SimpleAttributeSet();
							m.addAttributes(s1);
							m.removeAttribute(StyleConstants.Background);
							s1 = m;
						}
						v.add(new TextRun(	e.getStartOffset(),
											e.getEndOffset(),
											(Paint)obj,
											StyleConstants.Background.toString(),
											null,
											null,
											null,
											null));
					}
				}	
				// Links are always removed from the document. A run is kept only when the link
				// type is not TYPE_NONE.
				if(s1.isDefined(BasicElement.Hyperlink)) {
					Hyperlink link = (Hyperlink)s1.getAttribute(BasicElement.Hyperlink);					
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(BasicElement.Hyperlink);
					s1 = m;
					if(link.getType() != Hyperlink.TYPE_NONE) {
						v.add(new TextRun(	e.getStartOffset(),
											e.getEndOffset(),
											null,
											BasicElement.Hyperlink.toString(),
											link,
											link.getColor(),
											null,
											null));
					}
				}
				
				
				// Bullets are removed from the document; BULLET_TYPE_NONE gets no run.
				if(s1.isDefined(BasicElement.BulletType)) {
					Integer bulletType = (Integer)s1.getAttribute(BasicElement.BulletType);
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(BasicElement.BulletType);
					s1 = m;
					if(!bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
						v.add(new TextRun(	e.getStartOffset(),
											e.getEndOffset(),
											null,
											null,
											null,
											null,
											bulletType,
											null));
					}
				}
				
				// Only a TRUE subscript or superscript is moved into a run, tagged with the
				// matching TextAttribute value.
				if(s1.isDefined(BasicElement.Subscript) && s1.getAttribute(BasicElement.Subscript).equals(Boolean.TRUE)) {
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(BasicElement.Subscript);
					s1 = m;
					v.add(new TextRun(e.getStartOffset(), 
										e.getEndOffset(), 
										null, 
										null,
										null,
										null,
										null,
										TextAttribute.SUPERSCRIPT_SUB));
				}

				if(s1.isDefined(BasicElement.Superscript) && s1.getAttribute(BasicElement.Superscript).equals(Boolean.TRUE)) {
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(BasicElement.Superscript);
					s1 = m;
					v.add(new TextRun(e.getStartOffset(), 
										e.getEndOffset(), 
										null, 
										null,
										null,
										null,
										null,
										TextAttribute.SUPERSCRIPT_SUPER));
				}
				
				
				// s1 becomes a new object only when something was stripped; then the element's
				// attributes are replaced by the reduced set.
				if(s1 != s2) {
					// The element length is end minus start, and true replaces the old attributes
					// instead of merging.
					doc.setCharacterAttributes(e.getStartOffset(),e.getEndOffset() - e.getStartOffset(),s1,true);
				}
					
			}//end inner for
		}
		
		// Runs come in paragraph and element order, at most six per element.
		return v;
	}

	public synchronized void assign(Object c) {
		// Copies the base member data, the cached fill, a cloned text box, the bounds and the
		// alignment. Any other type throws IllegalArgumentException, and null fails on getClass.
		if(c instanceof VisualTextBox) {
			super.assignMember((VisualMember)c, true);
			VisualTextBox t = (VisualTextBox)c;
			fill = t.fill;
			// This box gets its own StyledTextBox object instead of sharing t's.
			textBox = (StyledTextBox)t.textBox.clone();
			setUntransformedBounds(t.getUntransformedBounds());
			setAlignment(t.getAlignment());
			return;
		}
		throw new IllegalArgumentException("Was expecting a VisualTextBox, instead received a " + c.getClass().getName());
	}

	public synchronized int[] getSelection() {
		return textBox.getSelection();
	}

	public synchronized Rectangle2D getTextLocation(TextHitInfo hit) {
		return textBox.getTextLocation(hit);
	}

	public synchronized boolean processSpecialKey(int keyCode, boolean isShiftDown) {
		// A locked box reports the key as unhandled.
		if(isLocked()) { return false; }
		return textBox.processSpecialKey(keyCode, isShiftDown);
	}

	public synchronized boolean isEditing() {
		return textBox.isEditing();
	}

	public synchronized int getAlignment() {
		return textBox.getAlignment();
	}

	public synchronized AttributedString getAttributedString() {
		return textBox.getAttributedString();
	}

	public synchronized TextHitInfo getTextHitInfo(Point2D p) {
		return textBox.getTextHitInfo(p);
	}

	public synchronized void setAlignment(int a) {
		if(isLocked()) { return; }
		// The box is marked dirty only when the text box reports that the alignment changed.
		if(textBox.setAlignment(a)) {
			setDirty(true);
		}
	}

	public boolean isUnused() {
		// Only an explicit FALSE counts, so a box that never set the key counts as used.
		return Boolean.FALSE.equals(getValue(IS_TEXT_BOX_USED));
	}

	public void setUnused(boolean b) {
		// Stored inverted as the "used" value. The placeholder is then refreshed, and
		// deletion-on-edit follows the unused flag.
		setValue(IS_TEXT_BOX_USED,new Boolean(!b));
		updateInstructionalText(false);
		textBox.setDeleteTextWhenEditingBegins(b);
	}

	/**
		Shows the placeholder text in an unused text box that isn't being edited.
		@return true if the text was replaced.
	*/
	public boolean updateInstructionalText(boolean isLeadingSelection) {
		// Only an unused box that is not being edited shows placeholder text. The focused or plain
		// string is chosen by isLeadingSelection.
		if(isUnused() && !isEditing()) {
			String newText = isLeadingSelection ? Strings.Get("newFocusedTextBoxText") : Strings.Get("newTextBoxText");
			// Already showing that exact text, so nothing changes and false is returned.
			if(getText().equals(newText)) { return false; }
			textBox.setDeleteTextWhenEditingBegins(true);
			// The attributes are captured before the text is deleted and reapplied to the new
			// text, so the placeholder keeps the box's styling.
			AttributeSet a = textBox.getAttributes();
			textBox.delete(0,textBox.getTextLength());
			textBox.insert(newText);
			textBox.setAttributes(0,textBox.getTextLength(),a);
			textBox.setSelection(-1,-1);
			return true;
		}
		return false;
	}

	public synchronized boolean setEditing(boolean b, boolean isLeadingSelection) {
		// When editing ends with a change and the text is non-empty, the box becomes used.
		// Background jobs are disabled while editing and re-enabled when editing stops, but only
		// if something changed.
		boolean madeDirty = textBox.setEditing(b);
		if(madeDirty && !b && getTextLength() > 0) {
			setUnused(false);
		}
		if(updateInstructionalText(isLeadingSelection)) {
			madeDirty = true;
		}
		if(madeDirty) {
			setDirty(true);
			JobManager.background.setEnabled(!b);
		}
		return madeDirty;
	}

	public synchronized void setSelection(int selection1, int selection2) {
		textBox.setSelection(selection1,selection2);
	}

	public synchronized boolean handleMouseEvent(MouseEvent e, Point2D p) {
		// A mouse event the text box handles starts editing, with the placeholder for a focused
		// box.
		if(textBox.handleMouseEvent(e,p)) {
			setEditing(true, true);
			return true;
		}
		return false;
	}

	public synchronized void setFontName(String name) {
		if(isLocked()) { return; }
		// Selection rule shared by the font setters: no selection (both -1) means the whole text,
		// a half-set selection does nothing, and otherwise the selection is used. Example: a
		// selection of 3 to 7 changes only those characters.
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		textBox.setAttributes(s1,s2,null,null,name,-1,null,null,null,null,null,null,null,null,null);
		setDirty(true);
	}

	public synchronized VisualShape toShape() {
		// Selects all so the fill is read for the whole text, builds closed outlines of the text
		// at its clipped bounds, and applies the member transform. The looks are then copied, and
		// the old selection is restored at the end.
		int[] i = getSelection();
		setSelection(0,-1);
		Paint p = getFill();
		textBox.setBounds(getBounds(false,true));
		VisualShape s = new VisualShape(textBox.getShape());
		s.setFill(p);
		s.setFillActive(true);
		s.setStrokeActive(false);
		s.transform(getTransform());
		for(int a = 0; a < s.getPathCount(); a++) {
			s.setPathClosed(a,true);
		}
		s.setLook(VisualMember.MouseState.DEFAULT,getLook(VisualMember.MouseState.DEFAULT));
		s.setLook(VisualMember.MouseState.ROLLOVER,getLook(VisualMember.MouseState.ROLLOVER));
		s.setLook(VisualMember.MouseState.PRESSED,getLook(VisualMember.MouseState.PRESSED));
		setSelection(i[0],i[1]);
		return s;
	}

	public synchronized void setFontSize(float size) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		textBox.setAttributes(s1,s2,null,null,null,size,null,null,null,null,null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setFontBold(boolean b) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		textBox.setAttributes(s1,s2,null,null,null,-1,new Boolean(b),null,null,null,null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setFontStrikeThrough(boolean b) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		textBox.setAttributes(s1,s2,null,null,null,-1,null,null,null,new Boolean(b),null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setFontSubscript(boolean b) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		// Turning subscript on also passes FALSE for superscript, so the two never both hold;
		// turning it off leaves superscript untouched.
		textBox.setAttributes(s1,s2,null,null,null,-1,null,null,new Boolean(b),b ? Boolean.FALSE : null,null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setFontSuperscript(boolean b) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		// Mirror of setFontSubscript: superscript on clears subscript.
		textBox.setAttributes(s1,s2,null,null,null,-1,null,null,b ? Boolean.FALSE : null,new Boolean(b),null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setFontItalic(boolean b) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		textBox.setAttributes(s1,s2,null,null,null,-1,null,new Boolean(b),null,null,null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setFontUnderline(boolean b) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		textBox.setAttributes(s1,s2,null,null,null,-1,null,null,null,null,null,new Boolean(b),null,null,null);
		setDirty(true);
	}

	/**
		Applies the link to the selection while editing, otherwise to the whole text.
	*/
	public void setLink(Hyperlink link) {
		// While editing with a selection, the link covers the selection (a half-set selection does
		// nothing). Otherwise it covers the whole text. The finally block marks the box dirty even
		// on early return.
		try {
			if(isLocked()) { return; }
			int s1 = textBox.getSelectionStart();
			int s2 = textBox.getSelectionEnd();
			if(isEditing() && (s1 != -1 || s2 != -1)) {
				if(s1 == -1 || s2 == -1) { return; }
			} else {
				s1 = 0;
				s2 = getTextLength();
			}
			textBox.setAttributes(s1,s2,null,null,null,-1,null,null,null,null,null,null,null,link,null);
		} finally {
			setDirty(true);
		}
	}

	public boolean isFontUnderline() {
		// With a real link present, underline is the link's setting; otherwise it is the plain
		// Underline attribute.
		Hyperlink link = (Hyperlink)getAttributes().getAttribute(BasicElement.Hyperlink);
		if(link != null && link.getType() != Hyperlink.TYPE_NONE) {
			return link.isUnderline();
		}
		Object underline = getAttributes().getAttribute(BasicElement.Underline);
		if(underline != null && ((Boolean)underline).booleanValue()) { return true; }
		return false;
	}

	public Hyperlink getLink() {
		// Reads the link from the attributes reported by the text box, and may return null.
		Hyperlink link = (Hyperlink)getAttributes().getAttribute(BasicElement.Hyperlink);
		return link;
	}

	public boolean isFontStrikeThrough() {
		Object strikeThrough = getAttributes().getAttribute(BasicElement.StrikeThrough);
		if(strikeThrough != null && ((Boolean)strikeThrough).booleanValue()) { return true; }
		return false;
	}

	public boolean isFontSubscript() {
		Object subscript = getAttributes().getAttribute(BasicElement.Subscript);
		if(subscript != null && ((Boolean)subscript).booleanValue()) { return true; }
		return false;
	}

	public boolean isFontSuperscript() {
		Object superscript = getAttributes().getAttribute(BasicElement.Superscript);
		if(superscript != null && ((Boolean)superscript).booleanValue()) { return true; }
		return false;
	}

	public synchronized void setFont(Font font) {
		if(isLocked()) { return; }
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		} else if(s1 == -1 || s2 == -1) {
			return;
		}
		// Applies family, size, bold and italic from the Font in one call, using the same
		// selection rule as the other setters.
		textBox.setAttributes(s1,s2,null,null,font.getFamily(),font.getSize2D(),new Boolean(font.isBold()),new Boolean(font.isItalic()),null,null,null,null,null,null,null);
		setDirty(true);
	}

	public synchronized void setLocked(boolean b) {
		// Locking ends editing first. The null check covers calls made before the textBox field
		// initializer has run, such as during superclass construction.
		if(b) { setEditing(false, false); }
		if(textBox != null) {
			textBox.locked = b;
		}
		super.setLocked(b);
	}

	public Paint getLinkColor() {
		Hyperlink link = (Hyperlink)getAttributes().getAttribute(BasicElement.Hyperlink);
		if(link == null) { return null; }
		return link.getColor();
	}

	public synchronized Font getFont() {
		// The font is built from the current attributes by BasicElement.getFont.
		AttributeSet set = textBox.getAttributes();
		return BasicElement.getFont(set);
	}

	public synchronized boolean isEquivalentTo(Object obj) {
		if(!(obj instanceof VisualTextBox)) { return false; }
		if(obj == this) { return true; }
		VisualTextBox t = (VisualTextBox)obj;
		// Text boxes are compared first; base member equivalence is checked only if they match.
		if(!textBox.equals(t.textBox)) { return false; }
		if(!super.isEquivalentTo(t)) { return false; }
		return true;
	}

	public synchronized Paint getFill() {
		// With empty text the cached fill is returned. Otherwise a foreground attribute, when
		// present, refreshes the cache.
		if(getTextLength() == 0) { return fill; }
		AttributeSet s = getAttributes();
		Paint p = (Paint)s.getAttribute(BasicElement.Foreground);
		if(p != null) {
			fill = p;
		}
		return fill;
	}

	public synchronized void setFill(Paint paint) {
		if(isLocked()) { return; }
		// The cache is updated even when a half-set selection means no text is changed.
		fill = paint;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if(s1 == -1 && s2 == -1) {
			textBox.setAttributes(0,textBox.getTextLength(),null,paint,null,-1,null,null,null,null,null,null,null,null,null);
		} else if(s1 != -1 && s2 != -1) {
			textBox.setAttributes(s1,s2,null,paint,null,-1,null,null,null,null,null,null,null,null,null);
		}
	}

	public synchronized void setBackgroundFill(Color paint) {
		if(isLocked()) { return; }
		setValue(BACKGROUND_KEY,paint);
	}

	public synchronized Color getBackgroundFill() {
		Color c = (Color)getValue(BACKGROUND_KEY);
		// A box without a stored background reports white.
		if(c == null) { return Color.white; }
		return c;
	}

	public void trimProperties() {
		// Drops values that match the defaults the getters already return: a white background, an
		// inactive background and a used box.
		super.trimProperties();
		if(getBackgroundFill().equals(Color.white)) {
			setValue(BACKGROUND_KEY,null,true);
		}
		if(!isBackgroundFillActive()) {
			setValue(BACKGROUND_ACTIVE_KEY,null,true);
		}
		if(!isUnused()) {
			setValue(IS_TEXT_BOX_USED,null,true);
		}
	}

	public synchronized AttributeSet getAttributes() {
		return textBox.getAttributes();
	}

	public synchronized AttributeSet getAttributes(int index) {
		return textBox.getAttributes(index);
	}

	public synchronized boolean isAttributeDefined(int i1, int i2, Object attribute, boolean consistently) {
		return textBox.isAttributeDefined(i1,i2,attribute,consistently);
	}

	public synchronized int getHeight() {
		// Rounds to the nearest pixel: a height of 99.6 becomes 100.
		return (int)(textBox.getBounds().getHeight() + 0.5);
	}

	public synchronized int getWidth() {
		return (int)(textBox.getBounds().getWidth() + 0.5);
	}

	public VisualTextBox(VisualTextBox t) {
		this();
		assign(t);
	}

	public synchronized int getTextLength() {
		return textBox.getTextLength();
	}

	public VisualTextBox() {
		// The roaming font defaults are applied first, then 200x200 bounds, bold off for the whole
		// text, and the default insets.
		initDefaults();
		setBounds(new Rectangle2D.Float(0,0,DEFAULT_DIMENSION,DEFAULT_DIMENSION));
		setFontBold(false);
		setInsets(DEFAULT_INSETS);
	}

	public void setInsets(Insets insets) {
		textBox.setInsets(insets);
		setValue(INSETS_KEY,insets);
	}

	public Insets getInsets() {
		// Returns whatever setInsets stored; every constructor path reaches setInsets through the
		// no-arg constructor.
		return (Insets)getValue(INSETS_KEY);
	}

	/** Applies the font and alignment defaults from the roaming preferences. */
	private void initDefaults() {
		if(PreferenceManager.roaming != null) {
			// The family passes through translateFontName. The alignment default 0 is
			// StyleConstants.ALIGN_LEFT.
			String name = PreferenceManager.roaming.getString("textbox.font.default",FontUtilities.defaultFont().getFamily());
			name = FontUtilities.translateFontName(name);
			float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default",FontUtilities.defaultFont().getSize2D());
			textBox.setAttributes(0,textBox.getTextLength(),null,null,name,size,null,null,null,null,null,null,null,null,null);
			setAlignment(PreferenceManager.roaming.getInt("textbox.alignment.default",0));
		}
	}

	public VisualTextBox(String s, boolean deleteTextWhenEditingBegins) {
		this();
		// The text is capped at CHARACTER_LIMIT, optionally marked unused, then set as black 24 pt
		// in the default family. initDefaults then overrides family, size and alignment from
		// preferences when they exist.
		if(s.length() > CHARACTER_LIMIT) {
			s = s.substring(0,CHARACTER_LIMIT);
		}
		if(deleteTextWhenEditingBegins) {
			setUnused(true);
		}
		textBox.delete(0,textBox.getTextLength());
		textBox.setText(s);
		textBox.setAttributes(0,s.length(),null,Color.black,FontUtilities.defaultFont().getFamily(),24,null,null,null,null,null,null,null,null,null);
		setFontBold(false);
		initDefaults();
	}

	public VisualTextBox(StyledTextBox stb) {
		this();
		// Replaces the text box built by the initializer, and takes its bounds from stb.
		textBox = stb;
		setBounds(textBox.getBounds());
	}

	public VisualTextBox(Document doc) {
		this();
		textBox.setDocument(doc);
		// Turns subscript, superscript, strikethrough and underline off across the whole loaded
		// document.
		Boolean f = new Boolean(false);
		textBox.setAttributes(0,textBox.getTextLength(),null,null,null,-1,null,null,f,f,f,f,null,null,null);
	}

	public synchronized void insert(String s) {
		if(!isLocked() && s.length() != 0) {
			try {
				// Run collapsing and scheduled spellchecks are suspended during the insert.
				// Spelling is checked once, and the finally block restores both even if the insert
				// throws.
				textBox.shouldCollapseRuns(false);
				textBox.shouldRunSpellcheck(false);
				textBox.insert(s);
				textBox.setEditing(true);
				setDirty(true);
				textBox.checkSpelling(true);
				// Typing real text turns a placeholder box into a used one.
				setUnused(false);
			} finally {
				textBox.shouldCollapseRuns(true);
				textBox.shouldRunSpellcheck(true);
			}
		}
	}

	public synchronized void insert(AttributedString s) {
		// An empty AttributedString (end index 0) is ignored, as are locked boxes.
		if(!isLocked() && s.getIterator().getEndIndex() != 0) {
			try {
				textBox.shouldCollapseRuns(false);
				textBox.shouldRunSpellcheck(false);
				textBox.insert(s);
				textBox.setEditing(true);
				setDirty(true);
				textBox.checkSpelling(true);
				setUnused(false);
			} finally {
				textBox.shouldCollapseRuns(true);
				textBox.shouldRunSpellcheck(true);
			}
		}
	}

	public int getVerticalAlignment() {
		String s = (String)getValue(VERTICAL_ALIGNMENT_KEY);
		// A missing or unrecognized stored value reads as TOP.
		if(s != null && s.equals("center")) { return SwingConstants.CENTER; }
		if(s != null && s.equals("bottom")) { return SwingConstants.BOTTOM; }
		if(s != null && s.equals("justified")) { return ALIGN_VERTICAL_JUSTIFIED; }
		return SwingConstants.TOP;
	}

	public void setVerticalAlignment(int i) {
		// The text box takes a fraction: 0 top, 0.5 center, 1 bottom. Justified uses 0 with
		// justification 1, and the other modes reset justification to 0.
		if(i == SwingConstants.TOP) {
			setValue(VERTICAL_ALIGNMENT_KEY,"top");
			textBox.setVerticalAlignment(0f);
			textBox.setVerticalJustification(0f);
		} else if(i == SwingConstants.BOTTOM) {
			setValue(VERTICAL_ALIGNMENT_KEY,"bottom");
			textBox.setVerticalAlignment(1f);
			textBox.setVerticalJustification(0f);
		} else if(i == SwingConstants.CENTER) {
			setValue(VERTICAL_ALIGNMENT_KEY,"center");
			textBox.setVerticalAlignment(0.5f);
			textBox.setVerticalJustification(0f);
		} else if(i == ALIGN_VERTICAL_JUSTIFIED) {
			setValue(VERTICAL_ALIGNMENT_KEY,"justified");
			textBox.setVerticalAlignment(0f);
			textBox.setVerticalJustification(1f);
		} else {
			throw new IllegalArgumentException("The argument i should be SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		}
		// The box is marked dirty only when it sits inside a button.
		if(isInsideButton()) {
			setDirty(true);
		}
	}

	public synchronized void insert(Paragraph p) {
		if(!isLocked() && p.getLength() != 0) {
			try {
				textBox.shouldCollapseRuns(false);
				textBox.shouldRunSpellcheck(false);
				textBox.insert(p);
				textBox.setEditing(true);
				setDirty(true);
				textBox.checkSpelling(true);
				setUnused(false);
			} finally {
				textBox.shouldCollapseRuns(true);
				textBox.shouldRunSpellcheck(true);
			}
		}
	}

	public synchronized void insert(char c) {
		if(isLocked()) { return; }
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(c);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
			setUnused(false);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public synchronized void append(String s) {
		// Unlike insert, appending does not mark the box as used.
		if(isLocked()) { return; }
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.append(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public synchronized void appendContents(VisualTextBox toAppend) {
		if(isLocked()) { return; }
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			// The other box's text box contents are appended; the other box is only read.
			textBox.appendContents(toAppend.textBox);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public synchronized boolean delete() {
		if(isLocked()) { return false; }
		// Editing state, dirtiness and spelling are updated only when the text box reports that
		// something was deleted.
		boolean b = textBox.delete();
		if(b) {
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		return b;
	}

	public synchronized void delete(int index1, int index2) {
		if(isLocked()) { return; }
		// An index2 of 0 is rejected after the indices are printed.
		if(index2 == 0) {
			System.err.println("index1=" + index1);
			System.err.println("index2=" + index2);
			throw new RuntimeException("Illegal attempt to delete the zero-th character.");
		}
		textBox.delete(index1,index2);
		textBox.setEditing(true);
		setDirty(true);
		textBox.checkSpelling(true);
	}

	public synchronized void translateMember(double dx, double dy) {
		if(isLocked()) { return; }
		// Shifts the untransformed bounds and leaves the transform as it is.
		Rectangle2D r = getBounds(false,false);
		r = (Rectangle2D)MiscAWT.translate(r,dx,dy);
		setUntransformedBounds(r);
	}

	public void prepForSVG() {
		textBox.prepForSVG(getBounds());
	}

	public void restoreFromSVG() {
		textBox.restoreFromSVG();
	}

	public synchronized DocumentNode cloneNode() {
		return new VisualTextBox(this);
	}
    
    public synchronized void replaceLinks(Hashtable t) {
    	textBox.replaceLinks(t);
    }
    
	private AffineTransform proofTransform(AffineTransform t) {
		// With the flag off, the box's three transformed corners are mapped through t, and their
		// axis-aligned bounding box is taken. The result maps the old corners onto that box, so a
		// rotation becomes a stretch to its bounding box.
		if(ALLOWS_ALL_TRANSFORMS) { return t; }
		
		Point2D oldP1, oldP2, oldP3;
		oldP1 = new Point2D.Double();
		oldP2 = new Point2D.Double();
		oldP3 = new Point2D.Double();
		
		Point2D newP1, newP2, newP3;
		newP1 = new Point2D.Double();
		newP2 = new Point2D.Double();
		newP3 = new Point2D.Double();
		
		Rectangle2D r = getBounds(false, true);
		oldP1.setLocation(r.getX(), r.getY());
		oldP2.setLocation(r.getX() + r.getWidth(), r.getY());
		oldP3.setLocation(r.getX(), r.getY() + r.getHeight());
		AffineTransform t2 = getTransform();
		t2.transform(oldP1, oldP1);
		t2.transform(oldP2, oldP2);
		t2.transform(oldP3, oldP3);
		
		t.transform(oldP1, newP1);
		t.transform(oldP2, newP2);
		t.transform(oldP3, newP3);
		
		r.setFrame(newP1.getX(), newP1.getY(), 0.0, 0.0);
		r.add(newP2);
		r.add(newP3);
		
		newP1.setLocation(r.getX(), r.getY());
		newP2.setLocation(r.getX() + r.getWidth(), r.getY());
		newP3.setLocation(r.getX(), r.getY() + r.getHeight());
		t2 = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
		
		return t2;
	}
	
	protected void transformFill(AffineTransform t) {
		// The current fill is transformed by t and reapplied through setFill, so the selection
		// rule decides which text gets it.
		Paint paint = this.getFill();

		Paint newp = MiscAWT.transform(paint, t);

		setFill(newp);
	}
	
	/**
		Returns the bounds of the text box, transformed if applyTransform is true.
	*/
	public synchronized Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
	    AffineTransform transform = null;
	    // With applyTransform the result is the bounding box of the transformed rectangle;
	    // otherwise it is a copy of the text box bounds.
	    if(applyTransform) { transform = this.getTransform(); }
		Rectangle2D r = new Rectangle2D.Float();
		r.setRect(textBox.getBounds());
	    if(transform != null) { r = transform.createTransformedShape(r).getBounds2D(); }
	    return r;	
    }
    
    /**
    	Setting a value of "rectangle" also sets the bounds of the text box.
    */
    public boolean setValue(String key, Object value) {
        // Keeps the text box layout bounds in step with the stored rectangle.
        if(key.equals("rectangle")) { textBox.setBounds((Rectangle2D)value); }
        return super.setValue(key,value);
    }
    
    public synchronized StyledTextBox getTextBox() { return textBox; }

    public synchronized Rectangle2D getUntransformedBounds() {
    	// A fresh rectangle is returned, so callers can modify it without touching the text box
    	// bounds.
    	Rectangle2D r = new Rectangle2D.Float();
    	r.setFrame(textBox.getBounds());
    	return r;
    }
	
	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedBounds();
	}
    
	/** 
	 * @param dest	if not null, then this path will be reset and used to return the result.
	 */	
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) {
			dest = new GeneralPath();
		} else {
			// A reused path is cleared and set to even-odd; a new path keeps GeneralPath's default
			// rule.
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(textBox.getBounds(), true);
		return dest;
	}

	public synchronized void setSelected(boolean b) {
		// Deselecting a box ends editing before the base selection changes.
		if(!b) { setEditing(false, false); }
		super.setSelected(b);
	}
	
	private static BasicStroke thinStroke = new BasicStroke(1.0f);

	public boolean paintClipping(Graphics2D g, Shape clippedShape) {
	    // Only while editing: draws the part of the clipped shape that lies inside the bounds in
	    // gray with a 1 px stroke, and reports true.
	    if(textBox.isEditing() && clippedShape != null) {
		    g.setStroke(thinStroke);
		    g.setColor(Color.gray);
		    Area area = new Area(clippedShape);
		    Area bounds = new Area(getBounds(false, false));
		    area.intersect(bounds);
	    	g.draw(area);
	    	return true;
	    }
	    return false;
	}
	
	public void paintMember(float frame, Graphics2D g) {
		// Clips to the bounds and syncs the text box with the clipping-aware bounds. The active
		// background is filled first, then the text is drawn.
		g.clip(getBounds(false, false));
		textBox.setBounds(getBounds(false,true));
		boolean includeControls = false;
		RenderingHints hints = g.getRenderingHints();
		
		if(	hints.get(KEY_INCLUDE_CONTROLS) != null &&
			hints.get(KEY_INCLUDE_CONTROLS).equals(VALUE_INCLUDE_CONTROLS_TRUE))
		{
			includeControls = true;
		}
	    Color background = this.getBackgroundFill();
        if(background != null && isBackgroundFillActive()) {
            Paint p = g.getPaint();
            g.setPaint(background);
            g.fill(textBox.getBounds());
            g.setPaint(p);
        }
		// With controls on, the cursor (if drawCursor) and selection are drawn, and the background
		// goes to the text box as a hint that is cleared right after.
		if(includeControls) {
            if(this.isBackgroundFillActive()) {
                g.setRenderingHint(TextBox.KEY_TEXT_BACKGROUND,background);
            }
			textBox.draw(g,drawCursor,true);
			g.setRenderingHint(TextBox.KEY_TEXT_BACKGROUND,null);
		} else {
		    textBox.draw(g, false, false);
	    }
    }
    
	public void setDefaultCursorSize(float f) {
		textBox.setDefaultCursorSize(f);
	}
 
	/** 
	Returns true if obj is a VisualTextBox that is a name text box.
	@see #getNameTextBox
	*/
    
    public static boolean isNameTextBox(Object obj) {
    	// A name box is a VisualTextBox marked with STUDENT_NAME_KEY TRUE whose parent is null or
    	// a VisualCanvas.
    	if(obj == null) { return false; }
    	if(obj instanceof VisualTextBox) {
    		VisualTextBox vtb = (VisualTextBox)obj;
    		if(vtb.getParent() != null && !(vtb.getParent() instanceof VisualCanvas)) { return false; }
    		obj = vtb.getValue(STUDENT_NAME_KEY);
    		if(obj == null) { return false; }
    		return obj.equals(Boolean.TRUE);
    	} else {
    		return false;
    	}
    }

	/** 
	Use this instead of get/setName for name textboxes.
	@param canvas Canvas in which to look, or create, name textbox.
	@param createIfMissing If no name text box is found, should one be created?
	@return Returns the student name textbox, if it's contained within canvas. Successive calls
	with the same arguments should always provide the same textbox. This method returns null 
	only if canvas is null or if createIfMissing is false and no name textbox is found.
	*/
    
    public static VisualTextBox getNameTextBox(VisualCanvas canvas, boolean createIfMissing) {
    	if(canvas == null) { return null; }
    	// Returns the first matching child and switches its spell checking off each time it is
    	// found.
    	for(int a = 0; a < canvas.getChildCount(); a++) {
    		if(isNameTextBox(canvas.getChildAt(a))) { 
    		    VisualTextBox vtb = (VisualTextBox) canvas.getChildAt(a);
    		    vtb.textBox.setSpellCheckEnabled(false);
    		    return vtb;
    		}
    	}
		if(createIfMissing) {
			// The new box is right- and top-aligned, protected, not cloneable, used, empty, with
			// 10 px insets. It is inserted as the canvas's last child and then sized to the canvas
			// bounds.
			VisualTextBox textBox = new VisualTextBox();
			textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
			textBox.setVerticalAlignment(SwingConstants.TOP);
			textBox.setDeleteTextWhenEditingBegins(false);
			textBox.setCloneable(false);
			textBox.setProtected(true);
			textBox.setUnused(false);
			textBox.setText("");
			textBox.setInsets(new Insets(10,10,10,10));
			textBox.setName("Student Name");
			textBox.setValue(STUDENT_NAME_KEY, Boolean.TRUE);
			textBox.textBox.setSpellCheckEnabled(false);
			canvas.insert(textBox,canvas.getChildCount(),false);

			textBox.setBounds(canvas.getBounds());
			return textBox;
		}
    	return null;
    }
    
    public String getName() {
    	// A stored "name" wins; otherwise the box's text serves as its name.
    	String r = (String)getValue("name");
    	if(r == null) {
    		String t = getText();
    		if(t != null) { r = t; }
    		else { r = super.getName(); }
    	}
    	return r;
    }
    
    public void cache() {
    	textBox.cache();
    	super.cache();
    }
    
    public void uncache() {
    	textBox.uncache();
    	super.uncache();
    }
    
    public boolean hasFancyFills() {
    	return textBox.hasFancyFills();
    }
	
	public boolean isWebSafe() {
		return textBox.isWebSafe();
	}
	
	public void makeWebSafe() {
		textBox.makeWebSafe();
	}
	
	/**
		Sets attributes based on the current selection; if there is no selection, sets the 
		attributes of the entire textbox.
	*/
    
    public synchronized void setAttributes(AttributeSet set) {
        if(isLocked()) { return; }
        // Uses the same selection rule as the font setters: no selection means the whole text, and
        // a half-set selection changes nothing.
        int s1 = textBox.getSelectionStart();
        int s2 = textBox.getSelectionEnd();
        if(s1 == -1 && s2 == -1) {
            s1 = 0;
            s2 = textBox.getTextLength();
        } else if(s1 == -1 || s2 == -1) {
            return; // Incomplete selection: do nothing
        }
        textBox.setAttributes(s1,s2,set);
        setDirty(true);
    }
	
	/**
		Updates the 'dirty' property. 
		@param b New value for the dirty property.
	*/
	
	public void setDirty(boolean b) {
		super.setDirty(b);	
	}
	
	/**
		Sets the "rectangle" value, that is, the placement of this textbox.
		@param newBounds the new bounds for this textbox.
	*/
	
	public void setUntransformedBounds(Rectangle2D newBounds) {
	    if(isLocked()) { return; }
	    // Setting equal bounds again leaves the dirty flag alone.
	    if((getValue("rectangle") != null) && ((Shape)getValue("rectangle")).equals(newBounds)) { return; } // If there's no bounds change, don't mark it as dirty.
	    setValue(RECTANGLE_KEY,newBounds);
	    setDirty(true);
	}
	
	// See CanTransform
	public void setTransform(AffineTransform t) {
	    setValue("transform",t);
	}

	public void transform(RectangularTransform transform) {
		// Text rules resize the text for the transform before the new bounds are stored.
		Rectangle2D oldBounds = getBoundsWithoutEffects();
		Rectangle2D newBounds = transform.transform(oldBounds);
		TextRules.get().doResize(this, getCanvas(), transform, -1);
		setUntransformedBounds(newBounds);
	}

	
	/**
		This adds the effect of AffineTransform upon the current transform to the current
		transform.
	*/
	public void transform(AffineTransform t) {
		if(isLocked()) { return; }
		AffineTransform temp = getTransform();
		// t is applied after the existing transform. A result with zero determinant throws and is
		// not stored.
		temp.preConcatenate(t);
		if(temp.getDeterminant() == 0.0) {
			System.err.println(getTransform() + "\n" + t + "\n" + temp);
			throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
		}
		this.setTransform(temp);
	}
	
	/**
		This function returns true if there is currently a selection, i.e. 
		com.t4l.awt.StyledTextBox.getSelectionStart() and com.t4l.awt.StyledTextBox.getSelectionEnd() are both
		not equal to -1.
	*/
	public boolean hasSelection() {
		int i1 = textBox.getSelectionStart();
		int i2 = textBox.getSelectionEnd();
		// Both ends must be set; one -1 end counts as no selection.
		return i1 != -1 && i2 != -1;
	}
	
	/**
		This programmatically sets the selection to include the entire text of this textbox.
	*/
	
	public void selectAll() {
		int t = getTextLength();
		setSelection(0, t);
	}
	
	/**
		Returns true if the entire text of this textbox is selected at the time this method is called.
	*/
	public boolean isAllSelected() {
		int t = getTextLength();
		int i1 = textBox.getSelectionStart();
		int i2 = textBox.getSelectionEnd();
		// The order of the ends does not matter: with length 5, a selection of (5, 0) counts as
		// all selected.
		int min = Math.min(i1, i2);
		int max = Math.max(i1, i2);
		return min == 0 && max == t;
	}
	
}
