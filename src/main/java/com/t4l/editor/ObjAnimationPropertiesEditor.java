/*
 * Reads and writes object-animation properties for the visual members selected in an editor. Reads
 * come from the ObjectAnimationSequence of the lead selected member, with fixed fallback values
 * when there is none. Writes are gathered into a Hashtable keyed by property name and performed as
 * a SetObjectAnimationValuesAction through the document's action manager. The listener registered
 * in the constructor calls updateComponents after each such action, so controls refresh after
 * every write. The static setValue and getValue map the same string keys onto sequence setters and
 * getters, and getDefaultValues uses that same key set.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetObjectAnimationValuesAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Timer;

/**
 * Abstract base editor
 *
 */
public abstract class ObjAnimationPropertiesEditor
	extends Editor implements ObjAnimationPropertiesConstants {
	/**
	 The serial version UID.
	 */
	private static final long serialVersionUID = 1L;


	public ObjAnimationPropertiesEditor(ApplicationFrame in_appFrame) {
		super(in_appFrame);

		// Any SetObjectAnimationValuesAction performed through the frame's action manager triggers
		// a refresh, including actions started from outside this editor.
		in_appFrame.getActionManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				if (e.getSourceAction() instanceof SetObjectAnimationValuesAction) {
					updateComponents();
				}
			}
		});
	}


	/**
	 * Initializes the given combo box with the given list of strings.
	 *
	 * @param jcbControl 	the ComboBox to initialize.
	 * @param tooltipText 	the tooltip text.
	 * @param textItems    	an array of text items to display in the dropdown.
	 * @param defaultItemIdx the index of the item selected initially.
	 * @exception  IllegalArgumentException thrown when the default index is outside the range
	 *			of the length of the textItems array.
	 */
	public static void initLocalizedComboBox(LocalizedComboBox jcbControl, String tooltipText,
											 String []textItems, int defaultItemIdx) {

		// A fresh model drops items left by an earlier call, so initializing the same box twice
		// does not duplicate entries.
		jcbControl.setModel(new DefaultComboBoxModel());
		jcbControl.setToolTipText(new LocalizedString.Basic(tooltipText));
		for (int i = 0; i < textItems.length; i ++)
			jcbControl.addItem(new LocalizedString.Basic(textItems[i]));
		// The range check runs after the items are added, against the model size, which equals
		// textItems.length. With three items, indexes 0 to 2 pass and -1 or 3 throw. When it
		// throws, the items are already in the box but nothing is selected.
		if (!(defaultItemIdx < jcbControl.getModel().getSize() && defaultItemIdx >= 0))
			throw new IllegalArgumentException("The default index = " + defaultItemIdx + " is outside the range of the " +
					"timingComboBox ComboModel size");

		jcbControl.setSelectedIndex(defaultItemIdx);
	}


	public static int getIndexFromString(String []in_array, Object in_value) {
		// Linear search that returns the first match, so for {"a","b","b"} and "b" the result is
		// 1. The result is -1 when nothing matches or the array is empty.
		for (int i = 0; i < in_array.length; i ++) {
			if (in_array[i].equals(in_value))
				return i;
		}
		return -1;
	}


	protected static String checkForUninitializedDouble(double in_n) {
		// Double.MIN_VALUE is the smallest positive double and serves here as the marker value.
		// Any other number is rendered by Double.toString, for example 2.5 becomes "2.5".
		if (Double.MIN_VALUE == in_n)
			return "UNINITIALIZED_DOUBLE";
		return new Double(in_n).toString();
	}


	public VisualPathControls getVisualPathControls() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// Without a canvas panel there are no controls to look up, so null is returned rather than
		// passing null on.
		if (vcp == null)
			return null;
		return VisualPathControls.get(vcp);
	}


	public VisualTransformControls getVisualTransformControls() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
			return null;
		return VisualComponentControls.get(vcp, VisualTransformControls.class);
	}


	/**
	 * Does the given object support object animation properties?
	 * @param obj the object to check for support
	 * @return true if the object supports object animation, false otherwise
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return acceptsObject2(obj);
	}


	/**
	 * Does the given object support object animation properties?
	 * @param obj the object to check for support
	 * @return true if the object supports object animation, false otherwise
	 */
	private static boolean acceptsObject2(DocumentNode obj) {

		// Checks run in a fixed order: non-members are rejected, button children are accepted,
		// table descendants are rejected, and only then is the member's own support flag
		// consulted. A null node fails the instanceof test and is rejected.
		if (!(obj instanceof VisualMember))
			return false;
		VisualMember vm = (VisualMember) obj;

		// Members whose parent group is a button are always accepted
		VisualGroup g = vm.getParentGroup(vm);
		// This check precedes the table check, so a member whose parent group is a button is
		// accepted even inside a VisualTable and even if it reports no animation support.
		if (g != null && g.isButton())
			return true;

		// Members inside a VisualTable are not accepted
		if (vm.isDescendantOf(VisualTable.class))
			return false;

		return vm.isObjectAnimationSupported();
	}


	/**
	 * Does the current selection support the editor?
	 * @return true if editing is supported, false otherwise
	 */
	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}


	public VisualMember getLeadObjectAnimationMember() {

		// Only the lead node counts; if it is rejected the result is null, even when other
		// selected nodes would be accepted.
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		if (acceptsObject(leading))
			return (VisualMember) leading;
		return null;
	}


	public VisualMember[] getObjectAnimationMembers() {
		return getObjectAnimationMembers(getSelectionModel().getSelection());
	}


	/**
	 * Get the members of the given nodes that support object-animation properties.
	 * <b>Warning:</b> this alters the array in <em>nodes</em>.
	 * @param nodes the nodes
	 * @return the nodes that support object-animation properties; the list is always non-null
	 */
	public static VisualMember[] getObjectAnimationMembers(DocumentNode nodes[]) {

		// The first pass counts accepted nodes and nulls out rejected ones in place. The second
		// pass copies the survivors in their original order. For [A ok, B rejected, C ok], nodes
		// becomes [A, null, C] and the result is [A, C]. An empty input gives an empty array.
		int ctr = 0;
		for (int a = 0; a < nodes.length; a++) {
			if (acceptsObject2(nodes[a]))
				ctr++;
			else
				nodes[a] = null;
		}
		VisualMember array[] = new VisualMember[ctr];

		ctr = 0;
		for (int a = 0; a < nodes.length; a++)
			if (nodes[a] != null)
				array[ctr++] = (VisualMember) nodes[a];

		return array;
	}


	public ObjectAnimationMgr getObjectAnimationMgr() {

		VisualCanvas c = getVisualCanvas();
		if (c == null) {
			return null;
		}

		// The manager is created on first use, with the canvas, panel, path controls and selection
		// model, and is then attached to the canvas on every call.
		ObjectAnimationMgr animMgr = c.getObjectAnimationMgr();
		if (null == animMgr) {
			animMgr = new ObjectAnimationMgr(c, 30, getVisualCanvasPanel(),
					getVisualPathControls(), getSelectionModel());
			if (null == animMgr)
				throw new NullPointerException("Failed to create a new ObjectAnimationMgr");
		}

		c.attachObjectAnimationMgr(animMgr);
		if (c == null)
			return null;
		// The value is read back from the canvas after attaching, so the caller gets whatever the
		// canvas holds.
		return c.getObjectAnimationMgr();
	}


	/**
	 * This and the getters below read only the lead member's sequence. Without one they return
	 * fixed fallbacks: false for flags, 0 for counts, indexes and delay, 1.0 for both opacities,
	 * and 5.0 for duration.
	 */
	public boolean isLooping() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return false;
		}

		return seq.isLooping();
	}


	public boolean isOscillating() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return false;
		}

		return seq.isOscillating();
	}


	public int getLoopCycleIdx() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return 0;
		}

		// Returns the sequence's loop cycle count as is.
		return seq.getLoopCycles();
	}


	public int getTimingIdx() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return 0;
		}

		return seq.getTimingIdx();
	}


	public double getInitialDelay() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return 0;
		}

		return seq.getInitialDelay();
	}


	public boolean isFading() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return false;
		}

		return seq.isFading();
	}


	public double getInitialOpacity() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return 1.0;
		}

		return seq.getInitialOpacity();
	}


	public double getFinalOpacity() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return 1.0;
		}

		return seq.getFinalOpacity();
	}


	public Timer getTimer() {
		// Goes through getObjectAnimationMgr, so the first call creates and attaches the manager.
		return getObjectAnimationMgr().getMasterAnimClock();
	}


	/**
	 * The value type is fixed per key. looping, oscillating, fading and active take Boolean.
	 * Numeric keys take any Number, so Integer, Float or Double all work. pathType takes a String.
	 * A mismatched type fails the cast with ClassCastException, and an unknown key throws
	 * IllegalArgumentException.
	 */
	public static void setValue(VisualMember member, String keyName, Object value) {

		if (keyName.equals("looping")) {
			member.getObjectAnimationSequence().setLooping((Boolean) value);
		} else if (keyName.equals("triggerType")) {
			member.getObjectAnimationSequence().setTriggerType(((Number) value).intValue());
		} else if (keyName.equals("oscillating")) {
			member.getObjectAnimationSequence().setOscillating((Boolean) value);
		} else if (keyName.equals("duration")) {
			member.getObjectAnimationSequence().setDuration(((Number) value).doubleValue());
		} else if (keyName.equals("loopCycles")) {
			member.getObjectAnimationSequence().setLoopCycles(((Number) value).intValue());
		} else if (keyName.equals("initialDelay")) {
			member.getObjectAnimationSequence().setInitialDelay(((Number) value).doubleValue());
		} else if (keyName.equals("fading")) {
			member.getObjectAnimationSequence().setFading((Boolean) value);
		} else if (keyName.equals("initialOpacity")) {
			member.getObjectAnimationSequence().setInitialOpacity(((Number) value).doubleValue());
		} else if (keyName.equals("finalOpacity")) {
			member.getObjectAnimationSequence().setFinalOpacity(((Number) value).doubleValue());
		} else if (keyName.equals("timingIdx")) {
			member.getObjectAnimationSequence().setTimingIdx(((Number) value).intValue());
		} else if (keyName.equals("scaleX")) {
			member.getObjectAnimationSequence().setScaleX(((Number) value).doubleValue());
		} else if (keyName.equals("scaleY")) {
			member.getObjectAnimationSequence().setScaleY(((Number) value).doubleValue());
		} else if (keyName.equals("pathType")) {
			member.getObjectAnimationSequence().setPathType((String) value);
		} else if (keyName.equals("shape")) {
			// A Number equal to zero, such as Integer 0, clears the path shape. Any other value is
			// cast to Shape.
			if (value instanceof Number && ((Number) value).intValue() == 0) {
				member.getObjectAnimationSequence().setPathShape(null);
			} else
				member.getObjectAnimationSequence().setPathShape((Shape) value);
		} else if (keyName.equals("active")) {
			member.getObjectAnimationSequence().setEnabled((Boolean) value);
		} else if (keyName.equals("trigger")) {
			// The trigger can be given as null, a Long, any other Number (converted to long), or a
			// VisualMember (whose ID is used). A value of any other type falls through all
			// branches and leaves the trigger unchanged.
			if (value == null)
				member.getObjectAnimationSequence().setTriggerID(null);
			else if (value instanceof Long)
				member.getObjectAnimationSequence().setTriggerID((Long) value);
			else if (value instanceof Number)
				member.getObjectAnimationSequence().setTriggerID(new Long(((Number) value).longValue()));
			else if (value instanceof VisualMember)
				member.getObjectAnimationSequence().setTriggerID(new Long(((VisualMember) value).getID()));
		} else
			throw new IllegalArgumentException("unrecognized key \"" + keyName + "\"");
	}


	public static Object getValue(VisualMember member, String keyName) {
		// Each key returns a fixed fallback when the member has no sequence. Some fallbacks differ
		// from the instance getters: finalOpacity gives 0.0 here, duration gives 0, shape gives an
		// empty GeneralPath, and trigger gives null.
		ObjectAnimationSequence seq = member.getObjectAnimationSequence();

		if (keyName.equals("looping")) {
			if (seq == null)
				return Boolean.FALSE;
			return new Boolean(seq.isLooping());
		} else if (keyName.equals("oscillating")) {
			if (seq == null)
				return Boolean.FALSE;
			return new Boolean(seq.isOscillating());
		} else if (keyName.equals("duration")) {
			if (seq == null)
				return new Double(0);
			return new Double(seq.getDuration());
		} else if (keyName.equals("initialDelay")) {
			if (seq == null)
				return new Double(0);
			return new Double(seq.getInitialDelay());
		} else if (keyName.equals("triggerType")) {
			if (seq == null)
				return new Integer(TRIGGER_ON_PAGE_LOAD);
			return new Integer(seq.getTriggerType());
		} else if (keyName.equals("loopCycles")) {
			if (seq == null)
				return new Integer(0);
			return new Integer(seq.getLoopCycles());
		} else if (keyName.equals("fading")) {
			if (seq == null)
				return Boolean.FALSE;
			return new Boolean(seq.isFading());
		} else if (keyName.equals("initialOpacity")) {
			if (seq == null)
				return new Double(1.0);
			return new Double(seq.getInitialOpacity());
		} else if (keyName.equals("finalOpacity")) {
			if (seq == null)
				return new Double(0.0);
			return new Double(seq.getFinalOpacity());
		} else if (keyName.equals("timingIdx")) {
			if (seq == null)
				return new Integer(0);
			return new Integer(seq.getTimingIdx());
		} else if (keyName.equals("scaleX")) {
			if (seq == null)
				return new Double(1.0);
			return new Double(seq.getScaleX());
		} else if (keyName.equals("scaleY")) {
			if (seq == null)
				return new Double(1.0);
			return new Double(seq.getScaleY());
		} else if (keyName.equals("pathType")) {
			if (seq == null)
				return "objAnimProps.path.none";
			return seq.getPathType();
		} else if (keyName.equals("active")) {
			if (seq == null)
				return Boolean.FALSE;
			return new Boolean(seq.isEnabled());
		} else if (keyName.equals("shape")) {
			if (seq == null)
				return new GeneralPath();
			return seq.getPath();
		} else if (keyName.equals("trigger")) {
			if (seq == null)
				return null;
			return seq.getTriggerID();
		} else
			throw new IllegalArgumentException("unrecognized key \"" + keyName + "\"");
	}


	public void setAnimationActive(boolean b) {
		// Goes through setValues with a null event key, so the change applies to every accepted
		// selected member, not only the lead.
		setValue("active", b);
	}


	public boolean isAnimationActive() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			return false;
		}

		// Reads only the lead member, while setAnimationActive writes to every accepted selected
		// member.
		return seq.isEnabled();
	}


	public void setValue(String key, float value, Object eventKey) {

		// Boxing as Float is enough because the static setValue reads numeric keys through Number.
		setValue(key, new Float(value), eventKey);
	}


	public void setValue(String key, boolean value) {
		setValue(key, new Boolean(value), null);
	}


	public void setValues(Hashtable values, Object eventKey) {
		setValues(values, false, eventKey);
	}


	public void setValues(Hashtable values, boolean replace, Object eventKey) {

		DocumentEditor docEditor = getDocumentEditor();

		// With replace set, the defaults are laid down first and the caller's entries override
		// them via putAll. For example, {duration: 2.0} becomes the full default table with
		// duration 2.0.
		try {
			if (replace) {
				Hashtable newValues = getDefaultValues();

				if (values.containsKey("pathType"))
					newValues.remove("shape");

				newValues.putAll(values);

				values = newValues;
			}

			VisualMember animationMembers[] = getObjectAnimationMembers();
			// When no selected member is accepted, nothing is performed.
			if (animationMembers == null || animationMembers.length <= 0 ||
					animationMembers[0] == null)
				return;

			SetObjectAnimationValuesAction action =
					new SetObjectAnimationValuesAction(docEditor.getActionManager().newActionContext(),
							animationMembers, values, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sets keyed values for a member with a keys/values pair corresponding to an object animation property.
	 *
	 * @param theMember the member to set values to
	 * @param key       the key of the property.
	 * @param value     the value of the property corresponding to the key.
	 */
	public static void setValue(DocumentEditor docEditor, VisualMember theMember, String key, Object value,
								Object eventKey) {
		setValue(docEditor, new VisualMember[]{theMember}, key, value, eventKey);
	}


	public static void setValue(DocumentEditor docEditor, String key, Object value, Object eventKey) {
		// The selection array returned by getSelection has its rejected entries nulled by
		// getObjectAnimationMembers.
		setValue(docEditor, getObjectAnimationMembers(docEditor.getSelectionModel().getSelection()), key, value,
				eventKey);
	}


	public static void setValue(DocumentEditor docEditor, VisualMember[] members, String key, Object value,
								Object eventKey) {
		// Unlike the instance setValues, there is no check for an empty member array; the array is
		// passed to the action as given.
		try {
			Hashtable values = new Hashtable();
			// Hashtable rejects null values, so a null value is stored as the NULL_VALUE marker
			// instead.
			if (value != null) {
				values.put(key, value);
			} else
				values.put(key, SetObjectAnimationValuesAction.NULL_VALUE);

			SetObjectAnimationValuesAction action =
					new SetObjectAnimationValuesAction(docEditor.getActionManager().newActionContext(),
							members, values, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}


	public Hashtable getDefaultValues() {
		// A new table is built on each call, so setValues can merge into it and callers can modify
		// it. The table has no entries for shape, trigger, triggerType or active.
		Hashtable values = new Hashtable();

		values.put("duration", new Double(5.0));
		values.put("initialDelay", new Double(0.0));
		values.put("pathType", "objAnimProps.path.line");

		values.put("looping", Boolean.FALSE);
		values.put("oscillating", Boolean.FALSE);
		values.put("loopCycles", new Integer(1));
		values.put("timingIdx", new Integer(0));

		values.put("fading", Boolean.FALSE);
		values.put("initialOpacity", new Double(1.0));
		values.put("finalOpacity", new Double(1.0));

		values.put("scaleX", new Double(1.0));
		values.put("scaleY", new Double(1.0));

		return values;
	}


	public void resetAllPropertiesToDefaults() {
		// Passes replace=false, because the table already consists of the defaults.
		setValues(getDefaultValues(), null);
	}


	public void setValue(String key, Object value, Object eventKey) {
		// A null value becomes NULL_VALUE here for the same reason as in the static overload,
		// since Hashtable cannot hold null.
		Hashtable values = new Hashtable();
		if (value != null)
			values.put(key, value);
		else
			values.put(key, SetObjectAnimationValuesAction.NULL_VALUE);
		setValues(values, eventKey);
	}


	public double getDuration() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) {
			// The fallback of 5.0 matches the duration in getDefaultValues.
			return 5.0;
		}

		return seq.getDuration();
	}


	public ObjectAnimationSequence getObjectAnimationSequence() {
		VisualMember vm = getLeadObjectAnimationMember();
		if (vm == null)
			return null;
		// This check is needed because acceptsObject lets a button's child through without
		// consulting this flag. Such a member that lacks support yields null here.
		if (!vm.isObjectAnimationSupported())
			return null;

		return vm.getObjectAnimationSequence();
	}
}
