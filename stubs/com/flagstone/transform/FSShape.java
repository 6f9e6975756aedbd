// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.shape.Shape;
import com.flagstone.transform.shape.ShapeRecord;

import java.util.ArrayList;
import java.util.List;

/** The outline of a shape: FSShapeStyle, FSLine and FSCurve records. */
public class FSShape {
	private final ArrayList objects;

	public FSShape(ArrayList objects) {
		this.objects = new ArrayList(objects);
	}

	public ArrayList getObjects() {
		return objects;
	}

	Shape toShape() {
		List<ShapeRecord> records = new ArrayList<ShapeRecord>();
		for (int i = 0; i < objects.size(); i++)
			records.add(((FSShapeRecord) objects.get(i)).toRecord());
		return new Shape(records);
	}
}
