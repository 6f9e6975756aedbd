package com.t4l.awt;

/** A HasStroke made of several parts; setting the stroke applies to all of them. */
public interface HasMultipleStrokes extends HasStroke {
}
