/*
 * An ApplicationFrame that shows its documents in tabs. The TabbedDocumentPanel is created on
 * first request, and every frame title update also renames the current document's tab. During a
 * slide show the document name is null and tab titles are left unchanged.
 */
package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.TabbedDocumentPanel;
import com.t4l.swing.tabs.JTab;

/**
 * 
 * <p>
 * You must override getSlideEditingPanel() if this is to be used to present slides.
 * 
 */

public abstract class MDIApplicationFrame extends ApplicationFrame {
	/** Stubbed serial id number */
	private static final long serialVersionUID = 1L;

	private TabbedDocumentPanel tabs;

	public MDIApplicationFrame(String s) {
		super(s);
	}
	
	public TabbedDocumentPanel getTabbedDocumentPanel(){
		
		// Created on first use from documentManager and emptyWorkspacePanel, then reused for later
		// calls.
		if(tabs == null)
			tabs = new TabbedDocumentPanel(documentManager, emptyWorkspacePanel);
	
		return tabs;
	}
	
	public EditingPanel getSlideEditingPanel(){
		return null;
	}

	public MDIApplicationFrame() {
		super();
	}

	public boolean supportsTabbedDocuments() {
		return true;
	}

	public String updateFrameTitle() {
		String s = super.updateFrameTitle();
		updateTabTitle(s);
		return s;
	}
	
	public void updateTabTitle(){
		updateTabTitle(getOpenDocumentName());
	}
	
	public String getOpenDocumentName() {
		if (isInSlideShow())
			return null;

		return super.getOpenDocumentName();
	}
	
	public void updateTabTitle(String docName) {
		if (isInSlideShow())
			return;

		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			// The tab is stored in the document editor under "tabbedPanel.tabKey"; without an
			// editor or without a stored tab, nothing is renamed.
			JTab tab = (JTab) docEditor.get("tabbedPanel.tabKey", null);
			if (tab != null) {
				getTabbedDocumentPanel().setTabName(tab, docName);
			}
		}
	}

}
