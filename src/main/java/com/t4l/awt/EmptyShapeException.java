package com.t4l.awt;

/** Thrown when a shape has no segments to measure or draw. */
public class EmptyShapeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by MiscAWT.getBounds when a path has no drawn segment.
	 */
	public EmptyShapeException() {
		super("The shape is empty.");
	}

	public EmptyShapeException(String msg) {
		super(msg);
	}
}
