package com.t4l.awt;

/** A Fillable made of several parts, each with its own fill; setFill applies to all of them. */
public interface HasMultipleFills extends Fillable {
}
