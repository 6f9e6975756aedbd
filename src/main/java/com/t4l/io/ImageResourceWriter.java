/*
 * Renders an image to a temp file once, in the constructor, and copies that file's bytes to each
 * stream passed to outputResource, so the image can be written many times without encoding it
 * again. The one-argument constructor stores it through MiscAWT.cache, the other through
 * ImageUtilities.writeImage in the given format. The temp file is deleted when the object is
 * finalized. The comparable flag is only stored and returned.
 */
package com.t4l.io;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageResourceWriter implements ResourceWriter
{
	File	cacheFile;

	boolean	comparable	= false;

	public ImageResourceWriter(BufferedImage image) throws IOException
	{
		cacheFile = FileManager.createTempFile(-1, null, "imageWriter", "tmp", true);
		MiscAWT.cache(image, cacheFile);
	}

	public ImageResourceWriter(BufferedImage image, String suffix) throws IOException
	{
		cacheFile = FileManager.createTempFile(-1, null, "imageWriter", "tmp", true);
		ImageUtilities.writeImage(image, cacheFile, suffix, null);
	}

	protected void finalize()
	{
		cacheFile.delete();
	}

	public void outputResource(OutputStream out) throws IOException
	{
		MiscIO.writeFileToOutputStream(cacheFile, out);
	}

	public void setComparable(boolean comparable)
	{
		this.comparable = comparable;
	}

	public boolean isComparable()
	{
		return comparable;
	}
}
