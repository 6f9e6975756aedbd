/*
 * Places a shape instruction into the movie, clipped to the visible frame. Shapes wholly outside
 * the frame place nothing, and those partly outside are intersected with it as an Area. A layer is
 * then reserved, and the animation context supplies a shape ID for the shape with its fill color,
 * stroke color and stroke width. One FSPlaceObject2 is added at that layer with offset 0, 0.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class FSShapeInstructionHandler extends FSInstructionHandler {
    public boolean supports(Instruction2D instruction) {
        return instruction instanceof ShapeInstruction;
    }

    public void processInstruction(Instruction2D baseInstruction, AnimationContext animationContext, InstructionContext instructionContext) {
        ShapeInstruction instruction = (ShapeInstruction) baseInstruction;
        FSAnimationContext ctx = (FSAnimationContext) animationContext;
        FSInstructionContext context = (FSInstructionContext) instructionContext;

        Shape shape = instruction.shape;
        int width = (int) context.getSize().getWidth();
        int height = (int) context.getSize().getHeight();

        Rectangle2D bounds = new Rectangle2D.Double(0, 0, width, height);
        // This return comes before the layer is reserved, so skipped shapes use no layer.
        if (!shape.intersects(bounds))
            return;
        if (!bounds.contains(shape.getBounds())) {
            shape = new Area(shape);
            ((Area) shape).intersect(new Area(bounds));
        }

        int baseLayer = context.getBaseLayer();
        context.setBaseLayer(baseLayer + 1);
        int shapeID = ctx.getDefinedShapeID(shape, instruction.fillColor, instruction.strokeColor, instruction.strokeWidth);
        ctx.addToMovie(new FSPlaceObject2(shapeID, baseLayer, 0, 0), context);
    }

}
