/*
 * Replaces an image's marquee selection with a new shape. The parent class drives the action and
 * calls changeSelection, which resets the selection and then adds the stored shape.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.SerializableShape;
import com.t4l.raster.looks.LookEffect;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Shape;

public class MarqueeCreateSelectionAction extends
		AbstractMarqueeSelectionAction {

	private static final long serialVersionUID = 1L;
	private final SerializableShape shape;

	public MarqueeCreateSelectionAction(Action.InitiatingActionContext actionContext,
			VisualImage parentImage, Shape shape) throws LockedException {
		super(actionContext, parentImage);
		// Held as a SerializableShape so the shape can be serialized with the action.
		this.shape = new SerializableShape(shape);
	}

	@Override
	protected void changeSelection(VisualImage parentImage, ImageSelection is) {
		// Pending state is committed before clearing; alpha then follows the image, and the
		// effects of the default, rollover and pressed looks are blanked.
		is.commit();
		is.clear();
		is.setAlpha(parentImage.getAlpha());
		is.getLook(VisualMember.MouseState.DEFAULT).getEffect().assign(new LookEffect(null));
		is.getLook(VisualMember.MouseState.ROLLOVER).getEffect().assign(new LookEffect(null));
		is.getLook(VisualMember.MouseState.PRESSED).getEffect().assign(new LookEffect(null));

		is.addShape(shape);
	}
}
