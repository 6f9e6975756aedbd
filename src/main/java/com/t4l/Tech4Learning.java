package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SuffixFileFilter;
import com.t4l.swf.SWFUtilities;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the file suffixes used by Tech4Learning formats and builds file filters from them. Each
 * filter is created on its first request and cached, so later calls return that same instance.
 */
public class Tech4Learning
{
	/*-[ Class Public Fields ]-------------------------------------------------------------------------------------*/

	public static String SHARE_3_FILE					= "s3s";
	public static String SHARE_3_TEMPLATE				= "s3t";

	public static String WEBBLENDER_FILE				= "wbs";
	public static String WEBBLENDER_TEMPLATE			= "wbx";
	public static String WEBBLENDERSHARE_FILE			= "wbl";
		
	public static String TXT_FILE						= "txt";
	public static String RTF_FILE						= "rtf";
	
	public static String BUTTON_FILE					= "button";
	
	public static String TWIST_FILE						= "twi";
	public static String TWIST_TEMPLATE					= "twx"; 
	
	public static String IMAGEBLENDER_FILE				= "ibf";
	public static String IMAGEBLENDER_TEMPLATE			= "ibx";
	
	public static String PIXIE_2_FILE					= "pxi";
	public static String PIXIE_2_TEMPLATE				= "pxt";
	
	public static String PIXIE_3_FILE					= "p3i";
	public static String PIXIE_3_TEMPLATE				= "p3t";
	
	public static String FR_FILE						= "frv";
	public static String FRA_FILE						= "fra";
	
	public static String VBD_FILE						= "vbd";

									
	/*-[ Class Private Fields    ]-------------------------------------------------------------------------------------*/

	private static SuffixFileFilter T4L_FILEFILTER						= null;
	private static SuffixFileFilter T4L_TEMPLATE_FILEFILTER				= null;
	
	private static SuffixFileFilter TWIST_FILEFILTER					= null;
	private static SuffixFileFilter IB_FILEFILTER						= null;
	private static SuffixFileFilter PIXIE_2_FILEFILTER					= null;
	private static SuffixFileFilter PIXIE_3_FILEFILTER					= null;
	
	private static SuffixFileFilter WB_FILEFILTER						= null;
	private static SuffixFileFilter WB_TEMPLATE_FILEFILTER				= null;

	private static SuffixFileFilter FR_VBD_FILEFILTER					= null;
	private static SuffixFileFilter WBSHARE_FILEFILTER					= null;

	private static SuffixFileFilter BUTTON_FILEFILTER					= null;
	private static SuffixFileFilter SNIPPET_FILEFILTER					= null;
	private static SuffixFileFilter GRAPHIC_FILEFILTER					= null, GRAPHIC_AND_IMAGE_FILEFILTER = null,
									GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = null,
									GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER = null;
	private static SuffixFileFilter TEXT_FILEFILTER						= null;
	
	/*-[ Accessors ]-----------------------------------------------------------------------------------------------*/

	/**
	 * Accessor for the Twist file filter.
	 * @return The Twist file filter for opening Twists.
	 */
	public static SuffixFileFilter getTwistFileFilter()
	{
		// Accepts both saved Twists and Twist templates.
		if (TWIST_FILEFILTER == null) 
			TWIST_FILEFILTER = new SuffixFileFilter( new String[] { TWIST_FILE, TWIST_TEMPLATE } );
		return TWIST_FILEFILTER;
	}

	/**
	 * Accessor for the ImageBlender file filter.
	 * @return The IB file filter for opening IBs.
	 */
	public static SuffixFileFilter getIBFileFilter()
	{
		if (IB_FILEFILTER == null) 
			IB_FILEFILTER = new SuffixFileFilter( new String[] { IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE } );
		return IB_FILEFILTER;
	}

	/**
	 * Accessor for the Button file filter.
	 * @return The Button file filter for opening Buttons.
	 */
	public static SuffixFileFilter getButtonFileFilter()
	{
		if (BUTTON_FILEFILTER == null) 
			BUTTON_FILEFILTER = new SuffixFileFilter( new String[] { BUTTON_FILE } );
		return BUTTON_FILEFILTER;
	}

	/**
	 * Accessor for the Pixie 2 file filter.
	 * @return The Pixie 2 file filter for opening Pixies.
	 */
	public static SuffixFileFilter getPixie2FileFilter()
	{
		if (PIXIE_2_FILEFILTER == null) 
			PIXIE_2_FILEFILTER = new SuffixFileFilter( new String[] { PIXIE_2_FILE, PIXIE_2_TEMPLATE } );
		return PIXIE_2_FILEFILTER;
	}

	/**
	 * Accessor for the Pixie 3 file filter.
	 * @return The Pixie 3 file filter for opening Pixies.
	 */
	public static SuffixFileFilter getPixie3FileFilter()
	{
		if (PIXIE_3_FILEFILTER == null) 
			PIXIE_3_FILEFILTER = new SuffixFileFilter( new String[] { PIXIE_3_FILE, PIXIE_3_TEMPLATE } );
		return PIXIE_3_FILEFILTER;
	}

	/**
	 * Accessor for the Webblender file filter.
	 * @return The Webblender file filter for opening Webblender projects.
	 */
	public static SuffixFileFilter getWBFileFilter()
	{
		// Combines the Share 3 and Webblender suffixes, including WebblenderShare files, into one
		// filter.
		if (WB_FILEFILTER == null) 
			WB_FILEFILTER = new SuffixFileFilter( new String[] { SHARE_3_FILE, SHARE_3_TEMPLATE, 
			WEBBLENDER_FILE, WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });
		return WB_FILEFILTER;
	}

	/**
	 * Accessor for the Webblender template file filter.
	 * @return The Webblender template file filter for opening Webblender templates.
	 */
	public static SuffixFileFilter getWBTemplateFileFilter()
	{
		// Accepts templates only; WebblenderShare files are left out.
		if (WB_TEMPLATE_FILEFILTER == null) 
			WB_TEMPLATE_FILEFILTER = new SuffixFileFilter( new String[] { SHARE_3_TEMPLATE, WEBBLENDER_TEMPLATE } );
		return WB_TEMPLATE_FILEFILTER;
	}

	/**
	 * Accessor for the FR, FRA and VBD file filter.
	 * @return The file filter for opening FR, FRA and VBD files.
	 */
	public static SuffixFileFilter getFRVBDFileFilter()
	{
		if (FR_VBD_FILEFILTER == null) 
			FR_VBD_FILEFILTER = new SuffixFileFilter( new String[] { FR_FILE, FRA_FILE, VBD_FILE } );
		return FR_VBD_FILEFILTER;
	}

	/**
	 * Accessor for the WBShare file filter.
	 * @return The WBShare file filter for opening WBShared projects.
	 */
	public static SuffixFileFilter getWBShareFileFilter()
	{
		// Pairs the Webblender template suffix with the WebblenderShare file suffix.
		if (WBSHARE_FILEFILTER == null) 
			WBSHARE_FILEFILTER = new SuffixFileFilter( new String[] { WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE } );
		return WBSHARE_FILEFILTER;
	}

	/**
	 * Returns a suffix file filter with the suffixes for a Snippet. This includes blender projects,
	 * snippet projects, snippets and buttons.
	 * @return The suffix file filter for snippets.
	 */
	public static SuffixFileFilter getSnippetFileFilter()
	{
		if (SNIPPET_FILEFILTER == null) 
		{
			// These suffixes are literals, not the public fields, so changing BUTTON_FILE does not
			// affect this filter.
			SNIPPET_FILEFILTER = 
			new SuffixFileFilter( new String[] { "button", 
											"snippet",
											"snippets",
											"blender" } );
		}
		return SNIPPET_FILEFILTER;
	}

	/**
	 * Built once at class initialization from the suffix fields declared above, which are already
	 * set by then. Reassigning a public suffix field later does not change this array.
	 */
	public static final String[] GRAPHIC_SUFFIXES =
	{ 
		TWIST_FILE,
		TWIST_TEMPLATE,
		IMAGEBLENDER_FILE,
		IMAGEBLENDER_TEMPLATE,
		PIXIE_2_FILE,
		PIXIE_2_TEMPLATE,
		"snippet",
		"snippets",
		"button",
	};

	/**
	 * Accessor for the graphic file filter.
	 */
	public static SuffixFileFilter getGraphicFileFilter()
	{
		if (GRAPHIC_FILEFILTER == null) 
		{
			// Built by merging the cached product filters. The description is set after the merge
			// so this filter gets its own label.
			GRAPHIC_FILEFILTER = getTwistFileFilter().merge(getSnippetFileFilter()).merge(getPixie2FileFilter()).merge(getIBFileFilter());
			GRAPHIC_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedImages"));
		}
		return GRAPHIC_FILEFILTER;
	}

	/**
	 * Accessor for a file filter with all supported Tech4Learning types.
	 */
	public static SuffixFileFilter getTech4LearningFileFilter()
	{
		if (T4L_FILEFILTER == null) 
		{
			// Adds the Pixie 3, Webblender and FR/FRA/VBD filters to the graphic set. It reuses
			// the "SupportedImages" label even though it covers more than images.
			T4L_FILEFILTER = 
				getTwistFileFilter().merge(getSnippetFileFilter()).merge(getPixie2FileFilter())
				.merge(getPixie3FileFilter()).merge(getIBFileFilter()).merge(getWBFileFilter()).merge(getFRVBDFileFilter());
			T4L_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedImages"));
		}
		return T4L_FILEFILTER;
	}

	/**
	 * Accessor for a file filter that will allow only template files of supported Tech4Learning products.
	 */
	public static SuffixFileFilter getTech4LearningTemplateFileFilter()
	{
		if (T4L_TEMPLATE_FILEFILTER == null) 
		{
			// Lists only template suffixes; saved project files are not accepted.
			T4L_TEMPLATE_FILEFILTER = 
				new SuffixFileFilter(new String[] 
				{ SHARE_3_TEMPLATE, WEBBLENDER_TEMPLATE,
					IMAGEBLENDER_TEMPLATE, PIXIE_2_TEMPLATE, 
					PIXIE_3_TEMPLATE, TWIST_TEMPLATE });
		}
		return T4L_TEMPLATE_FILEFILTER;
	}

	/**
	 * Accessor for the graphic and image file filter.
	 */
	public static SuffixFileFilter getGraphicImageFileFilter()
	{
		if (GRAPHIC_AND_IMAGE_FILEFILTER == null) 
		{
			// Each wider filter is built from the previous one, so requesting it also creates and
			// caches every narrower filter first.
			GRAPHIC_AND_IMAGE_FILEFILTER = getGraphicFileFilter().merge(ImageUtilities.getFilenameFilter());
			GRAPHIC_AND_IMAGE_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedFiles"));
		}
		return GRAPHIC_AND_IMAGE_FILEFILTER;
	}

	/**
	 * Accessor for the supported files text.
	 */
	public static String getSupportedFilesText()
	{
		return Strings.Get("Tech4Learning.SupportedFiles");
	}

	/**
	 * Accessor for the graphic, image, and movie file filter.
	 */
	public static SuffixFileFilter getGraphicImageMovieFileFilter()
	{
		if (GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null) 
		{
			GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = getGraphicImageFileFilter().merge(MovieUtilities.getFilenameFilter());
			GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedFiles"));
		}
		return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
	}

	/**
	 * Accessor for the graphic, image, movie, and SWF file filter.
	 */
	public static SuffixFileFilter getGraphicImageMovieSWFFileFilter()
	{
		if (GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER == null) 
		{
			GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER = getGraphicImageMovieFileFilter().merge(SWFUtilities.getFilenameFilter());
			GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedFiles"));
		}
		return GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER;
	}

	/**
	 * Accessor for the Text file filter.
	 * @return The Text file filter for opening text files.
	 */
	public static SuffixFileFilter getTextFileFilter()
	{
		if (TEXT_FILEFILTER == null) 
			TEXT_FILEFILTER = new SuffixFileFilter( new String[] { TXT_FILE, RTF_FILE } );
		return TEXT_FILEFILTER;
	}
    
    private static SuffixFileFilter SUPPORTED_PODCAST_FILES = null;
    
    public static SuffixFileFilter getPodcastFileFilter()
    {
        if (SUPPORTED_PODCAST_FILES == null)
        {
            // The description is passed to the constructor here rather than set afterwards.
            SUPPORTED_PODCAST_FILES = new SuffixFileFilter(new String[]
            { "m4a", "mp3", "mov", "mp4", "m4v", "pdf" }, Strings.Get("netcastChannelEditorSupportedFiles"));
        }
        return SUPPORTED_PODCAST_FILES;
    }

	/*-[ Miscellaneous ]-------------------------------------------------------------------------------------------*/

	public static Image frameIconImage = null;

	/**
	 * Mask for enabling debugging of code.
	 */
	private static boolean debugging = false;

	/**
	 * Accessor for the Debugging mask.
	 */
	public static boolean isDebugging()
	{
		return debugging;
	}

	/**
	 * Mask for enabling debugging of code.
	 */
	public static void setDebugging( boolean value )
	{
		debugging = value;
	}

	/**
	 * Keeps the debugging flag in step with the Debugger's DEBUG mask. The flag stays false until
	 * the Debugger reports its first change, and any setDebugging call is overwritten by the next
	 * change event.
	 */
	static
	{
		Debugger.addStaticChangeListener( new ChangeListener()
		{
			public void stateChanged( ChangeEvent evt )
			{
				setDebugging( Debugger.getMask( Debugger.Mask.DEBUG ) );
			}
		} );
	}

	/**
	 * The getImage( ) method retrieves the image from the class resources
	 * for internal use.  If the path is null or does not exist, a
	 * NullPointerException is thrown.
	 */
	public static BufferedImage getImage( String path )
	{
		// A null path fails here with a localized message instead of failing inside
		// Class.getResource.
		if ( path == null )
		{
			throw new NullPointerException( Strings.Get( "Tech4Learning.MissingResourceError" ) );
		}
		
		// Class.getResource resolves a path without a leading "/" relative to the com/t4l package,
		// and one with a leading "/" from the classpath root.
		URL resource = Tech4Learning.class.getResource( path );

		// Missing resources throw rather than return null; the message includes the path.
		if ( resource == null )
		{
			throw new NullPointerException( Strings.Get( "Tech4Learning.MissingResourceError" ) + ": \"" + path + "\"" );
		}
		
		return ImageUtilities.createBufferedImage( resource );
	}

	/**
	 * Creates and returns a cursor from an image stored as a resource in the Tech4Learning object.
	 * Returns null in a headless environment.
	 * @param filename
	 * @param hotSpot
	 * @param name
	 */
	public static Cursor createCursor( String filename, Point hotSpot, String name )
	{
		// Runs before the headless check, so a missing resource throws even where no cursor could
		// be built.
		BufferedImage img = getImage( filename );
		// getImage already throws for a missing resource; this only catches a null result from
		// image creation.
		if ( img == null ) throw new NullPointerException( Strings.Get( "Tech4Learning.MissingResourceError" ) + ": \"" + filename + "\"" );

		Toolkit tk = Toolkit.getDefaultToolkit( );
		Cursor result = null;

		// Returns null when headless, so callers must handle a null cursor.
		if ( !GraphicsEnvironment.isHeadless( ) )
		{
			// The platform may choose a size different from the image. The image is drawn at the
			// top-left and not scaled, so a larger image is cropped and a smaller one leaves
			// unused space to the right and below.
			Dimension cursorSize = tk.getBestCursorSize( img.getWidth( ), img.getHeight( ) );

			BufferedImage cursorImage = ImageUtilities.checkoutImage( cursorSize.width, cursorSize.height, 2, true );

			Graphics2D g = cursorImage.createGraphics( );
			g.drawImage( img, 0, 0, null );
			g.dispose( );

			// The cursor is built from the resized copy, not the loaded image.
			img = cursorImage;

			result = tk.createCustomCursor( img, hotSpot, name );
		}

		return result;
	}

	/**
	 * Creates and returns an icon from an image stored as a resource in the Tech4Learning object.
	 * @param filename
	 */
	public static LocalizedImageIcon getIcon( String filename )
	{
		BufferedImage img = getImage( filename );
		return new LocalizedImageIcon( img );
	}

	/**
	 * The getPIcon( ) method returns an icon loaded from the first path on a Mac
	 * and from the second path otherwise.
	 * @see getIcon( String path )
	 */
	public static ImageIcon getPIcon( String path, String path2 )
	{
		ImageIcon i = null;
		// Only the path for the current platform is loaded, so a bad path for the other platform
		// goes unnoticed.
		if ( OSTricks.usingMac )
		{
			i = new ImageIcon( getImage( path ) );
		}
		else
		{
			i = new ImageIcon( getImage( path2 ) );
		}

		return i;
	}
}
