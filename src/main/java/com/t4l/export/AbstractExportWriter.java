package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**A class that all export writers should extend, because they share
 * some common functionality like error reporting and writing resources.
 * 
 *
 */
public abstract class AbstractExportWriter {
	/**
	 * Resource table values equal to this marker are skipped when flushing, so no file is written
	 * for them.
	 */
	public static final Object placeHolder=new Object();
	protected ResourceManager rm;
	protected TaskDescription taskDescription;
	protected static String lf="\r\n"; //CRLF
	
	protected Hashtable<String,Long> writtenFiles=new Hashtable<String,Long>();
	protected Hashtable<String,Long> previousFiles=new Hashtable<String,Long>();

	protected static final String FILEMAP="resources/site_files.map";
	private final Vector<String> errors=new Vector<String>();
	private final Set<LocalizedString> warnings=new TreeSet<LocalizedString>();
	private ExportableFilter filter=null;

	/**Writes the given canvases and exportables.
	 * 
	 * @return Whether it worked (returns false if the user cancels)
	 */
	public abstract boolean write(VisualCanvas vc,VisualCanvas vc3d,Exportable[] exportables,TaskDescription taskDescription) throws Exception;
	
	
	/**This should return true if write has been called, but the operation
	 * is still processing.
	 */
	public abstract boolean isWriting();
	
	/**Returns the filter used by this writer.
	 * 
	 * @return The filter, or null.
	 */
	public ExportableFilter getFilter(){
		return filter;
	}
	/**Sets the filter for this writer.
	 */
	public void setFilter(ExportableFilter filter){
		this.filter=filter;
	}
	protected abstract void flushResources() throws Exception;
	/**It is permissible for this to return null, if, for example, this writer did
	 * not run.
	 */
	public abstract URL getIndexURL();

	protected abstract ResourceManager createResourceManager();

	/**
	 * Calls an abstract method from the constructor, so subclass fields are not yet set when
	 * createResourceManager runs.
	 */
	public AbstractExportWriter() {
		rm=createResourceManager();
	}

	protected void addNonFatalError(String msg,Throwable t){
		errors.add(msg);
		if(t!=null)ErrorManager.println(t);
	}
	/**Shows all non-fatal errors, if there are any.
	 * 
	 * @return Returns whether any non-fatal errors were found.
	 */
	public boolean reportNonFatalErrors(){
		if(errors.size()>0){
			StringBuffer msg=new StringBuffer();
			msg.append(Strings.Get("HTMLWriter.PublishingError")+":\n\n");
			for(int i=0;i<errors.size();i++){
				msg.append(errors.get(i)+"\n\n");
			}
			ErrorManager.showErrorDialog(null,msg.toString().trim(),false,true,true);
			return true;
		}
		return false;
	}
	/**Non-fatal warnings that were generated on export.
	 */
	public Set<LocalizedString> getWarnings(){
		return warnings;
	}
	/**A warning can be added to this object to inform the user a non-fatal error
	 * occurred.
	 */
	protected void addWarning(LocalizedString warning){
		warnings.add(warning);
	}
	protected void addWarnings(Collection<LocalizedString> newWarnings){
		warnings.addAll(newWarnings);
	}

	/**
	 * Entries whose content CRC matches previousFiles are not copied again. Each entry that was
	 * processed is moved from previousFiles to writtenFiles, so previousFiles is left holding only
	 * names that were not written this time.
	 */
	protected void flushResourcesToFiles(Hashtable resourceTable,TaskDescription taskDescription,FolderWriterDestination destination,Hashtable<String,Long> previousFiles,Hashtable<String,Long> writtenFiles){
		//write all the resources now, since we have the completed list
		int c=0;
		if(taskDescription!=null){
			taskDescription.setMaximum(resourceTable.size());
			taskDescription.setProgress(0);
			taskDescription.setIndeterminate(false);
			taskDescription.setNote(Strings.Get("HTMLWriter.Step2"));
		}
		for(Enumeration e=resourceTable.keys();e.hasMoreElements();){
			Object key=e.nextElement();
			Object value=resourceTable.get(key);
			if(value==placeHolder)continue;
			if(taskDescription!=null){
				// A finished task means the user cancelled, so the export stops with an exception
				// instead of recording a non-fatal error.
				if(taskDescription.isFinished())throw new UserCancelledException();
				taskDescription.setProgress(c++);
				taskDescription.setNote(Strings.Get("HTMLWriter.Step2a")+" "+key.toString());
			}
			File resourceFile=null;
			try{
				ResourceWriter writer=(ResourceWriter)value;
				String rname=key.toString();
				File cFile;
				if(writer instanceof FileResourceWriter){
					cFile=((FileResourceWriter)writer).getFile();
				}else{
					cFile=FileManager.createTempFile();
					cFile.createNewFile();
					FileOutputStream fout=new FileOutputStream(cFile);
					writer.outputResource(fout);
					fout.close();
				}
				//skip files whose CRC matches the previously written version
				long newCRC=MiscIO.getCRC(cFile);
				boolean needToWrite=true;
				// A CRC of zero or less, or no earlier entry, always causes a write.
				if(newCRC>0 && previousFiles.get(rname)!=null){
					long previousCRC=previousFiles.get(rname).longValue();
					needToWrite=previousCRC!=newCRC;
				}
				if(needToWrite){
					// Empty or missing files are never copied, but their CRC is still recorded
					// below.
					if(cFile.exists() && cFile.length()>0){
						if(taskDescription!=null){
							// Files over 200000 bytes switch the progress bar to indeterminate
							// while they are copied.
							if(cFile.length()>200000){
								taskDescription.setIndeterminate(true);
							}else{
								taskDescription.setIndeterminate(false);								
							}
						}
						OutputStream dest=destination.getOutputStream(key.toString());
						MiscIO.readInputStream(dest,new FileInputStream(cFile),null,cFile.length());
						dest.close();
					}
				}
				writtenFiles.put(rname,new Long(newCRC));
				if(previousFiles.containsKey(rname))previousFiles.remove(rname);
			}catch(Exception ex){
				// A failure for one resource is recorded and the loop goes on with the next.
				addNonFatalError(Strings.Get("HTMLWriter.MissingResourceMessage")+": "+ex.getMessage(),ex);
			}
			if(resourceFile!=null && resourceFile.length()==0)resourceFile.delete();
		}
	}
}
