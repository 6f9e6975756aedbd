/*
 * Exports one slideshow canvas. The background and main images are drawn onto a white-filled copy
 * of the main image, which is added briefly so it is exported, then removed; every other child is
 * exported with deeper indentation. If the canvas has file-based audio, that file is registered as
 * a resource and its name and duration are kept in pageSound and soundDuration. The context's
 * indentation and the canvas's cached state are restored afterwards.
 */
package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.export.AbstractExporter;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class HTMLSlideshowExporter extends HTMLExporter {
	/**
	 * Set only for canvases with non-speech audio and never cleared here, so a canvas without
	 * audio leaves the previous canvas's values in place.
	 */
	String pageSound = null;
	double soundDuration = -1;
	
	@Override
	protected void exportCanvas(VisualCanvas c, AbstractExporter.ExportContext context)
			throws Exception
	{
		String src = null;
		String sound = null;
		String duration = null;

		HTMLExportContext htmlContext = (HTMLExportContext) context;
		
		// If the canvas was cached on entry, it is cached again at the end.
		boolean wasCached = c.isCached();
		Paint pageFill = c.getFill();
		htmlContext.style.setBackground(pageFill, null, c.getBounds());
		AudioEntry audio =
			(AudioEntry) c.getValue(AudioUtilities.KEY_AUDIO);
		String oldOffset = htmlContext.offset;
		// Children's markup is indented two extra tabs; the old offset is restored after they are
		// exported.
		htmlContext.offset = oldOffset + "\t\t";
		

		// overlay the background and main images
		VisualMember bg = Pixie.getBackgroundImage(c);
		VisualMember mi = Pixie.getMainImage(c);
		// The composite has the main image's size, so background content outside those bounds is
		// cut off; the white fill shows through any transparent areas.
		VisualImage tempImage = Pixie.getMainImage(c).clone(false);
		BufferedImage bi = tempImage.getBufferedImage();
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHints(ImageUtilities.qualityHints);
		g2.setRenderingHint(VisualImage.KEY_RESOLUTION, VisualImage.VALUE_RESOLUTION_QUALITY);
		g2.setColor(Color.white);
		g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		if (bg != null)
			bg.paintMember(g2);
		mi.paintMember(g2);
		g2.dispose();
		// add the composite image temporarily so it gets exported
		c.add(tempImage);
		export(tempImage, htmlContext);
		c.remove(tempImage);
		
		// The originals are skipped because the composite already shows them.
		for (int i=0; i < c.getChildCount(); i++)
		{
			VisualMember m = (VisualMember) c.getChildAt(i);
			if (!Pixie.isBackgroundImage(m) && !Pixie.isMainImage(m))
				export(m, htmlContext);
		}
		htmlContext.offset = oldOffset;
		htmlContext.writer.write("\t</div>\r\n");


		if (audio != null)
		{
			// Speech entries register no audio file and leave pageSound and soundDuration
			// unchanged.
			if (!(audio instanceof TTSEntry))
			{
				final File audioFile = audio.getFile();
				ResourceWriter resourceWriter =
					new ResourceWriter()
				{
					@Override
					public void outputResource(OutputStream out)
							throws IOException
					{
						MiscIO.writeFileToOutputStream(audioFile, out);
					}

					@Override
					public boolean isComparable()
					{
						return true;
					}
				};
				String fname = audioFile.getName();
				// Names longer than 12 characters keep the first 7 characters of the base name
				// plus the suffix, so "background-music.mp3" becomes "backgro.mp3".
				if (fname.length() > 12)
				{
					String trim = MiscIO.getFileNameWithoutSuffix(fname);
					trim = trim.substring(0, 7);
					String ext = MiscIO.getSuffix(fname);
					fname = trim + "." + ext;
				}
				String sourceName =
					htmlContext.rm.addUniqueResource(fname, resourceWriter);
				pageSound = sourceName;
				soundDuration = audio.getDuration();
			}
		}
		if (wasCached)
			c.cache();
	}

}
