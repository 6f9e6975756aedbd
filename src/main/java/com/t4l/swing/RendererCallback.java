package com.t4l.swing;

/**
 * Told by a ResourceLabel building its preview in the background: whether the preview is still
 * wanted, and when it is ready.
 */
public interface RendererCallback {
	/** Whether the object is still worth rendering (for example, still visible). */
	public boolean isRenderable(Object object);

	/** The object's preview changed, so whatever shows it should be repainted. */
	public void update(Object object);
}
