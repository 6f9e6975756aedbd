package com.welvovo.animation2d.text;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

/**
 * Reports no input images, since it only draws its own text.
 */
public class TypewriterAnimation extends Animation2D {
    /**
     * the text written out character by character
     */
    String text;
    Font font;

    public TypewriterAnimation(String text, Font font) {
        this.text = text;
        this.font = font;
    }

    // whether or not this animation has been debugged
    boolean debugged = false;

    /**
     * draws the leading part of the text that matches the progress
     */
    public Instruction2D[] getInstructions(float progress, Dimension size) {

        int textLength = text.length();
        // Scaling by length + 1 lets the full text appear before progress reaches 1; at progress 1
        // the product is length + 1, so the next line clamps it. For 4 characters, progress 0.5
        // gives (int) 2.5 = 2 characters.
        int charactersToDraw = (int) ((textLength + 1) * progress);
        charactersToDraw = Math.min(charactersToDraw, textLength);

        // An empty prefix is drawn at progress near 0, so the glyph vector may hold no glyphs.
        String textToDraw = text.substring(0, charactersToDraw);
        FontRenderContext frc =
            new FontRenderContext(
                new AffineTransform(),
                true,
                true);

        GlyphVector v = font.createGlyphVector(frc, textToDraw);
        LineMetrics metrics = font.getLineMetrics(textToDraw, frc);
        // Drawing at the line height puts the baseline low enough that the text sits inside the
        // area instead of above it.
        Shape outline = v.getOutline(0f, metrics.getHeight());

        Instruction2D[] instruction2D = new ShapeInstruction[1];
        // outline filled in black
        instruction2D[0] =
            new ShapeInstruction(outline, Color.black, null, 0f);
        return instruction2D;

    }

    /**
     *get input image count of image animation
     *
     */
    public int getInputImageCount() {

        return 0;
    }


    /**
     *to string typewriter animation
     */
    public String toString() {
        return "Typewriter " + text;
    }
}
