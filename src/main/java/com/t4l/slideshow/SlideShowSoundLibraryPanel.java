/*
 * A file library panel limited to audio, shown as icons, with dragging, searching and several
 * sources turned off. When the user picks an entry, fileSelected resolves it to a local file away
 * from the event dispatch thread. A File is used as is, and an ExtendedURL is downloaded to a
 * temporary file under a progress task. The result is then handed back on the event dispatch
 * thread to the editor as its background sound.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SlideShowSoundLibraryPanel extends LibraryPanel
{
	SlideShowAudioEditor editor;

	@Override
	protected boolean allowDragging() { return false; }
	
	@Override
	public boolean isFileSuffixSupported(String suffix) 
	{
		// An empty suffix is always accepted. Otherwise a made-up name is tested against the audio
		// filter: suffix "wav" becomes "test.wav" in the temp directory.
		return suffix.equals("") ||
		        getSupportedFilenameFilter().accept(FileManager.getTempDirectory(), "test."+suffix);
	}
	
	public SlideShowSoundLibraryPanel(ApplicationFrame frame, SlideShowAudioEditor editor)
	{
		super(frame,editor.getInspector().getHeaderLabelFactory(),true,false,false);
		this.editor = editor;
	}

	@Override
	public JPanel makeSearchPanel()
	{
		return super.makeSearchPanel();
	}

	@Override
	protected boolean allowSearching() { return false; }
	
	@Override
	protected Border createBorder() { return BorderFactory.createEmptyBorder(); }

	@Override
	public LibraryViewPreference.Mode getViewMode(boolean interpretDefault) { return LibraryViewPreference.Mode.icon; }
	
	@Override
	protected boolean allowDVCamera() { return false; }

	@Override
	protected boolean allowIPhoto() { return false; }

	@Override
	protected boolean allowPics4Learning() { return false; }
	
	@Override
	protected boolean shouldAddKey(String key)
	{
		// Music is always offered, even where the superclass would decline it. The five keys on
		// the next line defer to the superclass, and every other key is refused.
		if (LibraryPanel.KEY_MUSIC.equals(key))
			return true;
		if (LibraryPanel.KEY_SOUNDS.equals(key) || LibraryPanel.KEY_ITUNES.equals(key) || LibraryPanel.KEY_MYDOCUMENTS.equals(key) || LibraryPanel.KEY_DESKTOP.equals(key) || LibraryPanel.KEY_DIRECTORIES.equals(key))
			return super.shouldAddKey(key);
		return false;
	}

	@Override
	public String[] getSpecialKeys()
	{
		return new String[]{LibraryPanel.KEY_MYDOCUMENTS,LibraryPanel.KEY_MUSIC,LibraryPanel.KEY_ITUNES};
	}

	@Override
	protected FilenameFilter getSupportedFilenameFilter()
	{
		return AudioUtilities.getFilenameFilter(); 
	}

	public void selectCurrentSound()
	{
    	Object sel = list.getSelectedValue();
    	if (sel instanceof ResourceLabel)
		{
			ResourceLabel res = (ResourceLabel)sel;
			// Only a leaf resource leads to itemSelected(null), so selecting a container does
			// nothing here.
			if (!res.isContainer())
				itemSelected(null);
		}
	}

	@Override
	public void fileSelected(final String name, final Object obj, Point2D position)
	{
		// Downloading a URL can block, so resolving the file runs off the event dispatch thread.
		// Only the editor update is posted back onto it.
		MiscAWT.runOffEventDispatchThread(false,new Runnable()
		{
			public void run()
			{
				File f = getSelectedSoundFile(name,obj);
								
		        if (f!=null)
				{
					// The anonymous Runnable below can only capture a final local, so f is copied
					// here.
					final File chosenFile = f;
					MiscAWT.runInEventDispatchThread(false,new Runnable()
					{
						public void run()
						{
							editor.setBackgroundSound(true,chosenFile,name);
						}
					});
				}
			}


		    private File getSelectedSoundFile(String name, Object obj)
		    {
		        File f = null;
		        // Any other kind of object leaves f null, and no sound is set.
		        if (obj instanceof File)
				    f = (File)obj;
		        else if (obj instanceof ExtendedURL)
				{
					// The task reports progress on a 0 to 100 scale and names the file being read.
					TaskDescription td = frame.createTaskDescription(0,100,Strings.Get("SlideShow.ReadingFileText")+" "+name,Strings.Get("SlideShow.ReadingFileTitle"));
					try
					{
						f = MiscIO.downloadURLToTempFile(((ExtendedURL)obj).getURL(),td);
						// A cancelled download yields null, so a partly read file is never passed
						// to the editor.
						if (td.isCancelled())
							f = null;
					}
					catch(Exception e)
					{
						com.t4l.error.ErrorManager.println(e);
						f = null;
					}
					finally
					{
						// The task is finished on success, failure and cancellation alike, so its
						// progress display always ends.
						td.finish();
					}
				}
		        return f;
		    }
		});
	}
}
