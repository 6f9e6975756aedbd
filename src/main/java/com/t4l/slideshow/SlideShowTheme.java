/*
 * Loads a slideshow theme from a URL through ThemeReader and keeps two arrays of
 * SlideShowThemeView, landscape and portrait, indexed by page type (no buttons, normal, first,
 * last). Views are built from roaming preference sizes and initialized either at once or as
 * background jobs; a slot stays null until its view initializes without error. getThemedCanvases
 * and getTitleCanvas take page canvases from the reader. They strip link buttons according to page
 * type and put the given text into the first text box. main is a command-line tool that loads
 * theme files and, when the first argument is "convert", saves every view and rewrites each file
 * in place.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.html.Hyperlink;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class SlideShowTheme
{
	/**
	 * Page types double as indexes into landscapeViews and portraitViews, whose length is
	 * NUMBER_OF_PAGE_TYPES.
	 */
	public static final int	NO_BUTTONS			= 0;
	public static final int	NORMAL_PAGE_BUTTONS	= 1;
	public static final int	FIRST_PAGE_BUTTONS	= 2;
	public static final int	LAST_PAGE_BUTTONS	= 3;
	public static final int	NUMBER_OF_PAGE_TYPES = 4;

	/**
	 * Keys into the roaming preferences for view and themed-canvas sizes. Each falls back to the
	 * matching DEFAULT constant below.
	 */
	protected final String LANDSCAPE_WIDTH_KEY = "SlideShowTheme.LandscapeWidth";
	protected final String LANDSCAPE_HEIGHT_KEY = "SlideShowTheme.LandscapeHeight";
	protected final String PORTRAIT_WIDTH_KEY = "SlideShowTheme.PortraitWidth";
	protected final String PORTRAIT_HEIGHT_KEY = "SlideShowTheme.PortraitHeight";
	protected final String THEMED_CANVAS_WIDTH_KEY = "SlideShowTheme.ThemedCanvasWidth";
	protected final String THEMED_CANVAS_HEIGHT_KEY = "SlideShowTheme.ThemedCanvasHeight";

	protected final int DEFAULT_LANDSCAPE_WIDTH = 1024;
	protected final int DEFAULT_LANDSCAPE_HEIGHT = 768;
	protected final int DEFAULT_PORTRAIT_WIDTH = 768;
	protected final int DEFAULT_PORTRAIT_HEIGHT = 1024;
	protected final int DEFAULT_THEMED_CANVAS_WIDTH = 400;
	protected final int DEFAULT_THEMED_CANVAS_HEIGHT = 300;

	/**
	 * Disposes every view and empties its slot, so a later initializeThemeView call builds fresh
	 * views.
	 */
	public void dispose()
	{
		for (int i=0; i < NUMBER_OF_PAGE_TYPES; i++)
		{
			// A view whose initialization failed or is still pending in the background leaves a
			// null slot, which is skipped.
			if (landscapeViews[i] != null)
				landscapeViews[i].dispose();
			landscapeViews[i] = null;
			if (portraitViews[i] != null)
				portraitViews[i].dispose();
			portraitViews[i] = null;
		}
	}

	URL					  url;
	ThemeReader			  themeReader;
	/**
	 * Filled from themeReader on the first getWidth or getHeight call and reused afterwards.
	 */
	Dimension			  size;
	boolean				  viewsInitialized				= false;
	/**
	 * A slot holds a view only after its initializeView call has returned.
	 */
	SlideShowThemeView[]	landscapeViews	= new SlideShowThemeView[NUMBER_OF_PAGE_TYPES];
	SlideShowThemeView[]	portraitViews = new SlideShowThemeView[NUMBER_OF_PAGE_TYPES];

	/**
	 * Accepts a File, turned into a file URL, or an ExtendedURL. Any other argument, or any
	 * exception from init, is logged and reported as an UnsupportedFileException naming the
	 * source; a String path, for example, ends up there.
	 */
	public SlideShowTheme(Object source, boolean lazyInitialization)
	{
		boolean successful = true;
		try
		{
			if (source instanceof File)
				init(((File)source).toURI().toURL(),lazyInitialization);
			else if (source instanceof ExtendedURL)
				init(((ExtendedURL)source).getURL(),lazyInitialization);
			else
				successful = false;
		}
		catch(Exception e)
		{
			com.t4l.error.ErrorManager.println(e);
			successful = false;
		}
		if (!successful)
			throw new UnsupportedFileException("Invalid argument to SlideShowTheme.constructor: "+source);
	}


	public SlideShowTheme(URL url, boolean printable, boolean lazyInitialization) throws Exception
	{
		// Printability is set after init, so it overrides the false that init gives the two
		// built-in themes.
		this(url,lazyInitialization);
		setPrintable(printable);
	}


	public SlideShowTheme(URL url, boolean lazyInitialization) throws Exception
	{
		init(url,lazyInitialization);
	}

	/**
	 * @return the name of the theme
	 */
	public String getName()
	{
		return url.toString();
	}

	public int getWidth()
	{
		if (size==null)
			size = themeReader.getSize();
		return size.width;
	}

	public int getHeight()
	{
		if (size==null)
			size = themeReader.getSize();
		return size.height;
	}

	public void init(URL themeURL, boolean lazyInitialization) throws Exception
	{
		url	= themeURL;
		themeReader = new ThemeReader(url,(File[])null);
		// The returned group is discarded. Any exception thrown while reading it leaves init, and
		// so the constructors, before any view is built.
		themeReader.getMasterGroup();

		// The two built-in themes are made non-printable and given a fixed background, white for
		// the default and black for the black default.
		if (url.equals(SlideSorter.defaultThemeURL))
		{
			setPrintable(false);
			setBackgroundColor(java.awt.Color.white);
		}
		if (url.equals(SlideSorter.defaultBlackThemeURL))
		{
			setPrintable(false);
			setBackgroundColor(java.awt.Color.black);
		}

		initializeThemeViews(lazyInitialization);
	}

	/**
	 * Views are constructed on the calling thread only for empty slots. With no saved preferences,
	 * landscape is 1024x768, portrait 768x1024, and the themed canvas 400x300 for both. Slots are
	 * assigned only after initializeView succeeds. Landscape and portrait share one try block, so
	 * a landscape failure also leaves the portrait slot empty.
	 */
	protected void initializeThemeView(final int pageType, boolean lazyInitialization)
	{
		final SlideShowThemeView landscapeView;
		if (landscapeViews[pageType]==null)
			landscapeView = new SlideShowThemeView(this,
					ThemeReader.LANDSCAPE_KEY,
					PreferenceManager.roaming.getInt(LANDSCAPE_WIDTH_KEY, DEFAULT_LANDSCAPE_WIDTH),
					PreferenceManager.roaming.getInt(LANDSCAPE_HEIGHT_KEY, DEFAULT_LANDSCAPE_HEIGHT),
					PreferenceManager.roaming.getInt(THEMED_CANVAS_WIDTH_KEY, DEFAULT_THEMED_CANVAS_WIDTH),
					PreferenceManager.roaming.getInt(THEMED_CANVAS_HEIGHT_KEY, DEFAULT_THEMED_CANVAS_HEIGHT),
					pageType);
		else
			landscapeView = null;
		final SlideShowThemeView portraitView;
		if (portraitViews[pageType]==null)
			portraitView = new SlideShowThemeView(this,
					ThemeReader.PORTRAIT_KEY,
					PreferenceManager.roaming.getInt(PORTRAIT_WIDTH_KEY, DEFAULT_PORTRAIT_WIDTH),
					PreferenceManager.roaming.getInt(PORTRAIT_HEIGHT_KEY, DEFAULT_PORTRAIT_HEIGHT),
					PreferenceManager.roaming.getInt(THEMED_CANVAS_WIDTH_KEY, DEFAULT_THEMED_CANVAS_WIDTH),
					PreferenceManager.roaming.getInt(THEMED_CANVAS_HEIGHT_KEY, DEFAULT_THEMED_CANVAS_HEIGHT),
					pageType);
		else
			portraitView = null;
		
		Runnable viewInitializer = new Runnable()
		{
			public void run()
			{
		        try
			    { 
		        	if (landscapeView != null)
		        	{
			        	landscapeView.initializeView();
						landscapeViews[pageType] = landscapeView;
		        	}
		        	if (portraitView != null)
		        	{
			        	portraitView.initializeView();
						portraitViews[pageType] = portraitView;
		        	}
				} 
		        catch (Exception e) 
		        {
			        com.t4l.error.ErrorManager.println(e);
				}
			}
		};
		// Lazy initialization queues the work on the background job manager; otherwise it runs
		// before this method returns.
		if (lazyInitialization)
			JobManager.background.addJob(viewInitializer);
		else
			viewInitializer.run();
	}

	protected void initializeThemeViews(boolean lazyInitialization)
	{
		for (int pageType=0; pageType < NUMBER_OF_PAGE_TYPES; pageType++)
			initializeThemeView(pageType,lazyInitialization);
	}


	/**
	 * @return the URL of the theme
	 */
	public URL getURL()
	{
		return url;
	}
 
	public BufferedImage getImageWithTheme(VisualCanvas input, int pageType) throws Exception
	{
		// Forces synchronous initialization of this page type, so a job still pending in the
		// background does not decide the result. Slots that are already filled are left alone.
		initializeThemeView(pageType,false);
		// Height no greater than width selects landscape, so a square 500x500 canvas uses the
		// landscape view.
		boolean useLandscape = input.getHeight()<=input.getWidth();
		return ((useLandscape)?landscapeViews[pageType]:portraitViews[pageType]).getImageWithTheme(input);
	}

	/**
	 * Return themed versions of the canvases, preceded by a title page if titleText is not null.
	 * @param canvases the canvases to theme
	 * @param includeButtons whether navigation buttons are kept
	 * @param titleText the title page text, or null for no title page
	 * @param text the text to put into the themed pages
	 * @return the themed canvases
	 * @throws Exception
	 */
	public VisualCanvas[] getThemedCanvases(VisualCanvas[] canvases, boolean includeButtons, String titleText, String text) throws Exception
	{
		ArrayList themedCanvases = new ArrayList();
		if (titleText!=null)
    	{
			// The title page keeps all buttons when buttons are wanted, and none otherwise.
			VisualCanvas titleCanvas = getTitleCanvas((includeButtons)?NORMAL_PAGE_BUTTONS:NO_BUTTONS,titleText);
   			themedCanvases.add(titleCanvas);
		}					
		for (int i=0; i<canvases.length; i++)
		{
			int pageType = (includeButtons)?NORMAL_PAGE_BUTTONS:NO_BUTTONS;
			// The first themed page gets first-page buttons, and the last canvas gets last-page
			// buttons unless it is also the first page. With a title page and three canvases the
			// types run normal, normal, normal, last; without a title they run first, normal,
			// last. A single canvas with no title page gets first.
			if (pageType==NORMAL_PAGE_BUTTONS)
			{	if (themedCanvases.isEmpty())
					pageType = FIRST_PAGE_BUTTONS;
				else if (i+1 == canvases.length)
					pageType = LAST_PAGE_BUTTONS;
			}
		    VisualCanvas themedCanvas = getThemedCanvas(canvases[i],pageType,text);
   			themedCanvases.add(themedCanvas);
		}
		return (VisualCanvas[])themedCanvases.toArray(new VisualCanvas[themedCanvases.size()]);
	}


	/**
	 * Return a themed title canvas
	 * @param pageType page type for buttons
	 * @param text the title text
	 * @return a themed title canvas
	 */
	public VisualCanvas getTitleCanvas(int pageType, String text)
	{
		// The title page comes from the theme's title layout with no members of its own.
		VisualCanvas titleCanvas = themeReader.getPageCanvas(new VisualMember[0],ThemeReader.TITLE_KEY,null);
		removeButtons(titleCanvas,pageType);
 		replaceText(titleCanvas,text);
		return titleCanvas;
	}


	/**
	 * Return a themed version of the slide specified
	 * @param slide the slide to theme
	 * @param pageType page type for buttons
	 * @param text the text to put into the page
	 * @return a themed version of the slide specified
	 */
	public VisualCanvas getThemedCanvas(Slide slide, int pageType, String text)
	{
		// The slide is painted into a checked-out image of its own size. That image becomes the
		// content of a themed page named after the slide.
		BufferedImage image = com.t4l.image.ImageUtilities.checkoutImage(slide.getWidth(),slide.getHeight());
		Graphics2D g = image.createGraphics();
		slide.paint(g,true);
		g.dispose();
		VisualImage vi = new VisualImage(image);
		VisualCanvas themedCanvas = themeReader.getPageCanvas(vi,null,slide.getName());
		removeButtons(themedCanvas,pageType);
		replaceText(themedCanvas,text);
			
		// The slide's audio entry is stored on the themed canvas, so sound stays with the page
		// after theming.
		themedCanvas.setValue(AudioUtilities.KEY_AUDIO,slide.getAudioEntry());
		
		return themedCanvas;
	}

	/**
 	 * Put the text into the first text box of the canvas and clear the others.
 	 * @param canvas
 	 * @param text
 	 */
 	protected static void replaceText(VisualCanvas canvas, String text)
 	{
 		// Null text is treated as empty, so every text box is still overwritten.
 		final String textToUse = (text==null)?"":text;
 		canvas.accept(new DocumentNodeInterface.Visitor()
 		{
 			String replacementText = textToUse;
 			public boolean visit(DocumentNode node)
 			{
 				// Text boxes are filled in visit order: the first one receives the text and every
 				// later one is set to "". Turning off delete-on-edit keeps the placed text when
 				// editing begins.
 				if (node instanceof VisualTextBox)
 				{
					((VisualTextBox)node).setDeleteTextWhenEditingBegins(false);
					((VisualTextBox)node).setText(replacementText);
					replacementText = "";
 				}
 				return true;
 			}
 		});
 	}

 	/**
	 * Remove any buttons that should be removed, depending on the page type.
	 * @param canvas the canvas to analyze
	 * @param pageType the pageType to use to remove the buttons
	 */
	static void removeButtons(VisualCanvas canvas, final int pageType)
	{
		// Normal pages keep every button.
		if (pageType==NORMAL_PAGE_BUTTONS)
			return;
		// Matching members are only collected during the visit and are removed after it, so the
		// tree is not changed while accept walks it.
		final ArrayList buttons = new ArrayList();
		canvas.accept(new DocumentNodeInterface.Visitor()
		{
			public boolean visit(DocumentNode node)
			{
			    if (node instanceof VisualMember)
			     	if  (((VisualMember)node).getLink()!=null)
			     	{
			     		Hyperlink link = ((VisualMember)node).getLink();
			     		int type = link.getType();
			     		boolean removeThisMember = false;
			     		// Only members with a link are candidates. NO_BUTTONS removes them all,
			     		// FIRST_PAGE_BUTTONS removes link types 3 and 4, and LAST_PAGE_BUTTONS
			     		// removes type 1.
			     		if (pageType==NO_BUTTONS)
			     			removeThisMember = true;
			     		else if (pageType==FIRST_PAGE_BUTTONS)
			     			removeThisMember = ((type==3) || (type==4));
				     	else if (pageType==LAST_PAGE_BUTTONS)
						{
			     			removeThisMember = type==1;
				     	}
			     		if (removeThisMember)
			     			buttons.add(node);
			     	}
			     return true;
			}
		});
		// The collected nodes pass through filterRootObjects, and each remaining node is detached
		// from its parent.
		DocumentNode[] toRemove = DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.toDocumentNodeArray(buttons));
		for (int i=0; i<toRemove.length; i++)
			toRemove[i].removeFromParent();
	}

	/**
	 * Themes are printable unless setPrintable or init for a built-in theme says otherwise.
	 */
	boolean isPrintable = true;
	public boolean isPrintable()
	{
		return isPrintable;
	}

	public void setPrintable(boolean isPrintable)
	{
		this.isPrintable = isPrintable;
	}

	/**
	 * Stays null unless set; init sets it only for the two built-in themes.
	 */
	Color backgroundColor = null;
	public Color getBackgroundColor()
	{
		return backgroundColor;
	}
	
	public void setBackgroundColor(Color color)
	{
	    backgroundColor=color;
	}

    public static void main(String[] args)
	{
        com.t4l.image.ImageUtilities.initialize(false);
		boolean convert = false;
		// A leading "convert" argument is stripped; every remaining argument is a theme file path.
		if (args.length > 0 && "convert".equals(args[0]))
		{	
			convert = true;
			args = (String[])org.apache.commons.lang.ArrayUtils.remove(args,0); //remove leading 'convert' argument
		}
        com.t4l.prefs.PreferenceManager.initialize("SlideShowThemeConverter.prefs",null);
        for (int i=0; i<args.length; i++)
		{         
			try
			{
				System.out.println("processing "+args[i]);
		        long startTime = System.currentTimeMillis();

				File themeFile = new File(args[i]);
				// Loading without lazy initialization builds every view before the conversion
				// below runs.
				SlideShowTheme theme = new SlideShowTheme(themeFile,false);
				VisualCanvasGroup g = theme.themeReader.getMasterGroup();
                if (convert)
				{
					// Each view writes its state into the theme document before the master group
					// is saved.
					for (int j=0; j<theme.landscapeViews.length; j++)
					{
						SlideShowThemeView v = theme.landscapeViews[j];
						v.saveToDocument();
					}
					for (int j=0; j<theme.portraitViews.length; j++)
					{
						SlideShowThemeView v = theme.portraitViews[j];
						v.saveToDocument();
					}
					// The output overwrites the input theme file.
					File destination = themeFile;
					XMLZipWriter writer = new XMLZipWriter(destination,new XMLDocumentWrapper(g,themeFile.getName(),themeFile.getPath()));
		        	writer.run();
				
				}
		        long endTime = System.currentTimeMillis();
				System.out.println("processing time: "+(endTime-startTime));
			}
			catch(Exception e)
			{
				System.out.println("Unable to modify "+args[i]);
				e.printStackTrace();
			}
		}
		// The process exits with status 0 whether or not any file failed.
		System.exit(0);
	}


}
