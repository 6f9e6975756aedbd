/*
 * Writes the outer HTML document for one exported object: a doctype, a head carrying the title,
 * language, optional page-transition meta tag, canvas-group metadata, the scaling script and the
 * stylesheet, then the body markup already rendered into a string, and the closing tag. Subclasses
 * can replace the script and style managers through the two factory methods and add a line after
 * the doctype by overriding getSavedFromString. The resource manager it creates sorts exported
 * files into folders by suffix.
 */
package com.t4l.export.html;

import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.ResourceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractHTMLWriter extends 
		AbstractExportWriter
{
	/**
	 * Key of the localized warning added for every canvas page whose resolved transition has a
	 * positive duration.
	 */
	private static final String WARNING_PAGE_TRANSITIONS_IE_ONLY = "HTMLExport.Warning.PageTransitionsIEOnly";
	
	protected JavaScriptManager javaScript = getJavaScriptManager();
	protected StyleSheetManager style = getStyleSheetManager();
	protected VisualCanvasSlideShowSettings settings = null;
	

	public AbstractHTMLWriter(VisualCanvasSlideShowSettings settings)
	{
		this.settings = settings;
	}
	
	/**
	 * Called from a field initializer, which runs after the superclass constructor but before this
	 * class's constructor body, so an override sees settings still null.
	 */
	protected JavaScriptManager getJavaScriptManager()
	{
		return new JavaScriptManager(rm);
	}
	
	protected StyleSheetManager getStyleSheetManager()
	{
		return new StyleSheetManager();
	}
	
	@Override
	protected ResourceManager createResourceManager()
	{
		// Suffixes map to folder prefixes, with "*" catching the rest: "photo.png" becomes
		// "images/photo.png" and "clip.mp3" becomes "resources/clip.mp3". The empty prefix for
		// html matches every name, so html names are kept exactly as given.
		HTMLResourceManager resourceManager = new HTMLResourceManager();
		resourceManager.addTypeFilter("html", "");
		resourceManager.addTypeFilter("jpg", "images/");
		resourceManager.addTypeFilter("jpeg", "images/");
		resourceManager.addTypeFilter("gif", "images/");
		resourceManager.addTypeFilter("png", "images/");
		resourceManager.addTypeFilter("js", "scripts/");
		resourceManager.addTypeFilter("*", "resources/");
		return resourceManager;
	}

	/**
	 * Writes the head first and then copies htmlString, which must already hold the body markup,
	 * between the head and the closing html tag.
	 */
	public void writePage(BufferedWriter writer, Exportable object, HTMLExporter.HTMLExportContext context, StringWriter htmlString)
		throws Exception
	{
		// Falls back to a fixed title when the object has no name; the title is HTML-encoded
		// either way.
		String title = "Share Site";
		if (object.getName() != null)
			title = object.getName();
		title = HTMLUtils.encode(title);

		// Only a two-letter language code from the locale is used, so "fr" gives lang="fr" while
		// an empty or three-letter code keeps "en".
		String lang = "en";
		Locale l = Strings.GetLocale();
		String llang = l.getLanguage();
		if (llang != null && llang.length() == 2)
			lang = llang;

		writer.write("<!DOCTYPE HTML PUBLIC " +
					 "\"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf + "");
		if (getSavedFromString() != null)
			writer.write(getSavedFromString() + lf + "");
		writer.write("<html lang=\"" + lang + "\">" + lf + "");
		writer.write("<head>" + lf + "");
		writer.write("<title>" + title + "</title>" + lf + "");
		writer.write("<meta content=\"text/html; charset=iso-8859-1\" " +
					 "http-equiv=\"Content-Type\">" + lf + "");

		if (object instanceof VisualCanvas)
		{
			VisualCanvas vc = (VisualCanvas) object;
			if (vc != null)
			{
				PageTransitionObj pto = PageTransition.resolvePageTransition(vc, context.background, settings);
				// A zero or negative duration writes no transition tag and adds no warning.
				if (pto != null && pto.d > 0)
				{
					addWarning(new LocalizedString.Basic(WARNING_PAGE_TRANSITIONS_IE_ONLY));
					// 2 selects the Internet Explorer transition syntax
					Object ieCode = PageTransition.get(2, 
													   pto.t, 
													   pto.o, 
													   pto.d);
					// The warning has already been added by this point, even when no transition
					// code comes back and no tag is written.
					if (null != ieCode)
						writer.write("<meta http-equiv=\"Page-Enter\" content=\"" +
									 ieCode + "\">" + lf + "");
				}
				
				VisualCanvasGroup vcg = vc.getCanvasGroup();
				if (vcg != null)
				{
					if (vcg.getValue(HTMLUtils.METATAG_TITLE_KEY) != null)
						writer.write("<meta name=\"name\" content=\"" + 
									 HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_TITLE_KEY))) + "\">" + lf + "");
					if (vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY) != null)
						writer.write("<meta name=\"creator\" content=\"" + 
									 HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY))) + "\">" + lf + "");
					if (vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY) != null)
						writer.write("<meta name=\"description\" content=\"" + 
									 HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY))) + "\">" + lf + "");
					if (vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY) != null)
						writer.write("<meta name=\"keywords\" content=\"" + 
									 HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY))) + "\">" + lf + "");
					Map<String,Object> c = vcg.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
					if (c != null)
					{
						for (String key : c.keySet())
						{
							String value = (String) c.get(key);
							key = key.substring(HTMLUtils.METATAG_CUSTOM_KEY.length() + 1);
							writer.write("<meta name=\"" + HTMLUtils.encode(key) + "\" content=\"" + 
										 HTMLUtils.encode(String.valueOf(value)) + "\">" + lf + "");
						}
					}
				}
			}
		}
		
		
		writer.write(lf + "");

		// Objects that are not canvases keep 800 by 600 and scale mode 0.
		int w = 800;
		int h = 600;
		// scale mode: 0 = none, 1 = to width, 2 = to fit
		int t = 0;
		if (object instanceof VisualCanvas)
		{
			VisualCanvas vc = (VisualCanvas) object;
			VisualCanvasGroup vcg = vc.getCanvasGroup();

			w = vc.getWidth();
			h = vc.getHeight();
			// Any scale string other than the three recognized ones leaves the mode at 0.
			String scaleType = 
				vcg == null ? null : (String) vcg.getValue("html.canvas.scale");
			if (scaleType == null)
				t = 0;
			else if (scaleType.equals("scale.to.fit"))
				t = 2;
			else if (scaleType.equals("scale.to.width"))
				t = 1;
			else if (scaleType.equals("scale.none"))
				t = 0;
		}
		
		// The script path sits in the "scripts/" folder that the js filter assigns.
		writer.write("<script src=\"scripts/javascript.js\" language=\"JavaScript\" type=\"text/javascript\"></script>" + lf + "");
		javaScript.setScaling(w, h, t);
		writer.write(javaScript.toString());

		writer.write(style.toString() + lf + lf + "");
		writer.write(style.getRSSHeaderString());
		writer.write("</head>" + lf + "");
 
		// Flushes the context's writer so output still buffered in it is written out before
		// htmlString is copied.
		context.writer.flush();
		
		writer.write(htmlString.toString());
		
		writer.write("</html>" + lf + "");
	}

	/**
	 * A non-null result is written on its own line straight after the doctype; null writes
	 * nothing.
	 */
	protected String getSavedFromString()
	{
		return null;
	}
}
