package com.t4l.io.remote;

import com.t4l.io.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;

import javax.swing.JFrame;

/** just a remote file output stream */
public abstract class RemoteOutputStream extends FileOutputStream
{
	/**
	 * Stays null if creating the temp file fails, and then the super constructor fails for every
	 * instance.
	 */
	static File initfile; // temp file only used to construct the superclass stream
	static {
		try{initfile = FileManager.createTempFile();}
		catch(Exception ign){}
	}

	Remote remote;
	RemoteFile dir;
	RemoteFile currentFile;
	File outfile;
	FileOutputStream output;

	public abstract Remote getNewRemote(JFrame parent);

	public RemoteOutputStream(Remote remote) throws Exception
	{
		// FileOutputStream needs a real file to construct; closing it right away means all writes
		// go to output instead.
		super(initfile);
		super.close(); // release lock on initfile

		if (remote == null)
			this.remote = getNewRemote(null);
		else
			this.remote = remote;

		outfile = FileManager.createTempFile();
		output = new FileOutputStream(outfile);
	}
	
	public void setFilename(String filename) {
		throw new RuntimeException("RemoteOutputStream.setFilename unsupported.");
	}
	
	public void setFile(RemoteFile file) {
		currentFile = file;
	}

	public void chdir(RemoteFile dir)
	{
		this.dir = dir;
	}

	public boolean equals(Object obj) 
	{
		return output.equals(obj);
	}

	public void flush() throws IOException
	{
		output.flush();
	}

	public FileChannel getChannel() 
	{
		return output.getChannel();
	}

	public int hashCode() 
	{
		return output.hashCode();
	}

	public String toString() 
	{
		return output.toString();
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		output.write(b,off,len);
	}

	public void write(byte[] b) throws IOException
	{
		output.write(b);
	}

	public void write(int b) throws IOException
	{
		output.write(b);
	}

	public void close() throws IOException
	{
		try
		{
			// Any failure, including the upload, is rethrown as RemoteException holding only the
			// message.
			_close();
		}
		catch(Exception e){throw new RemoteException(e.getMessage());}
	}

	private void _close() throws Exception
	{
		output.close(); // close output data
		System.currentTimeMillis();
		// The upload happens only when connected; otherwise the written data is kept and an error
		// is raised.
		if (remote.isConnected())
		{
			remote.chdir(dir);
			remote.put(outfile.getAbsolutePath(), currentFile, true);
		}
		else
		{
			output = new FileOutputStream(outfile, true); // keep written data for a later close
			throw new IOException("Remote is not connected; data was not uploaded.");
		}
		
		// Resets the temp file so the stream can be written and closed again, each close uploading
		// only what was written since the last close.
		outfile.delete(); // delete previous output file
		outfile.createNewFile(); // create new file
		output = new FileOutputStream(outfile); // start anew
	}

	public void addRemoteListener(RemoteListener rl)
	{
		remote.addRemoteListener(rl);
	}

	public void removeRemoteListener(RemoteListener rl)
	{
		remote.removeRemoteListener(rl);
	}
}
