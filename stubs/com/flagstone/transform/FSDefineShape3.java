// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.shape.DefineShape3;

import java.util.ArrayList;
import java.util.List;

/** Defines a shape with transparent colors: bounds, fill styles, line styles and outline. */
public class FSDefineShape3 extends FSDefineObject {
	private final int identifier;
	private final FSBounds bounds;
	private final ArrayList fillStyles;
	private final ArrayList lineStyles;
	private final FSShape shape;

	/** fillStyles holds FSSolidFill / FSBitmapFill objects and lineStyles FSSolidLine objects. */
	public FSDefineShape3(int identifier, FSBounds bounds, ArrayList fillStyles, ArrayList lineStyles, FSShape shape) {
		super(32, null);
		this.identifier = identifier;
		this.bounds = bounds;
		this.fillStyles = fillStyles;
		this.lineStyles = lineStyles;
		this.shape = shape;
	}

	public int getIdentifier() {
		return identifier;
	}

	public FSBounds getBounds() {
		return bounds;
	}

	public ArrayList getFillStyles() {
		return fillStyles;
	}

	public ArrayList getLineStyles() {
		return lineStyles;
	}

	public FSShape getShape() {
		return shape;
	}

	MovieTag toTag() {
		List<FillStyle> fills = new ArrayList<FillStyle>();
		for (int i = 0; i < fillStyles.size(); i++)
			fills.add(((FSFillStyle) fillStyles.get(i)).toFillStyle());
		List<LineStyle> lines = new ArrayList<LineStyle>();
		for (int i = 0; i < lineStyles.size(); i++)
			lines.add(((FSSolidLine) lineStyles.get(i)).toLineStyle());
		return new DefineShape3(identifier, bounds.toBounds(), fills, lines, shape.toShape());
	}
}
