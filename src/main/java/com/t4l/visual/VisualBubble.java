/*
 * Builds a speech-bubble group that keeps a BubbleBorder outline at child 0 and the enclosed
 * content members at children 1..n. The body style, tail style and tail point are stored as values
 * under the bubble.* keys. A property listener on the group and on each child calls
 * updateBubbleForContentArea whenever one of those keys or "rectangle" changes. That call pushes
 * the union of the content bounds and the anchor into the border and rebuilds it. Instances come
 * from the createBubble factories, or from the readBubble methods, which rebuild a bubble from XML
 * whose first child element is the saved outline.
 */
package com.t4l.visual;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasStroke;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.bubble.BubbleBorder;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VisualBubble extends AbstractVisualGroup implements
		BackgroundFillable, HasStroke, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Value key holding the body style as a Number; when it is absent, getBubbleType reports
	 * BODY_ELLIPSE.
	 */
	static final String BUBBLE_TYPE_KEY = "bubble.type";

	/**
	 * Value key for the tail style; when it is absent, getAnchorType reports TAIL_CURVED.
	 */
	static final String BUBBLE_ANCHOR_TYPE_KEY = "bubble.anchor.type";

	/**
	 * Value key for the tail tip as a Point2D, which is stored and returned as clones.
	 */
	static final String BUBBLE_ANCHOR_KEY = "bubble.anchor";

	/**
	 * Body styles use 10..17 and tail styles use 20..24, so each fits in the single byte that the
	 * TYPE_ packing below gives it.
	 */
	public static final int BODY_ELLIPSE = 10;

	public static final int BODY_BUBBLE = 11;

	public static final int BODY_SPIKE = 12;

	public static final int BODY_RECTANGLE = 13;

	public static final int BODY_BANNER0 = 14;

	public static final int BODY_BANNER1 = 15;

	public static final int BODY_ORNATE0 = 16;

	public static final int BODY_ORNATE1 = 17;
	
	public static final int TAIL_NULL = 20;

	public static final int TAIL_STRAIGHT = 21;

	public static final int TAIL_CURVED = 22;

	public static final int TAIL_BUBBLED = 23;

	public static final int TAIL_ARROW = 24;

	/**
	 * Combined types pack the body into bits 8-15 and the tail into bits 0-7, e.g. (10 << 8) + 22
	 * = 2582, which setBubble(int) splits back into 10 and 22.
	 */
	public static final int TYPE_ELLIPSE_CURVE = (BODY_ELLIPSE << 8)
			+ TAIL_CURVED;

	public static final int TYPE_BUBBLE_BUBBLE = (BODY_BUBBLE << 8)
			+ TAIL_BUBBLED;

	public static final int TYPE_RECT_STRAIGHT = (BODY_RECTANGLE << 8)
			+ TAIL_STRAIGHT;

	public static final int TYPE_SPIKE_STRAIGHT = (BODY_SPIKE << 8)
			+ TAIL_STRAIGHT;

	public static final int TYPE_ELLIPSE_STRAIGHT = (BODY_ELLIPSE << 8)
			+ TAIL_STRAIGHT;

	public static final int TYPE_RECT_ARROW = (BODY_RECTANGLE << 8)
			+ TAIL_ARROW;

	public static final int TYPE_BANNER0_NULL = (BODY_BANNER0 << 8)
			+ TAIL_NULL;

	public static final int TYPE_BANNER1_NULL = (BODY_BANNER1 << 8)
			+ TAIL_NULL;

	public static final int TYPE_ORNATE0_NULL = (BODY_ORNATE0 << 8)
			+ TAIL_NULL;

	public static final int TYPE_ORNATE1_NULL = (BODY_ORNATE1 << 8)
			+ TAIL_NULL;

	/**
	 * Streaming reader: it consumes events until the reader is exhausted and turns each "child"
	 * start element into a member through VisualMember.createVisualMember. The first member read
	 * is the saved outline and is copied onto the new bubble's border instead of being added as
	 * content, so at least two child elements are needed because createBubble rejects an empty
	 * content array. Cancellation is polled before each event and once more at the end.
	 */
	public static VisualBubble readBubble(StaxDocumentReader docReader,
			Hashtable resources, TaskDescription td) {

		Vector members = new Vector();
		try
		{
			while (docReader.hasNextEvent() == true)
			{
				if (td != null)
				{
					td.checkCancellation();
					if (td.isFinished()) throw new UserCancelledException();
				}

				XMLEvent e = docReader.nextEvent();

				if (e.isStartElement())
				{
					StartElement se = e.asStartElement();
					if (se.getName().getLocalPart().equals("child") == true)
					{
						VisualMember member = VisualMember
								.createVisualMember(docReader, resources, td);
						members.add(member);
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			// A stream error ends reading, and the members collected up to that point are still
			// used.
			e.printStackTrace();
		}

		VisualShape bubbleShape = (VisualShape) members.remove(0);

		Hashtable table = new Hashtable();
		// Stored values are collected into a table and applied only after the border has taken the
		// saved outline, so restored type and anchor values are set on top of it.
		DocumentNode.loadKeys(docReader, resources, table);

		VisualMember[] contents = (VisualMember[]) members
				.toArray(new VisualMember[members.size()]);

		VisualBubble bubble = createBubble(contents);
		((VisualShape) bubble.getChildAt(0)).assign(bubbleShape);

		for (Enumeration e = table.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			bubble.setValue(key, table.get(key), true);
		}

		if (td != null)
		{
			td.checkCancellation();
			if (td.isFinished()) throw new UserCancelledException();
		}

		return bubble;
	}

	/**
	 * Tag-tree variant of the reader above: child tags are matched case-insensitively, and the
	 * saved "id" is applied through setID before the outline and the other values.
	 */
	public static VisualBubble readBubble(XMLTag tag, Hashtable resources,
			TaskDescription td) {

		Vector members = new Vector();

		for (int index = 0; index < tag.getTagCount(); ++index)
		{
			if (td != null)
			{
				td.checkCancellation();
				if (td.isFinished()) throw new UserCancelledException();
			}

			XMLTag child = tag.getTag(index);

			if (child.getName().toLowerCase().equals("child") == true)
			{
				VisualMember member = VisualMember.createVisualMember(child,
						resources, td);
				members.add(member);
			}
		}

		// As in the streaming reader, the first child is the outline and the remaining children
		// become content.
		VisualShape bubbleShape = (VisualShape) members.remove(0);

		Hashtable table = new Hashtable();
		DocumentNode.loadKeys(tag, resources, table);

		VisualMember[] children = (VisualMember[]) members
				.toArray(new VisualMember[members.size()]);

		VisualBubble bubble = createBubble(children);

		bubble.setID((Long) table.get("id"));

		((VisualShape) bubble.getChildAt(0)).assign(bubbleShape);

		for (Enumeration e = table.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			bubble.setValue(key, table.get(key), true);
		}

		if (td != null)
		{
			td.checkCancellation();
			if (td.isFinished()) throw new UserCancelledException();
		}

		return bubble;
	}

	public static VisualBubble createBubble(VisualMember contents) {

		return createBubble(new VisualMember[] { contents });
	}

	/**
	 * Throws NullPointerException for null and RuntimeException for an empty array. A scroll pane
	 * is judged by its first child, so a text box inside a scroll pane still counts as text. If
	 * every member is text the result is a VisualTextBubble, otherwise a plain VisualBubble.
	 */
	public static VisualBubble createBubble(VisualMember[] contents) {

		if (contents == null) throw new NullPointerException();

		if (contents.length == 0) throw new RuntimeException();

		boolean allText = true;

		for (int index = 0; index < contents.length; ++index)
		{
			VisualMember member = contents[index];
			if (member instanceof VisualScrollPane)
			{
				member = (VisualMember) ((VisualScrollPane) member)
						.getChildAt(0);
			}
			if (!(member instanceof VisualTextBox))
			{
				allText = false;
			}
		}

		if (allText)
		{
			return new VisualTextBubble(contents);
		}

		return new VisualBubble(contents);
	}

	protected VisualBubble(VisualMember contents) {

		this(new VisualMember[] { contents });
	}

	/**
	 * init runs first so its listeners are in place while children are added. The default border
	 * is added before the contents so it lands at index 0, and updateBubbleForContentArea then
	 * fits it to them.
	 */
	protected VisualBubble(VisualMember[] contents) {

		super();

		init();

		VisualShape bubble = createDefaultBubble();
		add(bubble);

		for (int index = 0; index < contents.length; ++index)
		{
			add(contents[index]);
		}

		updateBubbleForContentArea();
	}

	private void init() {

		// This one listener is shared by the group and all its children, so a change to the body
		// type, tail type, anchor or "rectangle" on any of them refits the border.
		PropertyChangeListener propertyListener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {

				if (BUBBLE_TYPE_KEY.equals(evt.getPropertyName()) == true
						|| BUBBLE_ANCHOR_KEY.equals(evt.getPropertyName()) == true
						|| BUBBLE_ANCHOR_TYPE_KEY.equals(evt.getPropertyName()) == true
						|| "rectangle".equals(evt.getPropertyName()) == true)
				{
					updateBubbleForContentArea();
				}
			}
		};

		addPropertyChangeListener(propertyListener);

		// Every change to the child list re-runs registration, so newly added children get the
		// listener as well.
		addListDataListener(new ListDataListener() {

			public void contentsChanged(ListDataEvent e) {

				registerPropertyListenersForChildren(propertyListener);
			}

			public void intervalAdded(ListDataEvent e) {

				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {

				contentsChanged(e);
			}
		});

		registerPropertyListenersForChildren(propertyListener);
	}

	/**
	 * Each child is marked with a transient flag once it is hooked, so repeated calls, one per
	 * list change, never attach the listener to the same child twice.
	 */
	private void registerPropertyListenersForChildren(
			PropertyChangeListener propertyListener) {

		for (int index = 0; index < getChildCount(); ++index)
		{
			Boolean addedYet = (Boolean) getChildAt(index)
					.getTransientValue("VisualBubble.propertyListenerAdded");
			if (addedYet == null)
			{
				getChildAt(index).setTransientValue(
						"VisualBubble.propertyListenerAdded", Boolean.TRUE);
				getChildAt(index).addPropertyChangeListener(propertyListener);
			}
		}
	}

	public String getXMLObjectType() {

		return "bubble";
	}

	/**
	 * The border is created without an area; the constructor's call to updateBubbleForContentArea
	 * supplies one.
	 */
	protected VisualShape createDefaultBubble() {

		return new BubbleBorder((Rectangle2D) null);
	}

	/**
	 * Content children 1..n are cloned. A one-argument constructor, taking either a VisualMember
	 * or a VisualMember[], is then found by reflection so that subclasses clone as their own type.
	 * The single-member form is tried first, and only when there is exactly one content member.
	 */
	public DocumentNode cloneNode() {

		VisualBubble returnValue = null;

		// Child 0 is the border, so only children 1..n are cloned as content.
		VisualMember[] contents = new VisualMember[getChildCount() - 1];

		for (int index = 0; index < contents.length; ++index)
		{
			contents[index] = (VisualMember) getChildAt(index + 1).cloneNode();
		}

		// Any reflection failure is logged and leaves returnValue null, which leads to the
		// TechnicalException below.
		try
		{
			Constructor[] constructors = getClass().getDeclaredConstructors();

			for (int index = 0; returnValue == null
					&& index < constructors.length; ++index)
			{
				Class[] parameters = constructors[index].getParameterTypes();
				if (parameters.length == 1
						&& parameters[0] == VisualMember.class && contents.length == 1)
				{
					constructors[index].setAccessible(true);
					returnValue = (VisualBubble) constructors[index]
							.newInstance(contents);
				}
			}

			for (int index = 0; returnValue == null
					&& index < constructors.length; ++index)
			{
				Class[] parameters = constructors[index].getParameterTypes();
				// Matches a constructor taking VisualMember[], the form that VisualBubble itself
				// declares.
				if (parameters.length == 1
						&& parameters[0] == contents.getClass())
				{
					constructors[index].setAccessible(true);
					returnValue = (VisualBubble) constructors[index]
							.newInstance(new Object[] { contents });
				}
			}

		}
		catch (Throwable t)
		{
			ErrorManager.println(t);
		}

		if (returnValue == null)
		{
			throw new TechnicalException(
					"this class ("
							+ this.getClass().getName()
							+ ") does not override cloneNode(), or use the super constructors.");
		}

		// The new instance built its own default border, so values are copied first and then the
		// outline state is copied from this bubble's child 0.
		returnValue.assignValues(this, true);

		((BubbleBorder) returnValue.getChildAt(0)).assign(getChildAt(0));

		return returnValue;
	}

	/**
	 * Falls back to BODY_ELLIPSE when no type value is stored.
	 */
	public int getBubbleType() {

		Number n = (Number) getValue(BUBBLE_TYPE_KEY);

		if (n == null)
		{
			return BODY_ELLIPSE;
		}

		return n.intValue();
	}

	public int getAnchorType() {

		Number n = (Number) getValue(BUBBLE_ANCHOR_TYPE_KEY);

		if (n == null)
		{
			return TAIL_CURVED;
		}

		return n.intValue();
	}

	/**
	 * Splits a packed TYPE_ constant: bits 8-15 give the body and bits 0-7 give the tail.
	 */
	public void setBubble(int type) {

		setBubble((type >> 8) & 0xFF, type & 0xFF);
	}

	/**
	 * @return Returns the scalesProportionally.
	 */
	public boolean scalesProportionally() {

		// Delegates to the first content child, so it needs at least one content member.
		VisualMember m = (VisualMember) getChildAt(1);
		return m.scalesProportionally();
	}

	/**
	 * Stores both styles as Integer values under the keys the property listener watches.
	 */
	public void setBubble(int body, int anchor) {

		setValue(BUBBLE_TYPE_KEY, new Integer(body));
		setValue(BUBBLE_ANCHOR_TYPE_KEY, new Integer(anchor));
	}

	public BubbleBorder getBubbleBorder() {

		return (BubbleBorder) getChildAt(0);
	}

	protected boolean includeEmptyLinks() {

		return false;
	}

	/**
	 * Returns the union of all content bounds, or null when there is no content child. For
	 * example, contents at (0,0,100,40) and (0,50,80,30) give (0,0,100,80).
	 */
	private Rectangle2D getContentArea() {

		Rectangle2D contentArea = null;

		for (int index = 1; index < getChildCount(); ++index)
		{
			VisualMember member = (VisualMember) getChildAt(index);
			Rectangle2D memberBounds = member.getBounds();

			if (contentArea == null)
			{
				contentArea = memberBounds;
			}
			else
			{
				contentArea.add(memberBounds);
			}
		}

		return contentArea;
	}

	/**
	 * Body type, tail type, content area and anchor are all pushed into the border before
	 * updateBorder, so the rebuilt outline uses current values. Marking the group dirty, clearing
	 * its cached shapes and recalculating the outline then make the group reflect the new border.
	 */
	public void updateBubbleForContentArea() {

		BubbleBorder bubble = getBubbleBorder();

		Rectangle2D contentArea = getContentArea();

		bubble.setBodyType(getBubbleType());
		bubble.setTailType(getAnchorType());
		bubble.setArea(contentArea);
		bubble.setTailPoint(getBubbleAnchor());
		bubble.updateBorder();
		setDirty(true);
		clearCachedShapes(true);

		recalculateOutline();
	}

	public Rectangle2D getBubbleBodyBounds() {

		return getBubbleBorder().getBodyBounds();
	}

	/**
	 * A stored anchor is returned as a copy, so callers may change it. If none is stored, a
	 * default below and to the right of the untransformed bounds is created and stored, e.g.
	 * bounds (0,0,100,50) give (90,55).
	 */
	public Point2D getBubbleAnchor() {

		Point2D p = (Point2D) getValue(BUBBLE_ANCHOR_KEY);

		if (p != null)
		{
			return (Point2D) p.clone();
		}

		Rectangle2D r = getUntransformedBounds();

		p = new Point2D.Double(r.getX() + (r.getWidth() * 0.9), r.getY()
				+ (r.getHeight() * 1.1));

		setBubbleAnchor(p);

		return (Point2D) p.clone();
	}

	/**
	 * Moves the anchor by the same delta as the content, so the tail tip keeps its position
	 * relative to the bubble.
	 */
	public synchronized void translateMember(double dx, double dy) {

		super.translateMember(dx, dy);

		Point2D p = getBubbleAnchor();

		p.setLocation(p.getX() + dx, p.getY() + dy);

		setBubbleAnchor(p);

	}

	/**
	 * Stores a copy, so later changes to the caller's point do not alter the bubble.
	 */
	public void setBubbleAnchor(Point2D p) {

		setValue(BUBBLE_ANCHOR_KEY, p.clone());
	}

	/**
	 * Casts the border's fill to Color; white is returned only when there is no border.
	 */
	public Color getBackgroundFill() {

		VisualShape shape = getBubbleBorder();

		if (shape != null)
		{
			return (Color) shape.getFill();
		}
		else
		{
			return Color.white;
		}
	}

	public boolean isBackgroundFillActive() {

		VisualShape shape = getBubbleBorder();

		if (shape != null)
		{
			return shape.isFillActive();
		}
		else
		{
			return false;
		}
	}

	public void setBackgroundFill(Color paint) {

		VisualShape shape = getBubbleBorder();

		if (shape != null)
		{
			shape.setFill(paint);
		}
	}

	public void setBackgroundFillActive(boolean active) {

		VisualShape shape = getBubbleBorder();

		if (shape != null)
		{
			shape.setFillActive(active);
		}
	}

	/**
	 * Maps the anchor and each content child from the old untransformed bounds to rect with a
	 * single transform. It then rebuilds the border from the new content area instead of
	 * transforming the border directly.
	 */
	public void setUntransformedBounds(Rectangle2D rect) {

		Rectangle2D orig = getUntransformedBounds();

		RectangularTransform transform = new RectangularTransform(orig, rect);

		setBubbleAnchor(transform.transform(getBubbleAnchor()));

		for (int index = 1; index < getChildCount(); ++index)
		{
			VisualMember member = (VisualMember) getChildAt(index);
			member.setBounds((transform.transform(member.getBounds())));
		}

		clearCachedShapes(true);

		updateBubbleForContentArea();
	}

	/**
	 * @return Returns the stroke.
	 */
	public Stroke getStroke() {

		// All stroke properties below are read from and written to the border at child 0.
		BubbleBorder border = getBubbleBorder();
		return border.getStroke();
	}

	/**
	 * @return Returns the strokePaint.
	 */
	public Paint getStrokePaint() {

		BubbleBorder border = getBubbleBorder();
		return border.getStrokePaint();
	}

	public java.awt.Shape getStrokedShape() {

		BubbleBorder border = getBubbleBorder();
		return border.getStrokedShape();
	}

	/**
	 * @return Returns the strokeActive.
	 */
	public boolean isStrokeActive() {

		BubbleBorder border = getBubbleBorder();
		return border.isStrokeActive();
	}

	/**
	 * @param stroke The stroke to set.
	 */
	public void setStroke(Stroke stroke) {

		BubbleBorder border = getBubbleBorder();
		border.setStroke(stroke);
	}

	/**
	 * @param b The strokeActive to set.
	 */
	public void setStrokeActive(boolean b) {

		BubbleBorder border = getBubbleBorder();
		border.setStrokeActive(b);
	}

	/**
	 * @param paint The strokePaint to set.
	 */
	public void setStrokePaint(Paint paint) {

		BubbleBorder border = getBubbleBorder();
		border.setStrokePaint(paint);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {

		// nothing is written to the stream
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		init(); //listeners are transient
	}
}
