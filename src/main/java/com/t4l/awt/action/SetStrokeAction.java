/*
 * Builds an undoable action that changes one stroke property on a set of document nodes, and
 * provides static helpers that rebuild AWT strokes with a single attribute changed. Constructors
 * record the property kind in type and the new value in one of value, intValue, dash, paint or
 * active. The target nodes are either passed in or taken from the selection's leaf objects that
 * implement HasStroke. doWork snapshots each node's prior stroke, paint or active flag into
 * originals, applies the change through the matching static helper, and moves serializable
 * snapshots out to files. undoWork restores from that list by index. The helpers unwrap a
 * HasInnerStroke wrapper, rebuild the inner BasicStroke, WaveStroke or ModernStroke, and rewrap it
 * in a clone of the wrapper.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.error.ErrorManager;
import com.t4l.io.SerializableFile;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 * Changes stroke properties (width, dash, paint, join, cap, type, etc.)
 * for one or more drawable objects.
 */
public class SetStrokeAction extends Action {
	/**
	 * Kinds of change, stored in type. Width, modern angle, wave amplitude and wave length read
	 * value. Join, cap, opacity and stroke type read intValue. Dash reads dash, paint reads paint,
	 * and active reads active.
	 */
	public static final int TYPE_CHANGE_WIDTH = 0;
	public static final int TYPE_CHANGE_DASH = 1;
	public static final int TYPE_CHANGE_PAINT = 2;
	public static final int TYPE_CHANGE_JOIN = 3;
	public static final int TYPE_CHANGE_STROKE = 4;
	public static final int TYPE_CHANGE_CAP = 5;
	public static final int TYPE_CHANGE_MODERN_ANGLE = 6;
	public static final int TYPE_CHANGE_OPACITY = 7;
	public static final int TYPE_CHANGE_ACTIVE = 8;
	public static final int TYPE_CHANGE_WAVE_AMPLITUDE = 9;
	public static final int TYPE_CHANGE_WAVE_LENGTH = 10;

	/**
	 * Stroke styles accepted by setStrokeType and setNewStroke, and carried in intValue for
	 * TYPE_CHANGE_STROKE.
	 */
	public static final int STROKE_TYPE_DASHED = 0;
	public static final int STROKE_TYPE_MODERN = 1;
	public static final int STROKE_TYPE_WAVE = 2;
	public static final int STROKE_TYPE_PLAIN = 3;
	int type;
	float value;
	float[] dash;
	Paint paint;
	int intValue;
	boolean active;

	/**
	 * Holds one undo snapshot per changed object, in the same order as getChangedObjects. Being
	 * transient, it is not part of the serialized action.
	 */
	transient Vector<Object> originals;

	protected SetStrokeAction(
		InitiatingActionContext context,
		DocumentNode[] changedObjects,
		Object eventKey,
		int type) throws LockedException {
		super(context, changedObjects, eventKey);
		this.type = type;
	}
	
	protected SetStrokeAction(
			InitiatingActionContext context,
			Object eventKey,
			int type) throws LockedException {
			// Targets only the selected leaf objects that implement HasStroke, so the HasStroke
			// casts in doWork succeed for these nodes.
			this(context, isolateHasStrokes(context.getSelectionModel().getLeafObjects()), eventKey,
				type);
		}

	public SetStrokeAction(
			InitiatingActionContext context, Paint newPaint, Object eventKey) throws LockedException {
			this(context, eventKey, TYPE_CHANGE_PAINT);
			this.paint = newPaint;
		}

	public SetStrokeAction(
		InitiatingActionContext context,
		DocumentNode[] changedObjects,
		Paint newPaint,
		Object eventKey) throws LockedException {
		this(context, changedObjects, eventKey, TYPE_CHANGE_PAINT);
		this.paint = newPaint;
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		float[] dash,
		int type,
		Object eventKey) throws LockedException {
		this(context, eventKey, type);
		// Copies the caller's array, so later edits to it cannot alter what this action applies.
		this.dash = new float[dash.length];
		System.arraycopy(dash, 0, this.dash, 0, dash.length);
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		VisualMember[] objects,
		float[] dash,
		int type,
		Object eventKey) throws LockedException {
		this(context, objects, eventKey, type);
		this.dash = new float[dash.length];
		System.arraycopy(dash, 0, this.dash, 0, dash.length);
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		DocumentNode[] changedObjects,
		int intValue,
		int type,
		Object eventKey) throws LockedException {
		this(context, changedObjects, eventKey, type);
		this.intValue = intValue;
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		float newValue,
		int type,
		Object eventKey) throws LockedException {
		this(context, eventKey, type);
		this.value = newValue;
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		DocumentNode[] changedObjects,
		float newValue,
		int type,
		Object eventKey) throws LockedException {
		this(context, changedObjects, eventKey, type);
		this.value = newValue;
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		boolean on) throws LockedException {
		// The null argument is the event key, and the targets come from the current selection.
		this(context, null, TYPE_CHANGE_ACTIVE);
		this.active = on;
	}

	public SetStrokeAction(
		InitiatingActionContext context,
		VisualMember[] objects,
		boolean on) throws LockedException {
		// Uses the given objects with a null event key instead of reading the selection.
		this(context, objects, null, TYPE_CHANGE_ACTIVE);
		this.active = on;
	}

	/**
	 * Returns only the entries that are instances of HasStroke, as filtered by DocumentNodeUtils.
	 */
	public static DocumentNode[] isolateHasStrokes(DocumentNode[] objects) {
		return
			DocumentNodeUtils.isolateInstancesOf(objects, HasStroke.class);
	}

	@Override
	public boolean concatenateAfter(ActionContext context, Action nextAction) {
		// The cast throws ClassCastException if nextAction is not a SetStrokeAction.
		SetStrokeAction b = (SetStrokeAction) nextAction;
		// Actions that change different properties are never merged, because their snapshots
		// record different kinds of values.
		if (b.type != type) {
			return false;
		}

		//get original descriptors from first action
		originals = b.originals;
		// After the merge, this action undoes to whatever snapshot list nextAction held.
		return true;
	}

	@Override
	public void doWork(ActionContext context) {
		DocumentNode[] changed = getChangedObjects(context);

		// Snapshots are taken only on the first run. On redo the existing list, possibly
		// file-backed, is kept, so undo still restores the state from before the first run.
		if (originals == null) {
			originals = new Vector<Object>();
			switch (type) {
				case TYPE_CHANGE_WIDTH:
				case TYPE_CHANGE_DASH:
				case TYPE_CHANGE_JOIN:
				case TYPE_CHANGE_STROKE:
				case TYPE_CHANGE_CAP:
				case TYPE_CHANGE_MODERN_ANGLE:
				case TYPE_CHANGE_WAVE_AMPLITUDE:
				case TYPE_CHANGE_WAVE_LENGTH:
					// For geometric changes, the whole stroke is saved. A node with several
					// strokes is cloned entirely, because one Stroke cannot describe it.
					for (int i = 0; i < changed.length; i++) {
						DocumentNode s = changed[i];
						// A text bubble is redirected to its shape, which carries the stroke.
						// Every loop here and in undoWork does the same redirection, so indexes
						// stay aligned.
						if (VisualMemberUtils.isTextBubble(s)) {
							s =
								(DocumentNode) VisualMemberUtils.getShape(
									(VisualMember) s);
						}
						if (s instanceof HasMultipleStrokes) {
							// Assignable is required because undoWork restores the clone by
							// calling assign on the node.
							if (!(s instanceof Assignable))
								throw new RuntimeException(
									"The class "
										+ '"'
										+ changed[i].getClass().getName()
										+ '"'
										+ " implements HasMultipleStrokes, but not Assignable.  This makes it impossible clone a copy to undo this SetStrokeAction.");
							originals.add(s.cloneNode());
						} else {
							originals.add(((HasStroke) s).getStroke());
						}
					}
					break;
				case TYPE_CHANGE_PAINT:
				case TYPE_CHANGE_OPACITY:
					for (int i = 0; i < changed.length; i++) {
						DocumentNode s = changed[i];
						if (VisualMemberUtils.isTextBubble(s)) {
							s =
								(DocumentNode) VisualMemberUtils.getShape((VisualMember) s);
						}
						// Opacity only rewrites the alpha of a Color paint, so saving the paint is
						// enough to undo either change.
						originals.add(((HasStroke) s).getStrokePaint());
					}
					break;
				case TYPE_CHANGE_ACTIVE:
					for (int i = 0; i < changed.length; i++) {
						DocumentNode s = changed[i];
						if (VisualMemberUtils.isTextBubble(s)) {
							s =
								(DocumentNode) VisualMemberUtils.getShape((VisualMember) s);
						}
						// The Boolean is kept in memory by the file-offloading loop below.
						originals.add(new Boolean(((HasStroke) s).isStrokeActive()));
					}
					break;
			}
		}
		// Applies the change to each target, after the same text-bubble redirection as the
		// snapshot loop.
		for (int i = 0; i < changed.length; i++) {
			DocumentNode s = changed[i];
			if (VisualMemberUtils.isTextBubble(s)) {
				s = (DocumentNode) VisualMemberUtils.getShape((VisualMember) s);
			}
			switch (type) {
				case TYPE_CHANGE_WIDTH :
					setStrokeWidth(value, (HasStroke) s);
					break;
				case TYPE_CHANGE_DASH :
					setStrokeDash(dash, (HasStroke) s);
					break;
				case TYPE_CHANGE_PAINT :
					setStrokePaint(paint, (HasStroke) s);
					break;
				case TYPE_CHANGE_JOIN :
					setStrokeJoin(intValue, (HasStroke) s);
					break;
				case TYPE_CHANGE_CAP :
					setStrokeCap(intValue, (HasStroke) s);
					break;
				case TYPE_CHANGE_MODERN_ANGLE :
					setStrokeAngle(value, (HasStroke) s);
					break;
				case TYPE_CHANGE_WAVE_AMPLITUDE :
					setStrokeWaveAmplitude(value, (HasStroke) s);
					break;
				case TYPE_CHANGE_WAVE_LENGTH :
					setStrokeWaveLength(value, (HasStroke) s);
					break;
				case TYPE_CHANGE_OPACITY :
					// intValue is used as the alpha component, so java.awt.Color requires it to
					// lie in 0 to 255.
					setStrokeOpacity(intValue, (HasStroke) s);
					break;
				case TYPE_CHANGE_ACTIVE :
					((HasStroke) s).setStrokeActive(active);
					break;
				case TYPE_CHANGE_STROKE :
					// intValue must be one of the STROKE_TYPE_ constants, or setNewStroke throws
					// IllegalArgumentException.
					setStrokeType(intValue, (HasStroke) s);
					break;
			}
		}

		// Serializable snapshots other than Color and Boolean are written out with writeObject and
		// replaced by a SerializableFile. undoWork reads them back.
		for (int i = 0; i < originals.size(); i++) {
			Object o = originals.get(i);
			if ((o instanceof Serializable) &&
				!(o instanceof Color) &&
				!(o instanceof Boolean)) {
				File f = writeObject(o, true);
				SerializableFile sf = new SerializableFile(f, true);
				originals.setElementAt(sf, i);
			}
		}
	}

	public static void setStrokeDash(float[] strokeDash, HasStroke s) {
		// The stroke is switched to dashed first so that the stroke, or its inner stroke, can then
		// be rebuilt as a BasicStroke or WaveStroke with the new dash and a phase of 0.
		setStrokeType(STROKE_TYPE_DASHED, s);
		// The stroke is read only after the type switch, so it already carries a dash array.
		Stroke os = s.getStroke();
		Stroke inner = os;
		boolean hasInnerStroke = false;
		if (os instanceof HasInnerStroke) {
			hasInnerStroke = true;
			inner = ((HasInnerStroke) os).getInnerStroke();
		}
		Stroke s2;
		if (inner instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) inner;
			s2 =
				new WaveStroke(
					w.getLineWidth(),
					w.getWaveLength(),
					w.getWaveAmplitude(),
					w.getEndCap(),
					w.getLineJoin(),
					strokeDash,
					0.f);
		} else {
			// For a stroke that is not a WaveStroke, setNewStroke returned a BasicStroke when
			// switching to dashed, which this cast relies on.
			BasicStroke b = (BasicStroke) inner;
			s2 =
				new BasicStroke(
					b.getLineWidth(),
					b.getEndCap(),
					b.getLineJoin(),
					b.getMiterLimit(),
					strokeDash,
					0.f);
		}

		if (s2 != null) {
			if (hasInnerStroke) {
				// Cloning the wrapper instead of changing it in place leaves the stroke object
				// saved in originals unchanged for undo.
				HasInnerStroke s3 =
					((HasInnerStroke) s.getStroke()).cloneStroke();
				s3.setInnerStroke(s2);
				s2 = s3;
			}
			s.setStroke(s2);
		}
	}

	/**
	 * Delegates to the Stroke overload, which handles wrappers by recursion.
	 */
	public static void setStrokeWidth(float width, HasStroke s) {
		Stroke s2 = s.getStroke();
		s.setStroke(setStrokeWidth(width, s2));
	}

	/**
	 * Rebuilds the stroke with only the width replaced. ModernStroke keeps its angle. A
	 * HasInnerStroke is cloned and its inner stroke is rebuilt recursively. Any other stroke type
	 * throws IllegalArgumentException.
	 */
	public static Stroke setStrokeWidth(float width, Stroke s2) {
		if (s2 instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s2;
			b =
				new BasicStroke(
					width,
					b.getEndCap(),
					b.getLineJoin(),
					b.getMiterLimit(),
					b.getDashArray(),
					b.getDashPhase());
			return b;
		} else if (s2 instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s2;
			w =
				new WaveStroke(
					width,
					w.getWaveLength(),
					w.getWaveAmplitude(),
					w.getEndCap(),
					w.getLineJoin(),
					w.getDashArray(),
					w.getDashPhase());
			return w;
		} else if (s2 instanceof ModernStroke) {
			ModernStroke c = (ModernStroke) s2;
			c = new ModernStroke(width, c.angle);
			return c;
		} else if (s2 instanceof HasInnerStroke) {
			HasInnerStroke s3 = ((HasInnerStroke) s2).cloneStroke();
			Stroke inner = s3.getInnerStroke();
			inner = setStrokeWidth(width, inner);
			s3.setInnerStroke(inner);
			return s3;
		} else {
			throw new IllegalArgumentException(
				"The stroke "
					+ '"'
					+ s2.getClass().getName()
					+ '"'
					+ " does not support changing widths within this program at this time.");
		}
	}

	/**
	 * Scales the current width after unwrapping one HasInnerStroke level. For example, a
	 * coefficient of 2 on a 3-wide BasicStroke gives a 6-wide stroke with the same cap, join and
	 * dash.
	 */
	public static void multiplyStrokeWidth(float coefficient, HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		Stroke s3 = null;
		if (s2 instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s2;
			s3 =
				new BasicStroke(
					coefficient * b.getLineWidth(),
					b.getEndCap(),
					b.getLineJoin(),
					b.getMiterLimit(),
					b.getDashArray(),
					b.getDashPhase());
		} else if (s2 instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s2;
			s3 =
				new WaveStroke(
					coefficient * w.getLineWidth(),
					w.getWaveLength(),
					w.getWaveAmplitude(),
					w.getEndCap(),
					w.getLineJoin(),
					w.getDashArray(),
					w.getDashPhase());
		} else if (s2 instanceof ModernStroke) {
			ModernStroke c = (ModernStroke) s2;
			// The angle is read from the field directly, while the width comes from getLineWidth.
			s3 = new ModernStroke(coefficient * c.getLineWidth(), c.angle);
		} else {
			throw new IllegalArgumentException(
				"The stroke "
					+ '"'
					+ s2.getClass().getName()
					+ '"'
					+ " does not support changing widths within this program at this time.");
		}
		if (s3 != null) {
			if (hasInnerStroke) {
				HasInnerStroke s4 =
					((HasInnerStroke) s.getStroke()).cloneStroke();
				s4.setInnerStroke(s3);
				s3 = s4;
			}
			s.setStroke(s3);
		}
	}

	/**
	 * Converts the stroke, or the stroke inside a wrapper, to the requested STROKE_TYPE_ style,
	 * then rewraps it in a cloned wrapper.
	 */
	public static void setStrokeType(int type, HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		Stroke s3 = setNewStroke(type, s2);
		// setNewStroke returns its argument when the stroke already has the requested style, and
		// the object is then left untouched.
		if (s2 == s3) {
			return; //do nothing.
		}
		if (hasInnerStroke) {
			HasInnerStroke s4 =
				((HasInnerStroke) s.getStroke()).cloneStroke();
			s4.setInnerStroke(s3);
			s3 = s4;
		}
		s.setStroke(s3);
	}
	/**
	 * Recursively will check for HasInnerStroke objects that might contain
	 * this type of stroke
	 */
	public static Stroke setNewStroke(int type, Stroke s2) {
		// Nested wrappers are cloned level by level, and only the innermost stroke is replaced.
		if (s2 instanceof HasInnerStroke) {
			HasInnerStroke s = ((HasInnerStroke) s2).cloneStroke();
			s.setInnerStroke(setNewStroke(type, s.getInnerStroke()));
			return s;
		} else {
			// getStrokeWidth returns -1 for an unrecognized stroke. Any width of 0 or less becomes
			// 2, so the new stroke is always visible.
			float oldWidth = getStrokeWidth(s2);
			if (oldWidth <= 0)
				oldWidth = 2.f;
			Stroke s3;
			switch (type) {
				case STROKE_TYPE_DASHED :
					// An existing dashed BasicStroke or WaveStroke is returned as is, keeping its
					// own dash pattern.
					if ((s2 instanceof BasicStroke &&
						((BasicStroke) s2).getDashArray() != null) ||
						(s2 instanceof WaveStroke &&
							((WaveStroke) s2).getDashArray() != null)) {
						s3 = s2;
					} else {
						// Dash and gap are each 1.5 times the width. For example, width 4 gives
						// {6, 6}.
						float[] dash = new float[] { 1.5f * oldWidth, 1.5f * oldWidth };
						if (s2 instanceof WaveStroke) {
							WaveStroke ws = (WaveStroke) s2;
							s3 =
								new WaveStroke(
									ws.getLineWidth(),
									ws.getWaveLength(),
									ws.getWaveAmplitude(),
									ws.getEndCap(),
									ws.getLineJoin(),
									dash,
									0.f);
						} else {
							int cap = BasicStroke.CAP_BUTT;
							int join = BasicStroke.JOIN_MITER;
							// getEndCap and getLineJoin throw for strokes such as ModernStroke.
							// Butt caps and miter joins then remain.
							try {
								cap = getEndCap(s2);
								join = getLineJoin(s2);
							} catch (Exception ex) {
								//ignore
							}
							// 10 is the miter limit that BasicStroke uses by default.
							s3 =
								new BasicStroke(
									oldWidth,
									cap,
									join,
									10f,
									dash,
									0.f);
						}
					}
					break;
				case STROKE_TYPE_MODERN :
					if (s2 instanceof ModernStroke) {
						s3 = s2;
					} else {
						s3 = new ModernStroke(oldWidth, 0);
					}
					break;
				// Always builds a new WaveStroke with wave length 12 and amplitude 4, even from an
				// existing WaveStroke. Cap, join, dash and phase are copied when readable. A
				// failure is logged once and the defaults are kept.
				case STROKE_TYPE_WAVE :
					int cap = BasicStroke.CAP_BUTT;
					int join = BasicStroke.JOIN_MITER;
					float[] dash = null;
					float dashPhase = 0;
					try {
						cap = getEndCap(s2);
						join = getLineJoin(s2);
						dash = getDash(s2);
						dashPhase = getDashPhase(s2);
					} catch (Exception e) {
						ErrorManager.printOnce(e);
					}
					s3 =
						new WaveStroke(
							oldWidth,
							12.f,
							4.f,
							cap,
							join,
							dash,
							dashPhase);
					break;
				case STROKE_TYPE_PLAIN :
					// An undashed BasicStroke is already plain and is returned as is. Any other
					// stroke becomes an undashed BasicStroke of the same width.
					if (s2 instanceof BasicStroke &&
						((BasicStroke) s2).getDashArray() == null) {
						s3 = s2;
					} else {
						cap = BasicStroke.CAP_BUTT;
						join = BasicStroke.JOIN_MITER;
						try {
							cap = getEndCap(s2);
							join = getLineJoin(s2);
						} catch (Exception ex) {
							//ignore
						}
						s3 =
							new BasicStroke(
								oldWidth,
								cap,
								join,
								10f);
					}
					break;
				default :
					throw new IllegalArgumentException(
						"Unrecognized stroke type.  The parameter to setStrokeType() should be STROKE_TYPE_PLAIN, STROKE_TYPE_DASHED, STROKE_TYPE_WAVE, or STROKE_TYPE_MODERN.");
			}
			return s3;
		}
	}

	/**
	 * The Stroke overload returns null for unsupported strokes, after logging once. The object
	 * then keeps its stroke.
	 */
	public static void setStrokeJoin(int join, HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		s2 = setStrokeJoin(join, s2);
		if (s2 != null) {
			if (hasInnerStroke) {
				HasInnerStroke s3 =
					((HasInnerStroke) s.getStroke()).cloneStroke();
				s3.setInnerStroke(s2);
				s2 = s3;
			}
			s.setStroke(s2);
		}
	}

	/**
	 * Copies every attribute except the join. Only BasicStroke and WaveStroke are supported.
	 */
	public static Stroke setStrokeJoin(int join, Stroke s) {
		Stroke s2 = null;
		if (s instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s;
			s2 =
				new BasicStroke(
					b.getLineWidth(),
					b.getEndCap(),
					join,
					b.getMiterLimit(),
					b.getDashArray(),
					b.getDashPhase());
		} else if (s instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s;
			s2 =
				new WaveStroke(
					w.getLineWidth(),
					w.getWaveLength(),
					w.getWaveAmplitude(),
					w.getEndCap(),
					join,
					w.getDashArray(),
					w.getDashPhase());
		} else {
			ErrorManager.printOnce(
				"The stroke " + '"' + s.getClass().getName() + '"' + " does not support changing joins within this program.");
		}
		return s2;
	}

	/**
	 * Mirrors setStrokeJoin, but for the end cap. An unsupported stroke leaves the object
	 * unchanged.
	 */
	public static void setStrokeCap(int cap, HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		s2 = setStrokeCap(cap, s2);
		if (s2 != null) {
			if (hasInnerStroke) {
				HasInnerStroke s3 =
					((HasInnerStroke) s.getStroke()).cloneStroke();
				s3.setInnerStroke(s2);
				s2 = s3;
			}
			s.setStroke(s2);
		}
	}

	/**
	 * Copies every attribute except the end cap. A null result means the stroke type is
	 * unsupported.
	 */
	public static Stroke setStrokeCap(int cap, Stroke s) {
		Stroke s2 = null;
		if (s instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s;
			s2 =
				new BasicStroke(
					b.getLineWidth(),
					cap,
					b.getLineJoin(),
					b.getMiterLimit(),
					b.getDashArray(),
					b.getDashPhase());
		} else if (s instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s;
			s2 =
				new WaveStroke(
					w.getLineWidth(),
					w.getWaveLength(),
					w.getWaveAmplitude(),
					cap,
					w.getLineJoin(),
					w.getDashArray(),
					w.getDashPhase());
		} else {
			ErrorManager.printOnce(
				"The stroke " + '"' + s.getClass().getName() + '"' + " does not support changing end caps within this program.");
		}
		return s2;
	}

	/**
	 * A stroke that is not modern is first converted with setStrokeType, which keeps its width.
	 * The angle is then applied to that result.
	 */
	public static void setStrokeAngle(float angle, HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		ModernStroke c;
		if (!(s2 instanceof ModernStroke)) {
			setStrokeType(STROKE_TYPE_MODERN, s);
			// the new stroke may be wrapped in a HasInnerStroke
			Stroke current = s.getStroke();
			// The converted stroke is read back from the object. When it was wrapped, the same
			// wrapper level is unwrapped again.
			c = (ModernStroke) (hasInnerStroke ? ((HasInnerStroke) current).getInnerStroke() : current);
		} else {
			c = (ModernStroke) s2;
		}
		// Keeps the width and replaces only the angle.
		s2 = new ModernStroke(c.getLineWidth(), angle);
		if (hasInnerStroke) {
			HasInnerStroke s3 =
				((HasInnerStroke) s.getStroke()).cloneStroke();
			s3.setInnerStroke(s2);
			s2 = s3;
		}
		s.setStroke(s2);
	}

	/**
	 * Converting a non-wave stroke first sets wave length 12, which is then kept, while amplitude
	 * becomes the given value.
	 */
	public static void setStrokeWaveAmplitude(
		float amplitude,
		HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		WaveStroke w;
		if (!(s2 instanceof WaveStroke)) {
			setStrokeType(STROKE_TYPE_WAVE, s);
			// the new stroke may be wrapped in a HasInnerStroke
			Stroke current = s.getStroke();
			w = (WaveStroke) (hasInnerStroke ? ((HasInnerStroke) current).getInnerStroke() : current);
		} else {
			w = (WaveStroke) s2;
		}
		s2 =
			new WaveStroke(
				w.getLineWidth(),
				w.getWaveLength(),
				amplitude,
				w.getEndCap(),
				w.getLineJoin(),
				w.getDashArray(),
				w.getDashPhase());
		if (s2 != null) {
			if (hasInnerStroke) {
				HasInnerStroke s3 =
					((HasInnerStroke) s.getStroke()).cloneStroke();
				s3.setInnerStroke(s2);
				s2 = s3;
			}
			s.setStroke(s2);
		}
	}

	/**
	 * Like setStrokeWaveAmplitude. A converted stroke keeps amplitude 4 and takes the given
	 * length.
	 */
	public static void setStrokeWaveLength(float length, HasStroke s) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if (hasInnerStroke) {
			s2 = ((HasInnerStroke) s2).getInnerStroke();
		}
		WaveStroke w;
		if (!(s2 instanceof WaveStroke)) {
			setStrokeType(STROKE_TYPE_WAVE, s);
			// the new stroke may be wrapped in a HasInnerStroke
			Stroke current = s.getStroke();
			w = (WaveStroke) (hasInnerStroke ? ((HasInnerStroke) current).getInnerStroke() : current);
		} else {
			w = (WaveStroke) s2;
		}
		s2 =
			new WaveStroke(
				w.getLineWidth(),
				length,
				w.getWaveAmplitude(),
				w.getEndCap(),
				w.getLineJoin(),
				w.getDashArray(),
				w.getDashPhase());
		if (s2 != null) {
			if (hasInnerStroke) {
				HasInnerStroke s3 =
					((HasInnerStroke) s.getStroke()).cloneStroke();
				s3.setInnerStroke(s2);
				s2 = s3;
			}
			s.setStroke(s2);
		}
	}

	/**
	 * Only a Color paint is changed, by replacing its alpha. A gradient or other Paint is left as
	 * it is.
	 */
	public static void setStrokeOpacity(int opacity, HasStroke s) {
		Paint p = s.getStrokePaint();
		if (p instanceof Color) {
			Color c = (Color) p;
			p =
				new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
			s.setStrokePaint(p);
		}
	}

	/**
	 * When both the old and new paints are Colors, the new color takes the old alpha. For example,
	 * old alpha 128 and opaque red give red with alpha 128. Other paints are set unchanged.
	 */
	public static void setStrokePaint(Paint paint, HasStroke s) {
		Paint p = s.getStrokePaint();
		if (p instanceof Color && paint instanceof Color) {
			int opacity = ((Color) p).getAlpha();
			Color c = (Color) paint;
			paint =
				new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
		}
		s.setStrokePaint(paint);
	}

	@Override
	public void undoWork(ActionContext context) {
		// Entry i of originals belongs to entry i of this list, as in doWork.
		Object[] changed = getChangedObjects(context);
		for (int i = 0; i < originals.size(); i++) {
			Object t1 = originals.get(i);
			Object t2 = null;
			// A file-backed snapshot is read back for restoring. The SerializableFile is
			// remembered so that it can be put back below.
			if (t1 instanceof SerializableFile) {
				t2 = t1;
				SerializableFile sf = (SerializableFile) t1;
				t1 = readObject(sf.getFile());
			}
			// The snapshot type chooses the restore path: a cloned node is assigned, a Paint sets
			// the stroke paint, a Boolean sets the active flag, and a Stroke replaces the stroke.
			Object s = changed[i];
			if ((s instanceof DocumentNode) &&
				VisualMemberUtils.isTextBubble(s)) {
				s = VisualMemberUtils.getShape((VisualMember) s);
			}
			// Cloned nodes are assigned back onto the node they were cloned from, which is the
			// shape taken from a text bubble.
			if (t1 instanceof HasMultipleStrokes) {
				((Assignable) s).assign(t1);
			} else if (t1 instanceof Paint) {
				((HasStroke) s).setStrokePaint((Paint) t1);
			} else if (t1 instanceof Boolean) {
				((HasStroke) s).setStrokeActive(((Boolean) t1).booleanValue());
			} else if (t1 instanceof Stroke) {
				((HasStroke) s).setStroke((Stroke) t1);
			}
			// Putting the file reference back keeps the list file-backed, so a later redo and undo
			// can read it again.
			if (t2 != null) {
				originals.setElementAt(t2, i);
			}
		}
	}
	/**
	 * Returns -1 for stroke types it does not recognize. A wrapper reports its own line width,
	 * without unwrapping.
	 */
	public static float getStrokeWidth(Stroke s) {
		float width = -1;
		if (s instanceof BasicStroke) {
			width = ((BasicStroke) s).getLineWidth();
		} else if (s instanceof ModernStroke) {
			width = ((ModernStroke) s).getLineWidth();
		} else if (s instanceof WaveStroke) {
			width = ((WaveStroke) s).getLineWidth();
		} else if (s instanceof HasInnerStroke) {
			width = ((HasInnerStroke) s).getLineWidth();
		}
		return width;
	}

	/**
	 * Unwraps one HasInnerStroke level. Throws IllegalArgumentException for anything but
	 * BasicStroke or WaveStroke, which setNewStroke catches to keep its defaults.
	 */
	public static int getEndCap(Stroke s)
		throws IllegalArgumentException {
		int cap;
		if (s instanceof HasInnerStroke) {
			s = ((HasInnerStroke) s).getInnerStroke();
		}
		if (s instanceof BasicStroke) {
			cap = ((BasicStroke) s).getEndCap();
		} else if (s instanceof WaveStroke) {
			cap = ((WaveStroke) s).getEndCap();
		} else {
			throw new IllegalArgumentException(
				"The stroke type "
					+ '"'
					+ s.getClass().getName()
					+ '"'
					+ " is not recognized as supporting an end cap style.");
		}
		return cap;
	}

	/**
	 * Same unwrapping and exceptions as getEndCap, but reads the line join.
	 */
	public static int getLineJoin(Stroke s)
		throws IllegalArgumentException {
		int join;
		if (s instanceof HasInnerStroke) {
			s = ((HasInnerStroke) s).getInnerStroke();
		}
		if (s instanceof BasicStroke) {
			join = ((BasicStroke) s).getLineJoin();
		} else if (s instanceof WaveStroke) {
			join = ((WaveStroke) s).getLineJoin();
		} else {
			throw new IllegalArgumentException(
				"The stroke type "
					+ '"'
					+ s.getClass().getName()
					+ '"'
					+ " is not recognized as supporting a line join style.");
		}
		return join;
	}

	/**
	 * Returns null for an undashed stroke. Only one HasInnerStroke level is unwrapped.
	 */
	public static float[] getDash(Stroke s)
		throws IllegalArgumentException {
		float[] dash;
		if (s instanceof HasInnerStroke) {
			s = ((HasInnerStroke) s).getInnerStroke();
		}
		if (s instanceof BasicStroke) {
			dash = ((BasicStroke) s).getDashArray();
		} else if (s instanceof WaveStroke) {
			dash = ((WaveStroke) s).getDashArray();
		} else {
			throw new IllegalArgumentException(
				"The stroke type "
					+ '"'
					+ s.getClass().getName()
					+ '"'
					+ " is not recognized as supporting a dash array.");
		}
		return dash;
	}

	/**
	 * Same unwrapping and exceptions as getDash, but reads the dash phase.
	 */
	public static float getDashPhase(Stroke s)
		throws IllegalArgumentException {
		float phase;
		if (s instanceof HasInnerStroke) {
			s = ((HasInnerStroke) s).getInnerStroke();
		}
		if (s instanceof BasicStroke) {
			phase = ((BasicStroke) s).getDashPhase();
		} else if (s instanceof WaveStroke) {
			phase = ((WaveStroke) s).getDashPhase();
		} else {
			throw new IllegalArgumentException(
				"The stroke type "
					+ '"'
					+ s.getClass().getName()
					+ '"'
					+ " is not recognized as supporting a dash array.");
		}
		return phase;
	}

}
