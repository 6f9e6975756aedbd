/*
 * Imports pages from user-selected locations into a Pixie frame on a background thread. run first
 * expands the selection with collectDocuments, downloading any collaboration project to a temp
 * file, then starts one CollectPagesThread per document, all filling the shared allPages list. The
 * main thread waits on its own monitor until every collector has finished, the task is cancelled,
 * or one source has yielded a second page. In that last case a dialog lets the user pick pages;
 * otherwise all pages are taken. The chosen pages are sorted, turned into canvases, scaled to the
 * current document's page size and added to the frame, and the temp files are deleted on every
 * exit path.
 */
package com.t4l.ib.pixie.importPages;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationFilter;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.collaboration.PixieCollaborationHost;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PixieImportPagesThread  extends Thread {
	/**
	 * Incremented once per constructed import thread so that each thread gets a distinct numbered
	 * name.
	 */
	private static int importPagesThreadID = 0;
	/**
	 * Reads the pages of one source into the shared list. The finally block makes sure the caller
	 * counts this source as done even if getPages throws; without it the waiting import thread
	 * would only stop waiting on cancellation or a multi-page source.
	 */
	static class CollectPagesThread extends Thread{
		IOLocation src;
		List<PixiePage> pages;
		Cancellable cancellable;
		PixieImportPagesThread caller;
		CollectPagesThread(IOLocation src, List<PixiePage> pages, Cancellable cancellable, PixieImportPagesThread caller) {
			super("CollectPagesThread[ src = \"" + src.getName() + "\" ]");
			this.src = src;
			this.pages = pages;
			this.cancellable = cancellable;
			this.caller = caller;
		}
		public void run() {
			try {
				PixiePage.getPages(src, pages, cancellable);
			} finally {
				caller.finishCollectingPages(src);
			}
		}
	}
	/**
	 * Accepts every CollaborationLocation, and any other location whose lowercased path ends with
	 * "." plus a readable image type or one of the listed Pixie, Twist or ImageBlender suffixes;
	 * it returns null to reject. The suffix array is built and lowercased on the first call only,
	 * so "Photo.PNG" becomes "photo.png" and matches if "png" is a readable type.
	 */
	private static IOLocationFilter importLocationFilter = new IOLocationFilter() {
		String suffixArray[];
		public IOLocation filter(IOLocation loc) {
			if(suffixArray == null) {
				Vector<String> suffixes = new Vector<String>();
				String array[] = ImageUtilities.getReadableFileTypes();
				for(String s : array)
					suffixes.add(s);
				suffixes.add(Tech4Learning.PIXIE_2_FILE);
				suffixes.add(Tech4Learning.PIXIE_2_TEMPLATE);
				suffixes.add(Tech4Learning.PIXIE_3_FILE);
				suffixes.add(Tech4Learning.PIXIE_3_TEMPLATE);
				suffixes.add(Tech4Learning.TWIST_FILE);
				suffixes.add(Tech4Learning.TWIST_TEMPLATE);
				suffixes.add(Tech4Learning.IMAGEBLENDER_FILE);
				suffixes.add(Tech4Learning.IMAGEBLENDER_TEMPLATE);
				suffixArray = suffixes.toArray(new String[suffixes.size()]);
				for(int a = 0; a< suffixArray.length; a++)
					suffixArray[a] = suffixArray[a].toLowerCase();
			}
			if(loc instanceof CollaborationLocation)
				return loc;
			String path = loc.getPath().toLowerCase();
			for(int a = 0; a<suffixArray.length; a++)
				if(path.endsWith("." + suffixArray[a]))
					return loc;
			return null;
		}
	};
	/**
	 * Folders here are expanded one level in collectDocuments; plain entries are kept without
	 * passing through the filter.
	 */
	final IOLocation selectedLocs[];
	PixieFrame frame;
	/**
	 * Local files that collectors will read, with collaboration projects represented by their temp
	 * file; its size is the number of collectors that must report finishing.
	 */
	Vector<IOLocation> chosenFiles = new Vector<IOLocation>();
	/**
	 * Display names handed to the selection dialog; for a downloaded collaboration project this is
	 * the group name rather than the temp file's name.
	 */
	Hashtable<IOLocation, String> chosenFileNames = new Hashtable<IOLocation, String>();
	Vector<File> filesToDelete = new Vector<File>();
	/**
	 * Shared with every collector thread; the listener added in run wakes the waiting thread on
	 * each change.
	 */
	WatchableVector<PixiePage> allPages = new WatchableVector<PixiePage>();
	Vector<PixiePage> selectedPages = new Vector<PixiePage>();
	/**
	 * Replaced partway through run: the first task tracks page collection and acts as the
	 * collectors' Cancellable, the second tracks canvas loading.
	 */
	TaskDescription td;
	public PixieImportPagesThread(PixieFrame frame, IOLocation[] selectedLocs) {
		super("ImportPagesThread id=" + importPagesThreadID++);
		this.selectedLocs = selectedLocs;
		this.frame = frame;
	}
	private boolean isFinishedCollectingPages() {
		return finishedSources == chosenFiles.size();
	}
	/**
	 * True as soon as two pages share a source, meaning one document has more than one page. For
	 * sources A, B, A it returns true at the third page, while many single-page files never
	 * trigger the dialog.
	 */
	private boolean isMultiPage() {
		HashSet<IOLocation> sources = new HashSet<IOLocation>();
		for(int a = 0; a< allPages.size(); a++) {
			PixiePage page = allPages.get(a);
			if(sources.contains(page.source)) return true;
			sources.add(page.source);
		}
		return false;
	}
	private int finishedSources = 0;
	/**
	 * Called from each collector's finally block. The increment happens under the lock, and the
	 * call that brings the count up to chosenFiles.size finishes the collection task and wakes the
	 * waiting run thread.
	 */
	protected void finishCollectingPages(IOLocation src) {
		synchronized(this) {
			finishedSources++;
		}
		if(finishedSources == chosenFiles.size()) {
			td.finish();
			synchronized(this) {
				this.notify();
			}
		}
	}
	public void run() {
		try {
			//Gather all the documents (e.g. recursively search folders)
			collectDocuments();
			//Collect all the pages from the documents
			CollectPagesThread threads[] = new CollectPagesThread[chosenFiles.size()];
			// Registered before any collector starts, so every page addition wakes the waiter to
			// recheck isMultiPage.
			allPages.addListDataListener(new ListDataListener() {
				/* (non-Javadoc)
				 * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
				 */
				public void contentsChanged(ListDataEvent e) {
					synchronized(PixieImportPagesThread.this) {
						PixieImportPagesThread.this.notify();
					}
				}
				/* (non-Javadoc)
				 * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
				 */
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}
				/* (non-Javadoc)
				 * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
				 */
				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}				
			});
			// Must be created before the collectors start, because they receive it as their
			// Cancellable and finishCollectingPages calls td.finish().
			td = frame.createTaskDescription(Strings.Get("PixieImportDialog.progressDialogNote"), Strings.Get("PixieImportDialog.progressDialogTitle"));
			td.setIndeterminate(true);
			// Wakes the waiter so that a cancellation ends the wait at once.
			td.addCancelListener(new ChangeListener() {
				/* (non-Javadoc)
				 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
				 */
				public void stateChanged(ChangeEvent e) {
					synchronized(PixieImportPagesThread.this) {
						PixieImportPagesThread.this.notify();
					}
				}
			});
			
			// With no chosen files no collector starts, isFinishedCollectingPages is already true
			// (0 == 0), the wait is skipped and run returns after finding no selected pages.
			for(int a = 0; a<chosenFiles.size(); a++) {
				IOLocation f = chosenFiles.get(a);
				
				threads[a] = new CollectPagesThread(f, allPages, td, this);
				threads[a].start();
			}
			// Wakes come from three sources: a collector finishing, a page being added to
			// allPages, or the task being cancelled. The condition is re-checked after every wake,
			// and again under the lock before waiting, so a notify cannot slip in before wait().
			while( !td.isCancelled() && !isFinishedCollectingPages() && ! isMultiPage()) {//all threads have finished OR the task has been cancelled OR one source has more than one page
				try {
					synchronized(this) {
						if( !td.isCancelled() && !isFinishedCollectingPages() && ! isMultiPage())
							this.wait();
					}
				} catch (InterruptedException e1) {
					if(Debugger.isDebugging())
						e1.printStackTrace();
				}
			}
			// Returning here still runs the outer finally, so the temp files are deleted.
			if(td.isCancelled())
				return;
			// The loop can exit on a multi-page source while other collectors are still adding to
			// allPages.
			if(isMultiPage()) {
				//Prompt the user for which pages to import
				try {
					// invokeAndWait runs the dialog code on the Swing event thread and blocks this
					// import thread until that block returns.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							PixieImportPagesDialog dialog = new PixieImportPagesDialog(frame, allPages, td, chosenFileNames);
							dialog.pack();
							dialog.setLocationRelativeTo(null);
							dialog.setVisible(true);
							td.checkCancellation();
							JComponent actionButton = dialog.footer.getLastSelectedComponent();

							// Only the OK button copies the selection. Any other way of closing
							// leaves selectedPages empty, so run returns at the size check below.
							if(dialog.footer.getButton(DialogFooter.OK_OPTION) == actionButton) {
								PixiePage selectedPageArray[] = dialog.getSelectedPages();
								for(int a = 0; a<selectedPageArray.length; a++)
									selectedPages.add(selectedPageArray[a]);
							}
						}
					});
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				}
			} else {
				selectedPages.addAll(allPages);
			}
			td.finish();
			if(selectedPages.size()<=0)
				return;
			//Ok, now let's load the selected pages as a canvas set
			td = frame.createTaskDescription("", Strings.Get("PixieImportDialog.dialogTitle"));
			try {
				Vector<VisualCanvas> canvases = new Vector<VisualCanvas>();
				PixiePage pageArray[] = selectedPages.toArray(new PixiePage[selectedPages.size()]);
				// Sorted by PixiePage's natural ordering, so canvases are built in that order
				// rather than in collection order.
				Arrays.sort(pageArray);
				PixiePage.getCanvases(pageArray, canvases, td);
				VisualCanvas canvasArray[] = canvases.toArray(new VisualCanvas[canvases.size()]);
				//Now let's resize the pages
				for(int a = 0; a<canvasArray.length; a++)
					resizeCanvas(canvasArray[a]);
				frame.addCanvas(canvasArray, ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
			} finally {
				td.finish();
			}
		} finally {
			// In the outer finally so that temp files are removed on cancellation, an empty
			// selection and exceptions alike.
			cleanup();
		}
	}

	/**
	 * Works in two passes. The first expands each selected directory into its filtered,
	 * non-directory children. The second turns the resulting documents into chosenFiles: file
	 * locations are added directly, collaboration projects are joined read-only and their
	 * "initial" document bytes are saved to a temp file, and locations of any other type are
	 * dropped.
	 */
	private void collectDocuments() {
		//First, gather all the documents to import (e.g. search each selected IOLocation)
		Vector<IOLocation> chosenDocs = new Vector<IOLocation>();
		for(int a = 0; a<selectedLocs.length; a++) {
			if(selectedLocs[a].isDirectory()) {
				com.t4l.util.WatchableVector children = new com.t4l.util.WatchableVector();
				// A fresh BasicCancellable is used, so this listing is not tied to any task the
				// user can cancel.
				selectedLocs[a].listChildren(children, new BasicCancellable());
				for(int b = 0; b<children.size(); b++) {
					IOLocation l = (IOLocation)children.get(b);
					l = importLocationFilter.filter(l);
					if(l!=null && !l.isDirectory())
						chosenDocs.add(l);
				}
				
			} else {
				chosenDocs.add(selectedLocs[a]);
			}
		}
		//Let's collect/decode the collaboration files, if necessary
		for(int a = 0; a<chosenDocs.size(); a++) {
			IOLocation loc = chosenDocs.get(a);
			if(loc instanceof CollaborationLocation) {
				CollaborationLocation cl = (CollaborationLocation)loc;
				try {
					CollaborationNetwork collaborationNetwork = PixieFrame.getCollaborationNetwork();
					TaskDescription taskDescription = frame.createTaskDescription(Strings.Get("PixieImportDialog.requestingProject", cl.getCollaborationGroupListing().getGroupName()), Strings.Get("PixieImportDialog.downloadProgressDialogTitle"));
					CollaborationGroup group = null;
					// On a denied or timed-out request the task is finished and a message is
					// shown; group stays null, so this location is skipped.
					try {
						group = collaborationNetwork.joinReadOnly(cl.getCollaborationGroupListing(), taskDescription);
					} catch(CollaborationUserNotApprovedException.Denied e) {
						taskDescription.finish();
						MessageDialog.showMessageDialog(frame, Strings.Get("PixieImportDialog.Collaboration.RequestDeniedText", cl.getCollaborationGroupListing().getGroupName()), Strings.Get("PixieImportDialog.Collaboration.RequestDeniedTitle"));
					} catch (CollaborationUserNotApprovedException.TimedOut e) {
						taskDescription.finish();
						MessageDialog.showMessageDialog(frame, Strings.Get("PixieImportDialog.Collaboration.RequestTimedOutText", cl.getCollaborationGroupListing().getGroupName()), Strings.Get("PixieImportDialog.Collaboration.RequestTimedOutTitle"));
					}
					if(group != null) {
						taskDescription.setIndeterminate(true);
						taskDescription.setNote(Strings.Get("PixieImportDialog.downloadProgressText", group.getName()));
						try {
							PixieCollaborationHost.GroupStartupInfo initial = (PixieCollaborationHost.GroupStartupInfo)group.getResource("initial", "initial");
							//save the document to the temp folder
							File f = FileManager.createTempFile(-1, null, "collab", Tech4Learning.PIXIE_3_FILE, true);
							MiscIO.writeBytesToFile(f, initial.documentBytes);
							// Registered for deletion right after writing, so cleanup removes it
							// even if a later step fails.
							filesToDelete.add(f);
							
							//then load it from there
							chosenFiles.add(new FileLocation(f));
							chosenFileNames.put(new FileLocation(f), cl.getCollaborationGroupListing().getGroupName());
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							// The group is closed and the task finished whether or not the
							// download succeeded; a failed download is printed and that project is
							// left out.
							if(group!= null)
								group.close();
							taskDescription.finish();
						}
					}
				} catch (CollaborationException e) {
					e.printStackTrace();
				}
			} else if(loc instanceof FileLocation) {
				FileLocation fileLoc = (FileLocation)loc;
				chosenFiles.add(fileLoc);
				chosenFileNames.put(fileLoc, fileLoc.getName());
			}
		}
	}
	
	//returns null if we have no idea what the page size should be
	private Dimension getNewPageSize(VisualCanvas incomingPage) {
		VisualCanvas templateCanvas = frame.getPixieDocument().getPixiePageGroup().getFirstCanvas();
		if(templateCanvas == null)
			return null;
		boolean isIncomingLandscape = incomingPage.getWidth() > incomingPage.getHeight();
		boolean isTemplateLandscape = templateCanvas.getWidth() > templateCanvas.getHeight();
		if(isIncomingLandscape == isTemplateLandscape)
			return new Dimension(templateCanvas.getWidth(), templateCanvas.getHeight());
		//orientations don't match...
		return new Dimension(templateCanvas.getHeight(), templateCanvas.getWidth());
	}
	/**
	 * Scales uniformly by the smaller ratio so the contents fit inside the target while keeping
	 * their aspect. For example, 400x300 into 800x800 gives ratios 2 and 2.67, so the scale is 2
	 * and the new size is 800x600; one side can therefore end up smaller than the target.
	 */
	private void resizeCanvas(VisualCanvas canvas) {
		Dimension d = getNewPageSize(canvas);
		if(d == null)
			return;
		Dimension s = new Dimension(canvas.getWidth(), canvas.getHeight());
		if(s.equals(d))
			return;
		float xScale = (float)d.width / (float)s.width;
		float yScale = (float)d.height / (float)s.height;
		float min = Math.min(xScale, yScale);
		RectangularTransform scaleTransform = new RectangularTransform(min, min, 0, 0);
		canvas.transformContents(scaleTransform);
		// The cast truncates, so fractional sizes round down.
		Dimension newSize = new Dimension((int)(canvas.getWidth() * min), (int)(canvas.getHeight() * min));
		canvas.setSize(newSize.width, newSize.height);
		// The main and background bitmaps are re-rendered at the new canvas size, because
		// transformContents alone leaves their pixel dimensions unchanged.
		resize(Pixie.getMainImage(canvas), newSize);
		resize(Pixie.getBackgroundImage(canvas), newSize);
	}
	
	/**
	 * Renders the image into a new ARGB bitmap of the given size and assigns it back to the same
	 * member. The "main image" and "background image" values are saved before assign and restored
	 * after it. A null member or one that is not a VisualImage is ignored.
	 */
	private void resize(VisualMember member, Dimension d) {
		if(member instanceof VisualImage) {
			VisualImage image = (VisualImage)member;
			BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			image.paint(g, false);
			g.dispose();
			VisualImage newImage = new VisualImage(img);
			Object main = image.getValue("main image");
			Object bkgnd = image.getValue("background image");
			image.assign(newImage);
			image.setValue("main image", main);
			image.setValue("background image", bkgnd);
		}
	}
	
	/**
	 * Each failed deletion is printed and the loop moves on, so one failure does not stop the
	 * other files from being deleted.
	 */
	private void cleanup() {
		for(File f : filesToDelete) {
			try {
				MiscIO.deleteFile(f);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
