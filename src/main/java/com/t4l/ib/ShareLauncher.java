package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Starts Share or WebBlender on a list file of image paths. The choice of files and the launch run
 * on a worker thread, and dialogs go back to the Swing event thread.
 */
public class ShareLauncher
{
	
	/**
	 * Here to pass details to launchShareRunnable.
	 */
	static ApplicationFrame host;
	private static class ShareNotFoundException extends Exception
	{
		ShareNotFoundException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * Details are handed to the runnable through static fields, so two launches started close
	 * together can overwrite each other's host and currentFiles before the thread reads them.
	 */
	public static void launchShare(ApplicationFrame host, boolean currentFiles)
	{
		ShareLauncher.host = host;
		ShareLauncher.currentFiles = currentFiles;
		Thread t = new Thread(launchShareRunnable);
		t.start();
	}

	/**
	 * This runs off the event thread. A UserCancelledException thrown by either file gatherer is
	 * not caught here, so cancelling simply ends the thread.
	 */
	static Runnable launchShareRunnable = new Runnable()
	{
		public void run()
		{	
			
			String sap = null;
			try
			{
				sap = getShareApplicationPath();
			}
			catch(ShareNotFoundException sfne)
			{
				// If it wasn't found, we'll not bother treating this
				// as an exception, but only as a standard user-error.
				ErrorManager.showErrorDialog(sfne.getMessage());
				return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
			
			// If currentFiles is true, the open documents are saved and shared. Otherwise the user
			// picks a folder or file through a dialog.
			File[] filelist = null;
			if(currentFiles)
			{
				filelist = getCurrentFiles();
			}
			else
			{
				filelist = getFilesFromFolder();
			}

			// An empty list gets a message instead of a launch, so an empty list file is never
			// written.
			if(filelist==null || filelist.length==0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						MessageDialog.showMessageDialog(host, Strings.Get("Share.NoSupportedFiles"));
					}
				});
				return;
			}

			File temp = createSharingFile(filelist);
			
			// A null file means createSharingFile caught an I/O error and already printed it to
			// stderr.
			if (temp == null)
				throw new RuntimeException("Something went wrong.");

			launchApplication(sap, temp);
			 
		}
		
		private void launchApplication(String sap, File temp)
		{
			if(OSTricks.usingWindows)
			{
				launchWindowsApplication(sap, temp);
			}
			else
			{
				launchUnixApplication(sap, temp);
			}
		}
		
		private void launchUnixApplication(String sap, File temp)
		{
			// The default here is Share, but getShareApplicationPath defaults to WebBlender. With
			// no stored choice, the path lookup may prefer WebBlender while the error text names
			// Share.
			final boolean usingShare = PreferenceManager.roaming.getString("share.application", "share.application.share").equals("share.application.share");
			String[] commandLine = getCommandLine(sap, temp, usingShare);
			try
			{
				// The output is read only after waitFor returns. A child process that fills the
				// pipe buffer would block before exiting, so this relies on short output.
				Process p = Runtime.getRuntime().exec(commandLine);
				InputStream in = p.getInputStream();
				int i = p.waitFor();
				if (i != 0)
				{
					String s = new String(MiscIO.readInputStream(in, null, -1));
					String s2 = "[";
					for(int a=0; a<commandLine.length; a++)
					{
						s2 += "\"" + commandLine[a] + "\", ";
					}
					if(commandLine.length>0)
					{
						// This trims the trailing ", " from the last element, turning [a, b, into
						// [a, b.
						s2 = s2.substring(0, s2.length() - 2);
					}
					s2 += "]";
					System.err.println("After calling " + s2 + " the following output from the terminal was received:\n" + s + "\n<end of terminal output>");
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if(usingShare)
							{
								MessageDialog.showErrorDialog(host, Strings.Get("PixieFrame.ErrorLaunchingShare"));
							}
							else
							{
								MessageDialog.showErrorDialog(host, Strings.Get("PixieFrame.ErrorLaunchingWebBlender"));
							}
						}
					});
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		private String[] getOSXCommandLine(String shareApplicationPath)
		{
			// On macOS, "open -a" starts the application without the list file argument. The
			// application is expected to find the list at the fixed OSX_LAUNCH_FILELIST path.
			return new String[] {"open", "-a", shareApplicationPath};
		}
		
		// Only for Unix-like systems. Windows launches go through WinJNI and must not reach this
		// method.
		private String[] getCommandLine(String shareApplicationPath, File sharingFile, boolean usingShare)
		{
			if(OSTricks.usingWindows)
			{
				throw new IllegalStateException("getCommandLine does not apply to Windows platforms");
			}
			if(OSTricks.usingMac)
			{
				return getOSXCommandLine(shareApplicationPath);
			}
			return getGenericCommandLine(shareApplicationPath, sharingFile);
		}
		
		private String[] getGenericCommandLine(String shareApplicationPath, File sharingFile)
		{
			return new String[] { shareApplicationPath, sharingFile.getAbsolutePath() };
		}
		
		private void launchWindowsApplication(String sap, File temp)
		{
			WinJNI.launchProcess(new File(sap), temp.getAbsolutePath());
		}

		/**
		 * Writes the absolute paths of the given files, one per line, to a list file.
		 * @return the list file, or null if it could not be written
		 */
		private File createSharingFile(File[] filelist)
		{
			 FileOutputStream fout;
			 BufferedWriter out;
			 File temp = null;
			 try
			 {
				 // On macOS the list must be at the fixed path, because the launch command passes
				 // no file. Any old list is deleted first so that no stale entries remain.
				 if(OSTricks.usingMac)
				 {
					 temp = new File(ApplicationFrame.OSX_LAUNCH_FILELIST);
					 if(temp.exists())
					 {
						 temp.delete();
					 }
					 temp.createNewFile();
				 }
				 else
				 {
					 // Elsewhere a new temporary file is created each time and its path is passed
					 // on the command line. Nothing here deletes it.
					 temp = File.createTempFile("files", ".list");
				 }
				 fout = new FileOutputStream(temp);
				 out = new BufferedWriter(new OutputStreamWriter(fout));
				 // The list is written in the platform default charset, one absolute path per
				 // line, in the order the files were gathered.
				 for (int i = 0; i < filelist.length; i++)
				 {
					 out.write(filelist[i].getAbsolutePath());
					 out.newLine();
					 System.out.println(filelist[i].getAbsolutePath());
				 }
				 out.close();
				 fout.close();
			 }
			 catch(Exception e)
			 {
				 System.err.println(e);
				 temp = null;
			 }
			 return temp;
		}
	};

	/**
	 * Gives you a String referring to the path of Share or WebBlender. WebBlender is looked for if the preferences
	 * ask for it (or hold no choice), with Share as a backup; otherwise Share is looked for.
	 * This method throws a ShareNotFoundException with a user message if no application was found.
	 * 
	 * @return String Absolute path to the application.
	 * @throws Exception
	 */
	public static String getShareApplicationPath() throws Exception
	{
		// With no stored preference this defaults to WebBlender. Share is still allowed as a
		// fallback through the two-argument overload.
		final boolean useWebBlender = PreferenceManager.roaming.getString("share.application", "share.application.webblender").equals("share.application.webblender");
		String path = getShareApplicationPath(useWebBlender);
		if(path==null)
		{
			String app = "Share";
			if (useWebBlender)
			{
				app = "WebBlender";
			}
			// The message is built from three localized fragments with the application name placed
			// between them.
			String msg = Strings.Get("PixieFrame.UnableToLaunch") + app + Strings.Get("PixieFrame.MakeSureThat") + app + Strings.Get("PixieFrame.IsProperlyInstalled");
			throw new ShareNotFoundException(msg);
		}
		return path;
	}
	
	/**
	 * Gives you a String referring to the path of Share or WebBlender, allowing Share as a backup for WebBlender.
	 * This method also writes the result to the preferences if no choice was stored there yet.
	 * This method does not display an error window if the app's path was not found.
	 * 
	 * @param usingWebBlender - indicates whether to look for WebBlender (true) or Share (false)
	 * @return String Absolute path to the application.
	 */
	public static String getShareApplicationPath(boolean usingWebBlender)
	{
		return getShareApplicationPath(usingWebBlender, true);
	}
	
	/**
	 * Gives you a String referring to the path of Share or WebBlender. You can choose whether to allow backup operations:
	 * if you pass true and allowShareBackup is true, then you may still get Share's path even if you were hoping for WebBlender,
	 * whereas if allowShareBackup is not true, you will be guaranteed.
	 * This method also writes the result to the preferences if no choice was stored there yet.
	 * This method does not display an error window if the app's path was not found.
	 * 
	 * @param usingWebBlender - indicates whether to look for WebBlender (true) or Share (false)
	 * @param allowShareBackup - if true, allows Share to be used instead of WebBlender if WebBlender cannot be found
	 * @return String Absolute path to the application.
	 */
	public static String getShareApplicationPath(boolean usingWebBlender, boolean allowShareBackup)
	{
		/* This method does the following:
		 * -> Tries to find WebBlender if asked to, and otherwise (or as a backup) tries to find Share.
		 * -> If an application was found and nothing is stored in the preferences yet,
		 * 		stores the application that was found.
		 */
		String ret= null;

		// The -1 argument is passed unchanged to SystemConfiguration.getApplicationPath.
		if(usingWebBlender)
		{
			ret = SystemConfiguration.getApplicationPath("WebBlender", -1);
		}

		// Share is searched for when it was requested, or when WebBlender was requested, not
		// found, and the fallback is allowed.
		if(!usingWebBlender || (ret==null && allowShareBackup))
		{
			// This is reset so that the preference written below records Share, not WebBlender,
			// when the fallback was used.
			usingWebBlender = false;
			ret = SystemConfiguration.getApplicationPath("WebBlender Share", -1);
		}

		if(ret!=null)  //we located an application
		{
			String sv = PreferenceManager.roaming.getString("share.application", null);
			// Only a first successful lookup stores a choice. An existing choice is never
			// overwritten here.
			if(sv==null)  //no choice stored yet
			{
				if(usingWebBlender)
				{
					PreferenceManager.roaming.setString("share.application", "share.application.webblender");
				}
				else
				{
					PreferenceManager.roaming.setString("share.application", "share.application.share");
				}
			}
		}

		return ret;

	}
	
	static boolean currentFiles = false;
	
	/**
	 * Saves every dirty or never-saved document and returns their saved files in editor order. The
	 * call throws UserCancelledException if the user declines or any save leaves a document
	 * without a file.
	 */
	private static File [] getCurrentFiles()
	{
		File [] filelist = null;

		final DocumentManager docManager = host.getDocumentManager();
		int docs = docManager.getDocumentEditorCount();
		
		boolean needtosave = false;
		for(int a=0; a<docs; a++)
		{
			// Every editor is assumed to be a FileDocumentEditor. Any other kind throws
			// ClassCastException.
			FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(a);
			File saved = de.getSavedFile();
			if(de.isDirty() || saved==null)
			{
				needtosave = true;
			}
		}
		if(needtosave)
		{
			final int res = MessageDialog.showQuestionDialog(host, Strings.Get("PixieFrame.SaveAllOpen"), 2);
			// Only answer 1 continues. Any other answer cancels, including closing the dialog.
			if(res!=1)
			{
				throw new UserCancelledException();
			}
		}

		try
		{
			// Short pauses between steps give the UI time to catch up. An interrupt falls back to
			// yield and is otherwise ignored.
			Thread.sleep(50);
		}
		catch(InterruptedException e)
		{
			Thread.yield();
		}

		Vector v = new Vector();
		for(int a=0; a<docs; a++)
		{
			FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(a);
			// Selecting the editor first makes any save dialog refer to the visible document.
			docManager.setSelectedDocumentEditor(de);  //select the editor before saving it
			File saved = de.getSavedFile();
			if(de.isDirty() || saved==null)
			{
				de.save();
			}
			saved = de.getSavedFile();
			// A save that leaves no file, such as a cancelled Save As, aborts the whole share.
			if(saved==null)
			{
				throw new UserCancelledException();
			}

			v.add(saved);
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				Thread.yield();
			}
		}
		filelist = (File [])v.toArray(new File [v.size()]);
		
		return filelist;
	}
	
	/**
	 * Asks for a folder or a single file on the event thread. Returns the image files it holds,
	 * sorted in natural name order, with subfolders skipped.
	 */
	private static File[] getFilesFromFolder()
	{
		final File [] chosenFile = new File[1];
		try
		{
			// invokeAndWait blocks this worker thread until the dialog closes. It must not be
			// called from the event thread.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					File file = MiscFileDialog.openFolderDialog(null, host, null);
					if(file==null)
					{
						chosenFile[0] = null;
						return;
					}
					chosenFile[0] = file;
				}
			});
		}
		catch(Exception e)
		{
			ErrorManager.println(e);
			chosenFile[0] = null;
		}

		if(chosenFile[0]==null)
		{
			throw new UserCancelledException();
		}
		
		File [] filelist;
		
		if(chosenFile[0].isDirectory())
		{
			// listFiles returns null if the folder cannot be read, and Arrays.sort would then
			// throw.
			filelist = chosenFile[0].listFiles();
			Arrays.sort(filelist, new NaturalFileComparator(true));
		}
		else
		{
			filelist = new File[] { chosenFile[0] };
		}
		
		Vector usableFiles = new Vector();
		FilenameFilter imageFilter = Tech4Learning.getGraphicImageFileFilter();
		for(int i=0; i<filelist.length; i++)
	  	{
	  		// Only plain files accepted by the graphic image filter are kept, so an empty result
	  		// leads to the "no supported files" message.
	  		if(filelist[i]!=null && !filelist[i].isDirectory() && imageFilter.accept(filelist[i], filelist[i].getName()))
	  		{
				usableFiles.add(filelist[i]);
	  		}
	  	}
	  	filelist = (File[]) usableFiles.toArray(new File[usableFiles.size()]);
	  	return filelist;
	}
}
