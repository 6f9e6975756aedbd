package com.t4l.doc;

/**
 * A window or component that shows a document editor.
 */
public interface HasDocumentEditor {
	/**
	 * This lets code reach the editor behind a window or component without knowing its class.
	 */
	public DocumentEditor getDocumentEditor();
}
