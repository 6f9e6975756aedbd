package com.t4l.image;

import com.obberex.image.ImageSize;
import com.obberex.image.jpeg.JPEGMetaData;
import com.obberex.image.pixel.Scaling;
import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;
import com.t4l.util.jni.WinJNI;
import com.t4l.xml.XMLZipInputStream;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;

import sun.awt.shell.ShellFolder;

/**
 * Various utility methods related to creating and manipulating images
 * and image metadata. 
 * 
 * To read an image into memory from a file, call the
 * <tt>createImage( URL url )</tt> or
 * <tt>createImage( File f )</tt> methods.
 * 
 * To find out if a particular suffix is supported, use the 
 * <tt>supportsReadingFileType( String suffix )</tt> method.
 * 
 * To write an image out to a file in a particular format, use the
 * <tt>writeImage( BufferedImage bi, File file, String suffix, Map settings )</tt>
 * method.
 */
public class ImageUtilities
{
	/**
	 * Returns a new image and leaves bi untouched: each pixel's red, green and blue are multiplied
	 * by 0.8 and truncated, while alpha is kept. For example 0x80C864FF has a=0x80, r=200, g=100,
	 * b=255 and becomes r=160, g=80, b=204, i.e. 0x80A050CC. Rows are read and written one at a
	 * time through a single reused int array.
	 */
	public static BufferedImage darken( BufferedImage bi )
	{
		// Only TYPE_INT_ARGB is accepted because the loop treats each raster data element as one
		// packed ARGB int; any other type throws IllegalArgumentException before anything is
		// allocated.
		if( bi.getType() != BufferedImage.TYPE_INT_ARGB  )
		{
			throw new IllegalArgumentException( "unsupported image type " + bi.getType() );
		}
		
		// The result is a plain new image of the same type, not one checked out of the image pool,
		// so callers need not check it in.
		BufferedImage copy = new BufferedImage( bi.getWidth(), bi.getHeight(), bi.getType() );
		
		int w = bi.getWidth();
		int[] row = new int[ w ];
		
		for ( int y = 0; y < bi.getHeight(); y++)
		{
			bi.getRaster().getDataElements( 0, y, w, 1, row );
			
			for( int x = 0; x < w; x++ )
			{
				int argb = row[ x ];
				int a = (argb >> 24) & 0xff;
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = (argb >> 0) & 0xff;
				
				// darken the colors
				{
					r = (int) (r * .8 );
					g = (int) (g * .8 );
					b = (int) (b * .8 );               
				}
				
				// Plain addition can rebuild the pixel because each channel sits in its own byte
				// and none can exceed 204 after scaling, so no sum carries into a neighbouring
				// channel.
				argb = (a << 24 ) + ( r << 16) + ( g << 8) + b;
				row[ x ] = argb;
			}
			copy.getRaster().setDataElements( 0, y, w, 1, row );
		}
		
		return copy;
	}
	
	
	/**
	* The maximum image size, read from the roaming preferences
	* (2048 x 2048 by default).
	*/
	 public static Dimension maximumSize = new Dimension( 
		 PreferenceManager.roaming == null ?
			  2048 :
			  PreferenceManager.roaming.getInt("image.maxSize.width", 2048 ), 
	    PreferenceManager.roaming == null ?
			  2048 :
	      PreferenceManager.roaming.getInt("image.maxSize.height", 2048 ));
	 
	 
	 
	 
   /**
	* Maps a file suffix to the toolkits that can read it, in order of preference.
	*/
   private static Map<String,ImageToolkit[]> readingMap =  new Hashtable<String,ImageToolkit[]>();
      
   /**
    * Every toolkit instance that initialize() managed to construct, each held once, in
    * construction order. It is the fallback list when a suffix has no readingMap entry, and
    * getReadableToolkits scans it.
    */
   private static Vector<ImageToolkit> allToolkits = new Vector<ImageToolkit>();
      
   /**
	* Set once <tt>initialize()</tt> has run.
	*/
   private static boolean initialized = false;
   
   /**
    * Aliases from alternative suffixes to the canonical key used in readingMap, e.g. "jpeg" to
    * "jpg" and "tiff" to "tif"; lookups translate through it before consulting readingMap. The
    * "pict" and "pic" aliases are added only on Mac.
    */
   private static Map<String,String> suffixMap = new Hashtable<String,String>();

   
   /**
	* A key is an Integer describing the image type the default screen configuration creates.
	* The value is the Transparency constant that image was requested with.
	*/
   protected static Hashtable<Integer,Integer> compatibleImageTable;
   
   
   

   
   /**
    * Cached filter that accepts all readable file suffixes.
    */
   private static SuffixFileFilter imageFilenameFilter;
   
   
   /**
    * Synchronized so concurrent first callers wait for one registration. initialized is set in the
    * finally block, so even a setup that threw is never repeated, and later calls return at once.
    * includeQuickTime only affects which toolkit handles "tif"; createImage and getFilenameFilter
    * call initialize(false), so whichever call comes first fixes that choice for the run.
    */
   public synchronized static void initialize( boolean includeQuickTime )
   {
	      if ( initialized == true )
		    {
		    	return;
		    }
	      
		    // The aliases are registered before the try block, so they exist even when toolkit
		    // registration fails.
		    suffixMap.put( "jpeg", "jpg" );
		    
		    if( OSTricks.usingMac ) {
		    	suffixMap.put( "pict", "pct" );
		    	suffixMap.put( "pic", "pct" );
		    }
		    
		    suffixMap.put( "tiff", "tif" );
		    
		    suffixMap.put( "jpgf", "jpg" );
		    suffixMap.put( "bmpf", "bmp" );
		    suffixMap.put( "pngf", "png" );
		       
		    
	      //
	      // registration
	      //
	      // firstly, define an order for toolkits
	      Hashtable<String,String[]> readingClassnameMap = new Hashtable<String,String[]>();
	      
	      try
	      {
	         
	         System.out.println("Image Utilities starting init");
	         
	    
	         SplashScreen.setDisplayText( Strings.Get( "ImageUtilities.InitializingImageToolkits" ));
	                  
	         long startTime = System.currentTimeMillis();
	         {
	            // Each array lists class names in order of preference, and createImage later tries
	            // the surviving toolkits in that order. For example, a ".jpg" file goes to
	            // BricImageToolkit first and to QTImageToolkit last, if both were constructed and
	            // both report "jpg" as readable.
	            readingClassnameMap.put( "jpg", new String[] { "com.t4l.image.BricImageToolkit",
	                                                           "com.t4l.image.ImageIOToolkit",
	                                                           "com.t4l.image.JpegImageToolkit",
	                                                           "com.t4l.image.BasicJavaImageToolkit",
	                                                           "com.t4l.image.QTImageToolkit" } );
	            readingClassnameMap.put( "png", new String[] { "com.t4l.image.BricImageToolkit",
	                                                           "com.t4l.image.BasicJavaImageToolkit",
	                                                           "com.t4l.image.ImageIOToolkit",
	                                                           "com.t4l.image.QTImageToolkit", } );
	            readingClassnameMap.put( "bmp", new String[] { "com.t4l.image.BricImageToolkit",
	                                                           "com.t4l.image.ImageIOToolkit",
	                                                           "com.t4l.image.JimiImageToolkit",
	                                                           "com.t4l.image.QTImageToolkit" } );
	            readingClassnameMap.put( "gif", new String[] { "com.t4l.image.BasicJavaImageToolkit",
	                                                           "com.t4l.image.QTImageToolkit" } );
	            
	            if( OSTricks.usingMac ) {
			            readingClassnameMap.put( "pct", new String[] { "com.t4l.image.JimiImageToolkit",
			                                                           "com.t4l.image.QTImageToolkit" } );
	            }
	            
	            readingClassnameMap.put( "psd", new String[] { "com.t4l.image.QTImageToolkit" } );
	            readingClassnameMap.put( "xpm", new String[] { "com.t4l.image.JimiImageToolkit" } );
	            readingClassnameMap.put( "xbm", new String[] { "com.t4l.image.JimiImageToolkit" } );
	            
	            if ( SVGImageToolkit.RASTERIZE_OK ) {
			            readingClassnameMap.put( "svg", new String[] { "com.t4l.image.SVGImageToolkit" } );
	            }
	            
	            // The "tif" entry is chosen in three steps: Mac with working QuickTime and
	            // includeQuickTime uses the QuickTime toolkit; otherwise a Java version above 1.3
	            // uses TiffImageToolkit; otherwise QuickTime is used only if includeQuickTime is
	            // set. If none of these applies, "tif" gets no entry and tif files fall back to
	            // all toolkits.
	            if ( OSTricks.usingMac == true
	            	&& QTMiddleMan.isQTJavaWorking() && includeQuickTime ) {
	            	readingClassnameMap.put( "tif", new String[] { "com.t4l.image.QTImageToolkit" } );
	            } else if( SystemConfiguration.getJavaVersion() > 1.3 ) {
	            	readingClassnameMap.put( "tif", new String[] { "com.t4l.image.TiffImageToolkit" } );
	            } else {
	            	if( includeQuickTime ) {
	            		// last ditch attempt at some sort of tiff support...
	            		readingClassnameMap.put( "tif", new String[] { "com.t4l.image.QTImageToolkit" } );
	            	}
	            }
	            
	            // Disabling runs before any class is loaded, so a disabled toolkit is never
	            // constructed and never joins allToolkits.
	            disableToolkits( readingClassnameMap );
	                  
	            // Keeps one instance per class name, so a toolkit listed for several suffixes,
	            // such as QTImageToolkit for jpg, png, bmp and gif, is constructed once and shared
	            // between their lists.
	            Hashtable<String,ImageToolkit> toolkitInstances = new Hashtable<String,ImageToolkit>();
	            Iterator<String> keyIterator = readingClassnameMap.keySet().iterator();
	            
	            Vector<String> keys = new Vector<String>();
	            
	            while ( keyIterator.hasNext() == true )
	            {
	               keys.add( keyIterator.next() );
	            }
	            
	            for ( int keyIndex = 0; keyIndex < keys.size(); keyIndex++ )
	            {
	               String key = keys.get( keyIndex );
	               String[] names = readingClassnameMap.get( key );
	               
	               Vector<ImageToolkit> toolkitList = new Vector<ImageToolkit>();
	               
	               for ( int nameIndex = 0; nameIndex < names.length; nameIndex++ )
	               {
	                  ImageToolkit toolkit = toolkitInstances.get( names[ nameIndex ] );
	                  
	                  if ( toolkit == null )
	                  {
	                     try
	                     {
	                        // A class that fails to load or construct is reported once through
	                        // printOnce and leaves toolkit null, so it is skipped for this suffix.
	                        // Because nothing was stored in toolkitInstances, construction is
	                        // attempted again for the next suffix that lists the same class.
	                        Class<?> classObject = Class.forName( names[ nameIndex ] );
	                        
	                        Constructor<?> constructor = classObject.getDeclaredConstructor();
	                        
	                        toolkit = (ImageToolkit) constructor.newInstance();
	                        
	                        toolkitInstances.put( names[ nameIndex ], toolkit );
	                        
	                        allToolkits.add( toolkit );
	                     }
	                     catch( Throwable t )
	                     {
	                        ErrorManager.printOnce( "The toolkit \""+names[ nameIndex ]+"\" could not be constructed." );
	                     }
	                  }
	                  
	                  String[] readableTypes = new String[ 0 ];
	                  if( toolkit != null )
	                  {
	                     readableTypes = toolkit.getReadableFileTypes();
	                  }
	                  
	                  // A toolkit joins this suffix's list only if its own getReadableFileTypes
	                  // contains the suffix, ignoring case. A constructed toolkit that declines
	                  // the suffix still stays in allToolkits and can serve the all-toolkits
	                  // fallback.
	                  boolean hit = false;
	                  for ( int typeIndex = 0; typeIndex < readableTypes.length && hit == false; typeIndex++ )
	                  {
	                     if ( readableTypes[ typeIndex ].equalsIgnoreCase( key ) == true )
	                     {
	                        hit = true;
	                     }
	                  }
	                  
	                  if ( hit == true )
	                  {
	                     toolkitList.add( toolkit );
	                  }
	                  
	               }
	               
	               // A suffix whose candidates all failed or declined gets no readingMap entry.
	               // supportsReadingFileType then reports it as unsupported, and createImage falls
	               // back to trying every toolkit.
	               if ( toolkitList.size() > 0 )
	               {
	                  readingMap.put( key, toolkitList.toArray( new ImageToolkit[ toolkitList.size() ] ) );
	               }
	               else
	               {
	                  readingMap.remove( key );
	               }
	            }
	         }
	 
	         SplashScreen.setDisplayText( "" );
	         
	         if ( Debugger.isDebugging() == true )
	         {
	            System.err.println( "Toolkits Initialized ("+(System.currentTimeMillis() - startTime)+" ms)" );
	         }
	         
	         
	         // Runs only when a display exists; in headless mode gc and compatibleImageTable stay
	         // null. Three 16x16 probes record which BufferedImage type the default screen creates
	         // for each transparency mode. If two modes yield the same type, the later put wins,
	         // so BITMASK overrides OPAQUE, which overrides TRANSLUCENT. Each probe is handed back
	         // to the image pool with checkinImage.
	         if( !GraphicsEnvironment.isHeadless() )
	         {
	        	 gc = GraphicsEnvironment.getLocalGraphicsEnvironment(
	        			 ).getDefaultScreenDevice(
	        					 ).getDefaultConfiguration();
	        	 
		         compatibleImageTable = new Hashtable<Integer,Integer>();
		         BufferedImage test = gc.createCompatibleImage( 16, 16, Transparency.TRANSLUCENT );
		         compatibleImageTable.put( new Integer( test.getType() ), new Integer( Transparency.TRANSLUCENT ));
		         checkinImage( test );
		         test = gc.createCompatibleImage( 16, 16, Transparency.OPAQUE );
		         compatibleImageTable.put( new Integer( test.getType() ), new Integer( Transparency.OPAQUE ));
		         checkinImage( test );
		         test = gc.createCompatibleImage( 16, 16, Transparency.BITMASK );
		         compatibleImageTable.put( new Integer( test.getType() ), new Integer( Transparency.BITMASK ));
		         checkinImage( test );
	         }
	        
	         
	         // Constructs one throwaway JFileChooser and prints how long it took; any failure is
	         // printed, not thrown. It runs only when one of the branches below queues it on the
	         // event thread.
	         Runnable runnable = new Runnable()
	         {
	            public void run()
	            {
				      long t = System.currentTimeMillis();
				     				      	 
		        	 if(OSTricks.getOS() == OSTricks.WIN_VISTA && Debugger.isDebugging() ) {
					     Thread.dumpStack();
				     }
				     
				     try
				     {
				     		if ( Debugger.isDebugging() == true )
					     	{
					     		System.out.println( "FileChooser fsv: " + (System.currentTimeMillis() - t) );
					     	}
				     	
				     		t = System.currentTimeMillis();
			
				     		// constructing a chooser once warms up the file chooser classes
				     		new JFileChooser();
				     }
				     catch( Throwable e )
				     {
				     	ErrorManager.println( e );
				     }
				     
				     long fc = (System.currentTimeMillis() - t);
				     System.out.println( "FileChooser: " + fc + " ms" );
	            }
	         };
	         
	         // On Mac the warm-up is queued directly, and only with a display. Elsewhere it runs
	         // after the shell-folder pass below, unless on Vista or later the VistaFileChooser
	         // class can be constructed; in that case neither the pass nor the warm-up runs.
	         if( OSTricks.usingMac )
	         {
	        	 if( !GraphicsEnvironment.isHeadless() )
	        	 {
	        		 SwingUtilities.invokeLater( runnable );
	        	 }
	         }
	         else
	         {
	        	 boolean runFixes = true;
		         
		         if( OSTricks.usingVistaOrLater )
		         {
		        	 try
		        	 {
		        		 Class<?> vistaClass = Class.forName( "com.t4l.io.VistaFileChooser" );
		        		 vistaClass.newInstance( );
		        		 
		        		 runFixes = false;
		        	 }
		        	 catch( Throwable t )
		        	 {
		        		 runFixes = true;
		        		 
		        		 if( Debugger.isDebugging() )
		        		 {
		        			 ErrorManager.println( t );
		        		 }
		        	 }
		         }
		         
		         if ( runFixes )
		         {
		        	 
		        	 // Runs on its own named thread so that listing the desktop does not block
		        	 // initialize(). Any failure while listing is ignored, and afterwards the
		        	 // chooser warm-up is handed to the event thread with invokeLater.
		        	 Runnable chooserFix = new Runnable()
		         { 
		        	 public void run()
		        	 {
		        		 long t = System.currentTimeMillis();
		        		 try
		        		 {
		        			 // list the desktop's folders through the shell once so later choosers open faster
		        			 File file = new File(SystemConfiguration.desktop);
		        			 if (file.isDirectory())
		        			 {
		        				 // listFiles returns null when the desktop cannot be listed; the
		        				 // resulting exception is absorbed by the empty catch below, and
		        				 // the timing line still prints.
		        				 File[] flist = file.listFiles();
		        				 for (int i=0;i<flist.length;i++)
		        				 {
		        					 
		        					 // Each desktop entry that is a directory has its shell-folder
		        					 // contents listed once; the listings are discarded.
		        					 ShellFolder shellFolder = ShellFolder.getShellFolder(flist[i]);
		        					 if (shellFolder.isDirectory() )
		        					 {
		        						 shellFolder.listFiles();
		        					 }
		        				 }
		        			 }
		        		 } catch (Throwable ex)
		        		 { }
		        		 
		        		 System.out.println( "FileChooser Initializer: " + (System.currentTimeMillis() - t) + "ms" );
		        		 try
		        		 {
		        			 SwingUtilities.invokeLater( runnable );
		        		 } catch (Exception e)
		        		 {
		        			 
		        		 }
		        	 }
		         };
		         
		         new Thread( chooserFix,"FileChooser Initializer").start();
	         }
	         }
	      }
	      catch ( Throwable t )
	      {
	         // Any failure during registration is printed and swallowed, and the registry keeps
	         // whatever was built before it.
	         ErrorManager.println( t );
	      }
	      finally
	      {
	         initialized = true;
	      }
   }
   
   /**
    * Reads a whitespace-separated word list from the roaming preference "image.toolkit.disable"
    * and strikes out every class name that contains any of the words as a substring. For example,
    * "Jimi QT" removes JimiImageToolkit and QTImageToolkit under every suffix, so "xpm" is left
    * with an empty array. An empty array stays in the map, and initialize() then removes that
    * suffix from readingMap. With no preferences the word list is empty and nothing changes.
    */
   private static void disableToolkits( Map<String,String[]> suffixToClassnames )
   {
      try {
      String pref = PreferenceManager.roaming == null ? "" : PreferenceManager.roaming.getString( "image.toolkit.disable", "" );

      StringTokenizer tokenizer = new StringTokenizer( pref );
      String[] disabledWords = new String[ tokenizer.countTokens() ];
      for( int wordIndex = 0; wordIndex < disabledWords.length; wordIndex++ )
      {
         disabledWords[ wordIndex ] = tokenizer.nextToken();
      }
      
      // The loop walks a copy of the key set while entries in the map are replaced below.
      Set<String> keys = new HashSet<String>( suffixToClassnames.keySet() );
      Iterator<String> iter = keys.iterator();
      
      // The same class name appears under several suffixes; this set makes each disabling message
      // print once.
      HashSet<String> messages = new HashSet<String>();
      
      while( iter.hasNext() )
      {
         String key = iter.next();
         String[] classnames = suffixToClassnames.get( key );
         
         int removed = 0;
         
         for( int nameIndex = 0; nameIndex < classnames.length; nameIndex++ )
         {
            // The null test ends the word loop right after a match. A name is therefore counted at
            // most once in removed, even if several words match it, which keeps newList's length
            // equal to the number of surviving names.
            for( int wordIndex = 0; classnames[ nameIndex ] != null && wordIndex < disabledWords.length; wordIndex++ )
            {
               if( classnames[ nameIndex ].contains( disabledWords[ wordIndex ] ) )
               {
                  String message = "ImageUtilities: disabled \""+classnames[ nameIndex ]+"\"";
                  if( messages.add( message ) )
                  {
                     System.out.println( message ); 
                  }
                  classnames[ nameIndex ] = null;
                  removed++;
               }
            }
         }
         
         if( removed != 0 )
         {
            // Matched names were set to null in place; the survivors are copied in their original
            // order into a shorter array that replaces the entry, so preference order is kept.
            String[] newList = new String[ classnames.length - removed ];
            int ctr = 0;
            for( int nameIndex = 0; nameIndex < classnames.length; nameIndex++ )
            {
               if( classnames[ nameIndex ] != null )
               {
                  newList[ ctr++ ] = classnames[ nameIndex ];
               }            
            }
            suffixToClassnames.put( key, newList );
         }
         
      }
      } catch( Throwable t ){
         // A failure part way through is printed; entries already replaced stay replaced.
         t.printStackTrace();
      }
   }

   
   
   // io methods
   public static void writeBMP( BufferedImage bi, OutputStream out ) throws IOException
   {
      writeBMP( bi, out, null );
   }

   public static void writeBMP( BufferedImage bi, OutputStream out, Map<String,Object> settings ) throws IOException
   {
      // BMP goes to the ImageIO toolkit when getJavaVersion reports 1.5 or later, otherwise to the
      // Jimi toolkit.
      if( SystemConfiguration.getJavaVersion() >= 1.5f ) {
         ImageIOToolkit.instance.writeImage( bi, out, "bmp", settings, null );
      } else {
         JimiImageToolkit.instance.writeImage( bi, out, "bmp", settings, null );
      }
   }
   
   public static void writeGIF( BufferedImage bi, OutputStream out ) throws IOException
   {
      writeGIF( bi, out, null );
   }

   /**
    * GIF, JPEG and PNG writing each go to one fixed singleton toolkit, unlike reading, which
    * consults the registry built by initialize().
    */
   public static void writeGIF( BufferedImage bi, OutputStream out, Map<String,Object> settings ) throws IOException
   {
      GifImageToolkit.instance.writeImage( bi, out, "gif", settings, null );
   }
   
   public static void writeJPEG( BufferedImage bi, OutputStream out ) throws IOException
   {
      writeJPEG( bi, out, null );
   }
   
   public static void writeJPEG( BufferedImage bi, OutputStream out, Map<String,Object> settings ) throws IOException
   {
      ImageIOToolkit.instance.writeImage( bi, out, "jpg", settings, null );
   }
   
   public static void writePNG( BufferedImage bi, OutputStream out ) throws IOException
   {
      writePNG( bi, out, null );
   }
   
   public static void writePNG( BufferedImage bi, OutputStream out, Map<String,Object> settings ) throws IOException
   {
      PngImageToolkit.instance.writeImage( bi, out, "png", settings );
   }
   
   /**
    * Creates or truncates dest. If the FileOutputStream constructor throws, out stays null; the
    * close in finally then throws a NullPointerException that the empty catch absorbs, so the
    * original IOException reaches the caller. The other file-writing overloads follow the same
    * pattern.
    */
   public static void writeJPEG( BufferedImage bi, File dest, Map<String,Object> settings ) throws IOException
   {
      FileOutputStream out = null;
      
      try
      {
         out = new FileOutputStream( dest );
         
         writeJPEG( bi, out, settings );
         
      }
      finally
      {
         try
         {
            out.close();
         }
         catch( Exception e ){}
      }
   }
   
   /**
    * The file is created before dispatch, so a suffix that the stream overload does not recognise
    * leaves an empty file behind.
    */
   public static void writeImage( BufferedImage bi, File file, String suffix, Map<String,Object> settings ) throws IOException
   {
      FileOutputStream out = null;
      
      try
      {
         out = new FileOutputStream( file );
         
         writeImage( bi, out, suffix, settings );
      }
      finally
      {
         try {
            out.close();
         } catch( Exception e ){}
      }
   }
   
   /**
    * Renders and encodes through the stream overload for Paintable; the stream is closed in
    * finally.
    */
   public static void writeImage( Paintable paintable, File file, String suffix, Map<String,Object> settings ) throws IOException
   {
      FileOutputStream out = null;
      try
      {
         out = new FileOutputStream( file );
         writeImage( paintable, out, suffix, settings );
      }
      finally
      {
         try
         {
            out.close();
         }
         catch( Exception e ){}
      }
   }
   
   /**
    * Accepts, ignoring case, the same suffixes that the stream writeImage dispatches on: jpg/jpeg,
    * tif/tiff, bmp, gif, png, svg and pct/pict. Unlike reading support, the answer does not depend
    * on initialize() or the platform. A null suffix throws NullPointerException.
    */
   public static boolean supportsWritingFileType( String suffix )
   {
      suffix = suffix.toLowerCase();
      if (    suffix.equals( "jpeg" )
           || suffix.equals( "jpg" ) )
      {
         return true;
      }
      else if(    suffix.equals( "tiff" )
               || suffix.equals( "tif" ) )
      {
         return true;
      }
      else if(    suffix.equals( "bmp" )
               || suffix.equals( "gif" ) )
      {
         return true;
      }
      else if ( suffix.equals( "png" ) || suffix.equals( "svg" ))
      {
         return true;
      }
      else if(    suffix.equals( "pict" )
               || suffix.equals( "pct" ) )
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * A BufferedImagePaintable's image is written directly, so "Transparent Background" matters
    * only for other paintables. Those are painted into a pooled, cleared TYPE_INT_ARGB image the
    * size of the paintable, on a white fill unless the setting is true. The scratch image is
    * checked back in after the write.
    */
   public static void writeImage( Paintable p, OutputStream out, String suffix, Map<String,Object> settings ) throws IOException
   {
      if( p instanceof BufferedImagePaintable )
      {
         BufferedImage bi = ((BufferedImagePaintable) p).getBufferedImage();
         writeImage( bi, out, suffix, settings );
         return;
      }
      
      BufferedImage bi = checkoutImage( p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
      Graphics2D g = bi.createGraphics();
      
      boolean trans = ImageToolkit.getBoolean( settings, "Transparent Background", false );
      if( !trans )
      {
         g.setColor( Color.white );
         g.fillRect( 0, 0, bi.getWidth(), bi.getHeight() );
      }
      
      p.paint( g, true );
      g.dispose();
      
      writeImage( bi, out, suffix, settings );
      
      checkinImage( bi );
   }

   
   /**
    * Dispatches on the suffix, ignoring case. A suffix that matches no branch writes nothing and
    * throws nothing.
    */
   public static void writeImage( BufferedImage bi, OutputStream out, String suffix, Map<String,Object> settings ) throws IOException
   {
      if (    suffix.equalsIgnoreCase( "jpeg" )
           || suffix.equalsIgnoreCase( "jpg" )  )
      {
         writeJPEG( bi, out, settings );
      }
      else if( suffix.equalsIgnoreCase( "bmp" ) )
      {
         writeBMP( bi, out, settings );
      }
      else if( suffix.equalsIgnoreCase( "gif" ) )
      {
         writeGIF( bi, out, settings );
      }
      else if( suffix.equalsIgnoreCase( "png" ) )
      {
         writePNG( bi, out, settings );
      }
      else if ( suffix.equalsIgnoreCase( "svg" ) )
      {
      	try
      	{
      		// A fresh SVGImageToolkit is built for each call. The ClassNotFoundException its
      		// constructor declares is rethrown as an unchecked RuntimeException carrying the
      		// cause, since this method only declares IOException.
      		SVGImageToolkit s = new SVGImageToolkit();
      		s.writeImage( bi, out, "svg", settings, null );
      	}
      	catch ( ClassNotFoundException e )
      	{
      		RuntimeException e2 = new RuntimeException();
      			e2.initCause( e );
      		throw e2;
      	}
      	
      }
      else if(    suffix.equalsIgnoreCase( "pict" )
               || suffix.equalsIgnoreCase( "pct" ) )
      {
         // On Mac the QuickTime toolkit is loaded by name, and any failure silently leaves t null.
         // Jimi then writes the PICT data, as it does on every other platform.
         ImageToolkit t = null;
         
         if ( OSTricks.usingMac == true )
         {
         	try
         	{
         		Class<?> classObject = Class.forName( "com.t4l.image.QTImageToolkit" );
         		Constructor<?> constructor = classObject.getDeclaredConstructor();
         		t = (ImageToolkit) constructor.newInstance();
         	}
         	catch( Throwable t2 ){}
         }
         
         if ( t == null )
         {
         	t = new JimiImageToolkit();
         }
         t.writeImage( bi, out, "pct", settings, null );
      }
      else if(    suffix.equalsIgnoreCase( "tif" )
               || suffix.equalsIgnoreCase( "tiff" ) )
      {
         // Same pattern for TIFF: QTTiffImageToolkit loaded by name on Mac, falling back to
         // TiffImageToolkit when that fails and on every other platform.
         ImageToolkit t = null;
         
         if ( OSTricks.usingMac == true )
         {
         	try
         	{
         		Class<?> classObject = Class.forName( "com.t4l.image.QTTiffImageToolkit" );
         		Constructor<?> constructor = classObject.getDeclaredConstructor();
         		t = (ImageToolkit) constructor.newInstance();
         	}
         	catch( Throwable t2 ){}
         }
         
         if ( t == null )
         {
         	t = new TiffImageToolkit();
         }
         t.writeImage( bi, out, "tif", settings, null );
      }
   }
   
    

   
   /**
    * Asks one toolkit directly, ignoring case, without using suffixMap or readingMap. So "jpeg" is
    * true only if the toolkit itself lists "jpeg". A null or empty type gives false.
    */
   public static boolean supportsReadingFileType( ImageToolkit t, String type )
   {
        if ( type == null || type.length() == 0 )
        {
            return false;
        }
      
        type = type.toLowerCase();
      
        String[] s = t.getReadableFileTypes();
      
      for( int typeIndex = 0; typeIndex < s.length; typeIndex++ )
      {
         if( s[ typeIndex ].toLowerCase().equals( type ) )
         {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Lowercases the type, translates aliases, and checks readingMap; for example "TIFF" becomes
    * "tiff", then "tif", and is true only if some tif toolkit was registered. It does not call
    * initialize(), so before initialization readingMap is empty and every type gives false.
    */
   public static boolean supportsReadingFileType( String type )
   {
        if ( type == null || type.length() == 0 )
        {
            return false;
        }
      
        type = type.toLowerCase();
      
        if ( suffixMap.containsKey( type ))
        {
            type = suffixMap.get( type );
        }
      
        if ( readingMap.containsKey( type ) == true )
        {
            return true;
        }
      
        return false;
   }
   
   /**
    * Collects, in lowercase and without duplicates, every canonical suffix in readingMap plus
    * every alias whose target is registered. For example, with "jpg" registered, "jpg", "jpeg" and
    * "jpgf" all appear. The order follows Hashtable iteration and is unspecified, and like
    * supportsReadingFileType this does not trigger initialize().
    */
   public static String[] getReadableFileTypes()
   {
        Vector<String> list = new Vector<String>();
      
        Iterator<String> i = readingMap.keySet().iterator();
      
        while ( i.hasNext() == true )
        {
            String s = i.next();
            
            s = s.toLowerCase();
            if ( list.contains( s ) == false )
            {
                list.add( s );
            }
        }
      
        i = suffixMap.keySet().iterator();
      
        while ( i.hasNext() == true )
        {
            String s = i.next();
            String v = suffixMap.get( s );
            
            if ( readingMap.containsKey( v ))
            {
                s = s.toLowerCase();
                if ( list.contains( s ) == false )
                {
                    list.add( s );
                }
            }
        }
      
        return list.toArray( new String[ list.size() ] );
    }
    
   /**
    * Specific types are tested before the generic prefixes because the "image/x-" branch would
    * otherwise capture them; "image/x-portable-bitmap" would become "portable". The generic
    * branches keep only the letters after the prefix, up to the first non-letter: "image/svg+xml"
    * gives "svg" and "image/x-targa" gives "targa". Other types print a message and return null,
    * and a null argument throws NullPointerException.
    */
   public static String convertMimeTypeToFileType( String s )
   {
        if ( s.startsWith( "image/florian" ) == true )
        {
            return "flo";
        }
        else if ( s.startsWith( "image/g3fax" ) == true )
        {
            return "g3";
        }
        else if ( s.startsWith( "image/x-cmu-raster" ) == true )
        {
            return "ras";
        }
        else if ( s.startsWith( "image/x-xbitmap" ) == true )
        {
            return "xbm";
        }
        else if ( s.startsWith( "image/x-xpixmap" ) == true )
        {
            return "xpm";
        }
        else if ( s.startsWith( "image/x-xwindowdump" ) == true )
        {
            return "xwd";
        }
        else if ( s.startsWith( "image/x-portable-anymap" ) == true )
        {
            return "pnm";
        }
        else if ( s.startsWith( "image/x-portable-bitmap" ) == true )
        {
            return "pbm";
        }
        else if ( s.startsWith( "image/x-portable-graymap" ) == true )
        {
            return "pgm";
        }
        else if ( s.startsWith( "image/x-quicktime" ) == true )
        {
            return "qtif";
        }
        else if ( s.startsWith( "image/x-jg" ) == true )
        {
            return "art";
        }
        else if ( s.startsWith( "image/x-icon" ) == true )
        {
            return "ico";
        }
        else if ( s.startsWith( "image/x-dwg" ) == true )
        {
            return "dxf";
        }
        else if ( s.startsWith( "image/jutvision" ) == true )
        {
            return "jut";
        }
        else if ( s.startsWith( "image/vasa" ) == true )
        {
            return "mcf";
        }
        else if ( s.startsWith( "image/naplps" ) == true )
        {
            return "nap";
        }
        else if ( s.startsWith( "image/x-niff" ) == true )
        {
            return "nif";
        }
        else if ( s.startsWith( "image/x-" ) == true )
        {
            StringBuffer sb = new StringBuffer();
            
            s = s.substring( "image/x-".length() );
            
            int ctr = 0;
            
            while ( ctr < s.length() && Character.isLetter( s.charAt( ctr ) ) == true )
            {
                sb.append( s.charAt( ctr++ ) );
            }
            
            return sb.toString();
        }
        else if ( s.startsWith( "image/" ) == true  )
        {
            StringBuffer sb = new StringBuffer();
            
            s = s.substring( "image/".length() );
            
            int ctr = 0;
            
            while ( ctr < s.length() && Character.isLetter( s.charAt( ctr ) ) == true )
            {
                sb.append( s.charAt( ctr++ ) );
            }
            
            return sb.toString();
        }
        
        System.err.println( "ImageUtilities could not map the mime type \""+s+"\" to a specific file suffix." );
        return null;
    }
    
    /**
     Returns a sorted list of mime-types based on the file types provided. 
     */
   public static String[] convertFileTypesToMimeTypes( String[] fileTypes )
   {
        // Matching is case-sensitive, and any suffix not listed becomes "image/x-" plus the
        // suffix. The TreeSet merges duplicates and sorts lexicographically. For example, {"jpg",
        // "jpeg", "png"} yields ["image/jpeg", "image/x-png"]. "pct" maps to "image/x-pict", while
        // "pic" and "pict" map to "image/pict".
        TreeSet<String> set = new TreeSet<String>();
      
        for ( int typeIndex = 0; typeIndex < fileTypes.length; typeIndex++ )
        {
            if ( fileTypes[ typeIndex ].equals( "gif" ) == true )
            {
                set.add( "image/gif" );
            }
            else if ( fileTypes[ typeIndex ].equals( "jpeg" ) == true
                      || fileTypes[ typeIndex ].equals( "jpe" ) == true
                      || fileTypes[ typeIndex ].equals( "jpg" ) == true 
                      || fileTypes[ typeIndex ].equals( "jfif" ) == true )
            {
                set.add( "image/jpeg" );
            }
            else if ( fileTypes[ typeIndex ].equals( "bm" ) == true )
            {
                set.add( "image/bmp" );
            }
            else if ( fileTypes[ typeIndex ].equals( "bmp" ) == true )
            {
                set.add( "image/bmp" );
            }
            else if ( fileTypes[ typeIndex ].equals( "ief" ) == true )
            {
                set.add( "image/ief" );
            }
            else if ( fileTypes[ typeIndex ].equals( "iefs" ) == true )
            {
                set.add( "image/ief" );
            }
            else if ( fileTypes[ typeIndex ].equals( "pic" ) == true )
            {
                set.add( "image/pict" );
            }
            else if ( fileTypes[ typeIndex ].equals( "pict" ) == true )
            {
                set.add( "image/pict" );
            }
            else if ( fileTypes[ typeIndex ].equals( "fif" ) == true )
            {
                set.add( "image/fif" );
            }
            else if ( fileTypes[ typeIndex ].equals( "flo" ) == true )
            {
                set.add( "image/florian" );
            }
            else if ( fileTypes[ typeIndex ].equals( "g3" ) == true )
            {
                set.add( "image/g3fax" );
            }
            else if ( fileTypes[ typeIndex ].equals( "tiff" ) == true )
            {
                set.add( "image/tiff" );
            }
            else if ( fileTypes[ typeIndex ].equals( "tif" ) == true )
            {
                set.add( "image/tiff" );
            }
            else if ( fileTypes[ typeIndex ].equals( "ras" ) == true )
            {
                set.add( "image/x-cmu-raster" );
            }
            else if ( fileTypes[ typeIndex ].equals( "xbm" ) == true )
            {
                set.add( "image/x-xbitmap" );
            }
            else if ( fileTypes[ typeIndex ].equals( "xpm" ) == true )
            {
                set.add( "image/x-xpixmap" );
            }
            else if ( fileTypes[ typeIndex ].equals( "xwd" ) == true )
            {
                set.add( "image/x-xwindowdump" );
            }
            else if ( fileTypes[ typeIndex ].equals( "pnm" ) == true )
            {
                set.add( "image/x-portable-anymap" );
            }
            else if ( fileTypes[ typeIndex ].equals( "pbm" ) == true )
            {
                set.add( "image/x-portable-bitmap" );
            }
            else if ( fileTypes[ typeIndex ].equals( "pgm" ) == true )
            {
                set.add( "image/x-portable-graymap" );
            }
            else if ( fileTypes[ typeIndex ].equals( "qif" ) == true )
            {
                set.add( "image/x-quicktime" );
            }
            else if ( fileTypes[ typeIndex ].equals( "qtif" ) == true )
            {
                set.add( "image/x-quicktime" );
            }
            else if ( fileTypes[ typeIndex ].equals( "qti" ) == true )
            {
                set.add( "image/x-quicktime" );
            }
            else if ( fileTypes[ typeIndex ].equals( "art" ) == true )
            {
                set.add( "image/x-jg" );
            }
            else if ( fileTypes[ typeIndex ].equals( "ico" ) == true )
            {
                set.add( "image/x-icon" );
            }
            else if ( fileTypes[ typeIndex ].equals( "dxf" ) == true )
            {
                set.add( "image/x-dwg" );
            }
            else if ( fileTypes[ typeIndex ].equals( "jut" ) == true )
            {
                set.add( "image/jutvision" );
            }
            else if ( fileTypes[ typeIndex ].equals( "mcf" ) == true )
            {
                set.add( "image/vasa" );
            }
            else if ( fileTypes[ typeIndex ].equals( "pct" ) == true )
            {
                set.add( "image/x-pict" );
            }
            else if ( fileTypes[ typeIndex ].equals( "nap" ) == true )
            {
                set.add( "image/naplps" );
            }
            else if ( fileTypes[ typeIndex ].equals( "naplps" ) == true )
            {
                set.add( "image/naplps" );
            }
            else if ( fileTypes[ typeIndex ].equals( "nif" ) == true )
            {
                set.add( "image/x-niff" );
            }
            else
            {
               set.add( "image/x-" + fileTypes[ typeIndex ] );
            }
        }
      
        return set.toArray( new String[ set.size() ] );
    }
    
   /**
    * Reports whether any pixel has alpha below 255. TYPE_INT_RGB returns false without scanning.
    * TYPE_INT_ARGB is read straight from the raster into a pooled array. Every other type goes
    * through a PixelGrabber with forceRGB false; a byte[] result or an unknown pixel format throws
    * RuntimeException, as do a failed or interrupted grab.
    */
   public static boolean isPartiallyTransparent( BufferedImage bi )
   {
      if ( bi.getType() == BufferedImage.TYPE_INT_RGB )
      {
         return false;
      }
      
      if ( bi.getType() == BufferedImage.TYPE_INT_ARGB )
      {
         // The pooled array must hold width * height packed ints so the whole raster can be read
         // in one call; it is returned to Closet after the scan.
         int[] pixels = Closet.getIntArray( bi.getWidth() * bi.getHeight() );
         bi.getRaster().getDataElements( 0, 0, bi.getWidth(), bi.getHeight(), pixels );
         
         boolean allNegativeOnes = true;
         
         boolean ret = false;
         
         for( int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++ )
         {
         	// The arithmetic shift turns alpha 255 into -1, which the first branch lets pass. Any
         	// other alpha gives a value from -128 to 127, which never equals 0xFF, so the first
         	// non-opaque pixel sets ret and ends the scan. For example, 0x80FFFFFF >> 24 is -128,
         	// so the result is true.
         	int alpha = (pixels[ pixelIndex ] >> 24);
         	
            if ( alpha == -1 && allNegativeOnes == true )
            {
            	
            }
            else if ( ((pixels[ pixelIndex ]) >> 24) != 0xFF )
            {
               ret = true;
               break;
            }
            else
            {
            	allNegativeOnes = false;
            }
         }
         
         Closet.putIntArray( pixels );
         
         return ret;
      }

      // grabPixels blocks until every pixel of the image has been delivered or the grab fails.
      PixelGrabber grabber = new PixelGrabber( bi, 0, 0, bi.getWidth(), bi.getHeight(), false );
      String errmsg = null;
      
      try
      {
         if ( grabber.grabPixels() == false )
         {
            errmsg = "Can't grab pixels from image.";
         }
      }
      catch ( InterruptedException e )
      {
         errmsg = "Interrupted grabbing pixels from image.";
      }
        
      if ( errmsg != null ) 
      {
         throw new RuntimeException( "ImageUtilities: " + errmsg );
      }
      
      boolean allNegativeOnes = true;
        
      Object obj = grabber.getPixels();
      
      if ( obj instanceof int[] )
      {
         int[] pixels = (int[]) obj;
         // Uses the same signed-shift test as the raster path: -1 means opaque, and the first
         // other value returns true at once.
         for( int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++ )
         {
         	int alpha = (pixels[ pixelIndex ] >> 24);
            if ( alpha == -1 && allNegativeOnes == true )
            {
            	
            }
            else if ( ((pixels[ pixelIndex ]) >> 24) != 0xFF )
            {
               return true;
            }
            else
            {
            	allNegativeOnes = false;
            }
         }
         
         Closet.putIntArray( pixels );
         return false;
      }
      else if ( obj instanceof byte[] )
      {
         throw new RuntimeException( "isPartiallyTransparent() doesn't know how to work with byte-based images.  Only int-based images are supported." );
      }
      else
      {
         throw new RuntimeException( 
            "isPartiallyTransparent() could not recognize the format of the image.  Type \""+obj.getClass().getName()+"\" is not supported." );
      }
   }
    
   
   
   /**
    * Alpha threshold 0: true only if every pixel inside r is fully transparent.
    */
   public static boolean isFullyTransparent( BufferedImage bi, Rectangle r )
   {
      return isTransparent( bi, 0, r );
   }
   
   /**
    * Applies the threshold to the whole image.
    */
   public static boolean isTransparent( BufferedImage bi, int highestAlpha )
   {
      return isTransparent( bi, highestAlpha, new Rectangle( 0, 0, bi.getWidth(), bi.getHeight() ) );
   }
   
   /**
    * True when every pixel in r has alpha at most highestAlpha; with highestAlpha 10, alpha 10
    * passes and alpha 11 gives false. Types other than TYPE_INT_ARGB return false without looking
    * at pixels. r must lie inside the image, or the raster read throws
    * ArrayIndexOutOfBoundsException. The pooled array is returned in finally on every path,
    * including an early false.
    */
   public static boolean isTransparent( BufferedImage bi, int highestAlpha, Rectangle r )
   {
      if ( bi.getType() != BufferedImage.TYPE_INT_ARGB )
      {
         return false;
      }
      
      
      int[] pixels = Closet.getIntArray( r.width * r.height );
      
      try
      {
        bi.getRaster().getDataElements( r.x, r.y, r.width, r.height, pixels );
        
        for( int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++ )
        {
           // Masking after the shift yields alpha as 0 to 255, not as a signed byte, so the
           // comparison with highestAlpha is on the plain scale.
           pixels[ pixelIndex ] = ( pixels[ pixelIndex ] >> 24 ) &0xFF;
           if ( pixels[ pixelIndex ] > highestAlpha )
           {
              return false;
           }
        }
        
        return true;
      }
      finally
      {
         Closet.putIntArray( pixels );
      }
   }
   
   /**
    * @return true if the file type is supported.
    */
   public static boolean accepts( File file )
   {
      // The suffix comes from MiscIO.getFileType, and support is judged by the registry, so both
      // accepts overloads give false before initialize() has run.
      return supportsReadingFileType( MiscIO.getFileType( file, true ) );
   }
   
   public static boolean accepts( URL url )
   {
      return supportsReadingFileType( MiscIO.getFileType( url, true ) );
   }
   
   
   
   
   
   /**
    * Makes sure the registry exists, then builds the filter once from getReadableFileTypes and
    * caches it; later calls return the same filter object.
    */
   public static SuffixFileFilter getFilenameFilter()
   {
      initialize( false );
      
      if( imageFilenameFilter == null ) {
         imageFilenameFilter = new SuffixFileFilter( getReadableFileTypes() );
      }
      return imageFilenameFilter;
   }
   
   /** main static load method
    */
   public static Image createImage( String fileName )
   {
   	  // A path that exists on disk wins. Otherwise the string is parsed as a URL and fetched. A
   	  // string that is neither an existing file nor a valid URL raises RuntimeException.
   	  initialize( false );
   	  
       File test = new File( fileName );
       
       if ( test.exists() == true )
       {
           return createImage( test );
       }
       else
       {
           try
           {
               URL url = new URL( fileName );
               
               return createImage( url );
           }
           catch ( java.net.MalformedURLException e )
           {
               throw new RuntimeException( "Unable to locate the file/URL: \""+fileName+"\"." );
           }
       }
   }
   
   
   
   public static Image createImage( File f )
   {
   	return createImage( f, null );
   }
   
   /**
    * A null, missing or directory file returns null before any initialization. The suffix is
    * lowercased, aliased and looked up, so "photo.JPEG" becomes "jpeg", then "jpg", and gets the
    * ordered jpg list. A missing, empty or unregistered suffix uses every constructed toolkit in
    * construction order. The first non-null image wins; toolkits that return null or throw are
    * skipped, and null comes back if none succeeds.
    */
   public static Image createImage( File f, TaskDescription taskDescription )
   {
   	   if ( f == null || f.exists() == false || f.isDirectory() == true )
           return null;
   	   
       initialize( false );
      
       String suffix = MiscIO.getSuffix( f );
       if ( suffix != null && suffix.length() == 0 )
       {
           suffix = null;
       }
      
       ImageToolkit[] toolkits = null;
      
        if ( suffix != null )
        {
        	suffix = suffix.toLowerCase();
          	
            if ( suffixMap.containsKey( suffix ))
            {
            	suffix = suffixMap.get( suffix );
            }
          
            if ( readingMap.containsKey( suffix ))
            {
            	toolkits = readingMap.get( suffix );
            }
        }
      
       if ( toolkits == null )
       {
       	if ( imageOutput == true )
       		System.out.println( "\t... using all toolkits (\""+suffix+"\")" );
       	
          toolkits = allToolkits.toArray( new ImageToolkit[ allToolkits.size() ] );
       }
       
      for( int toolkitIndex = 0; toolkitIndex < toolkits.length; toolkitIndex++ )
      {
         ImageToolkit toolkit = toolkits[ toolkitIndex ];
         
         try
         {
            Image image = toolkit.createImage( f, taskDescription );
            
            if (image == null)
            	continue;
         	
            if( imageOutput == true )
               System.out.println( " ... used " + toolkit.getClass().getName() + " to read a file (\""+f.getAbsolutePath()+"\")" );
         
            return image;
         }
         catch( Throwable t )
         {
            // Failures are printed only while image-output debugging is on, and the full exception
            // only for the last toolkit tried.
            if( imageOutput == true )
            {
               System.err.println( " ... the " + toolkit.getClass().getName() + " failed to read a file (\""+f.getAbsolutePath()+"\")" );
               if ( toolkitIndex == toolkits.length -1 )
               {
               	ErrorManager.println( t );
               }
            }
         }
      }
      
      return null;
   }
   
   /**
    * Returns a TYPE_INT_ARGB image that is not b itself. When createBufferedImage already produced
    * a new ARGB image, for instance from a non-buffered Image or a BufferedImage of another type,
    * that image is returned. When it handed back b unchanged, or produced a non-ARGB image, the
    * content is drawn into a pooled, cleared ARGB image.
    */
   public static BufferedImage copy( Image b )
   {
   	   BufferedImage bi = createBufferedImage( b );
   	   
   	   // createBufferedImage may return the argument itself; only a different instance counts as a copy
   	   if( bi != b && bi.getType() == BufferedImage.TYPE_INT_ARGB ) {
   		   return bi;
   	   }
   	   
   	   // The pooled image is owned by the caller, who may hand it back through checkinImage when
   	   // done.
   	   BufferedImage bi2 = checkoutImage( bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
   	   
   	   
   	   Graphics2D g2 = bi2.createGraphics();
   	   g2.drawImage( bi, 0, 0, null );
   	   g2.dispose();
   	   

   	   return bi2;
   }
   
   /**
    * A BufferedImage comes back unchanged. Any other RenderedImage is rebuilt: its data raster is
    * used directly when writable, otherwise copied into a compatible writable raster, and every
    * property is carried into the new image with the same color model.
    */
   public static BufferedImage createBufferedImage( RenderedImage renderedImage )
   {
       if ( renderedImage instanceof BufferedImage )
       {
          return (BufferedImage) renderedImage;
       }

       Hashtable<String,Object> hashtable = new Hashtable<String,Object>();
      
       WritableRaster raster = null;
      
        if ( renderedImage.getData() instanceof WritableRaster )
        {
            raster = (WritableRaster) renderedImage.getData();
        }
        else
        {
            raster = renderedImage.getData().createCompatibleWritableRaster();
            raster.setDataElements( 0, 0, renderedImage.getData() );
        }
        
        String[] keys = renderedImage.getPropertyNames();
        
        if ( keys != null )
        {
            for ( int keyIndex = 0; keyIndex < keys.length; keyIndex++ )
            {
                hashtable.put( keys[ keyIndex ], renderedImage.getProperty( keys[ keyIndex ] ) );
            }
        }
      
       // false marks the raster's color data as not alpha-premultiplied.
       return new MutableBufferedImage( renderedImage.getColorModel(), raster, false, hashtable );
   }
   
    
   /**
    * Decodes the bytes with the file type as a hint, then normalizes to TYPE_INT_ARGB; null when
    * no toolkit can decode them.
    */
   public static BufferedImage createBufferedImage( byte[] array, String expectedFileType )
   {
      Image image = createImage( array, expectedFileType );
      
      return createBufferedImage( image );
   }
   
   
   
   /**
    * The Clear composite sets every pixel to zero, which is transparent black in an ARGB image.
    */
   public static void clearImage( BufferedImage bi )
   {
       Graphics2D g = bi.createGraphics();
       g.setComposite( AlphaComposite.Clear );
       g.fillRect( 0 ,0 ,bi.getWidth(), bi.getHeight() );
       g.dispose();
   }
   
   /**
    * Writes c's packed ARGB value into every pixel, row by row, so it suits int-packed rasters
    * such as TYPE_INT_ARGB and TYPE_INT_RGB; c's alpha is written as is. The pooled row array goes
    * back to Closet afterwards.
    */
   public static void clearImage( BufferedImage bi, Color c )
   {
      int w = bi.getWidth();
      int[] array = Closet.getIntArray( w );
      int value = c.getRGB();
      for( int x = 0; x < array.length; x++ )
      {
         array[ x ] = value;
      }
      for( int y = 0; y < bi.getHeight(); y++ ) 
      {
         bi.getRaster().setDataElements( 0, y, w, 1, array );
      }
      Closet.putIntArray( array );
   }
   
   public static Image downloadImage( String address, TaskDescription taskDescription ) throws Exception
   {
   	return downloadImage( new URL( address ), taskDescription );
   }
   
   public static Image downloadImage( URL url, TaskDescription taskDescription ) throws Exception
   {
      // A null URL throws NullPointerException at once. Every other failure ends with null: errors
      // during download or decoding are printed, not thrown.
      if ( url == null )
      {
         throw new java.lang.NullPointerException( "The URL provided in a call to downloadImage() was null." );
      }
         
      Image i = null;
      
      try {
          // temp files are read directly instead of being downloaded
          try
          {
              String str = url.toString();
              // A "file:" URL is stripped to a path; for example "file:/tmp/x.png" becomes
              // "/tmp/x.png". When FileManager marks that path as a temp file, it is read straight
              // from disk without a download, and any error here is ignored.
              if ( str.startsWith( "file:" ) == true )
              {
                  str = str.substring( "file:".length() );
               
                  if ( str.startsWith( "\\" ) == true )
                  {
                      str = str.substring( 0 );
                  }
               
                  File f = new File( str );
               
                  if ( FileManager.isTempFile( f ) == true )
                  {
                      i = createImage( f );   
                  }
              }
          }
          catch ( Exception e )
          {
       
          }
          
         // Otherwise the whole resource is downloaded into memory and decoded with the URL's
         // suffix as the type hint.
         if ( i == null )
         {
         	i = createImage( MiscIO.download( url, taskDescription ), MiscIO.getSuffix( url.toString(), false ) );
         }
      }
      catch( Exception e )
      {
         ErrorManager.println(e);
      }
      
      if ( i != null )
      {
         if ( imageOutput == true )
            System.out.println( " ... successfully downloaded \""+url+"\"" );
      }
        
      return i;
    }
    
    
    
    public static BufferedImage createBufferedImage( File file )
    {
    	return createBufferedImage( file, null );
    }
    
    /**
     * A null file throws NullPointerException. A file no toolkit can decode makes createImage
     * return null, so this returns null as well. Only an exception thrown during reading or
     * conversion becomes a NonReportedException, with a localized message naming the file.
     */
    public static BufferedImage createBufferedImage( File file, TaskDescription taskDescription )
    {
        if ( file == null )
            throw new java.lang.NullPointerException( "The file provided in a call to createBufferedImage() was null." );
         
        try
        {
            return createBufferedImage( createImage( file, taskDescription ) );
        }
        catch ( Exception e )
        {
           throw new NonReportedException( Strings.Get( "ImageUtilities.UnsupportedFileError", file.getName() ) );
        }
    }
    
    public static BufferedImage createBufferedImage( URL url )
    {
        return createBufferedImage( url, null );
    }
    
    /**
     * A null URL throws NullPointerException; read failures are logged by createImage and end in
     * null.
     */
    public static BufferedImage createBufferedImage( URL url, TaskDescription taskDescription )
    {
        if ( url == null )
            throw new java.lang.NullPointerException( "The url provided in a call to createBufferedImage() was null." );

        return createBufferedImage( createImage( url, taskDescription ) );
    }
    
    /**
     * Loads as createImage(String), so an unknown path or URL propagates its RuntimeException,
     * then normalizes the result.
     */
    public static BufferedImage createBufferedImage( String fileName )
    {
        return createBufferedImage( createImage( fileName ) );
    }
    
    public static Image createImage( URL url )
    {
    	return createImage( url, null );
    }
    
    public static Image createImage( URL url, TaskDescription td )
    {
        if ( url == null )
        {
            throw new java.lang.NullPointerException( "The url provided in a call to createImage() was null." );
        }
        
        try
        {
            return downloadImage( url, td );
        }
        catch ( Exception e )
        {
            System.err.println( "The following error occurred while trying to create the image \""+url+"\"" );
            ErrorManager.println( e );
            return null;
        }
    }
    
    /**
     * Returns every constructed toolkit that itself lists the suffix, in construction order. It
     * ignores the registry's preference order and the alias map, and gives an empty array for a
     * null or empty suffix or before initialize().
     */
    protected static ImageToolkit[] getReadableToolkits( String suffix )
    {
       Iterator<ImageToolkit> iter = allToolkits.iterator();
       Vector<ImageToolkit> returnValue = new Vector<ImageToolkit>();
       while( iter.hasNext() )
       {
           ImageToolkit t = iter.next();
           if( supportsReadingFileType( t, suffix ) )
           {
               returnValue.add( t );
           }
       }
       return returnValue.toArray( new ImageToolkit[ returnValue.size() ] );
    }
    
   
   /**
    * Searches like the File overload, but the suffix is not lowercased, so "JPG" misses both the
    * aliases and the registry and falls back to all toolkits, as a null suffix does. Toolkits get
    * a null task description. When none decodes the data, a message is printed and null is
    * returned.
    */
   public static Image createImage( byte[] data, String suffix )
   {
   	initialize( false );
        
        ImageToolkit[] toolkits = null;
        
        if ( suffix != null )
        {
        	if ( suffixMap.containsKey( suffix ))
            {
                suffix = suffixMap.get( suffix );
            }
            
            if ( readingMap.containsKey( suffix ))
            {
                toolkits = readingMap.get( suffix );
            }
        }
        
        if ( toolkits == null )
        {
        	if ( imageOutput == true )
        		System.out.println( "\t... used all toolkits (\""+suffix+"\")" );
            
            toolkits = allToolkits.toArray( new ImageToolkit[ allToolkits.size() ] );
        }
        
      for( int toolkitIndex = 0; toolkitIndex < toolkits.length; toolkitIndex++ )
      {
         ImageToolkit toolkit = toolkits[ toolkitIndex ];
            
            try
            {
                Image image = toolkit.createImage( data, suffix, null );
                
                if (image == null)
                	continue;

            if ( imageOutput == true )
            		System.out.println( " ... used " + toolkit.getClass().getName() + " to read a byte array (of type \""+suffix+"\")" );
                
                return image;
            }
            catch( Throwable t )
            {
                if( imageOutput == true )
                {
            		System.err.println( " ... the " + toolkit.getClass().getName() + " failed to read a byte array (of type \""+suffix+"\")" );
            }
        }
      }
        
      System.err.println( "There were no toolkits available to read this image." );
      
      return null;
   }
    
    
    /**
     * Loads through createImage(URL), so a null URL throws NullPointerException, and an image that
     * cannot be read gives null instead of an empty icon.
     */
    public static javax.swing.ImageIcon getIcon( URL iconPath )
    {
        Image image = createImage( iconPath );
        if( image == null ) {
            return null;
        }
        
        return new ImageIcon( image );
    }
    
    /**
     * Draws bi through a transform into a new, non-pooled TYPE_INT_ARGB image of the same size; bi
     * itself is not modified.
     */
    public static BufferedImage flipHorizontal( BufferedImage bi )
    {
        BufferedImage bi2 = createBufferedImage( bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
      
        Graphics2D g = bi2.createGraphics();
      
        //get an affine transform that maps three corners of the image onto their mirrored positions
        AffineTransform transform = AffineTransformUtils.createTransform( new Point( 0, 0 ), new Point( bi.getWidth(), 0 ),
                                                                        new Point( 0, bi.getHeight() ), new Point( bi.getWidth(), 0 ),
                                                                        new Point( 0, 0 ), new Point( bi.getWidth(), bi.getHeight() ) );
      
        g.setTransform( transform );
        g.drawImage( bi, 0, 0, null );
        g.dispose();
      
        return bi2;
    }

    /**
     * Draws bi into a pooled, cleared TYPE_INT_ARGB image of the same size; the source is
     * untouched and the caller owns the result.
     */
    private static BufferedImage convertToIntImage( BufferedImage bi )
    {
        BufferedImage d = checkoutImage( bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
        
        Graphics2D g = d.createGraphics();
        g.drawImage( bi, 0, 0, null );
        g.dispose();
        
        return d;
    }
    
    /**
     * One tracker, with a throwaway Canvas as its component, is shared by all callers. Every use
     * synchronizes on it, so concurrent loads under id 0 do not interleave their waits and
     * removals.
     */
    private static MediaTracker mediaTracker = new MediaTracker( new Canvas() );
    
    /**
     * null gives null. A BufferedImage of a standard type is returned unchanged if already
     * TYPE_INT_ARGB, and as a pooled ARGB copy otherwise. TYPE_CUSTOM BufferedImages and other
     * Images go to ImageLoader first. If that throws, the MediaTracker fallback waits for a full
     * load and draws the image at its natural size into a pooled ARGB image.
     */
    public static BufferedImage createBufferedImage( Image image )
    {
        if ( image == null )
        {
            return null;
        }
        else if ( image instanceof BufferedImage == true && ((BufferedImage) image).getType() != BufferedImage.TYPE_CUSTOM )
        {
           BufferedImage bi = (BufferedImage) image;
          
          if ( bi.getType() != BufferedImage.TYPE_INT_ARGB )
          {
             bi = convertToIntImage( bi );
          }
            return bi;
        }
        
        int w = -1;
        int h = -1;
        
        // The class-name check only prints a warning with a stack trace; processing continues.
        if(
        	image.getClass().getName().indexOf( "apple.awt.CImage" ) != -1 )
        {
        	System.err.println( "ImageUtilities was passed an apple.awt.CImage.  This usually causes a fatal system error." );
        	ErrorManager.println( new Exception( "Dump Stack" ) );
        }
        
        try
        {
        	return ImageLoader.createImage( image );
        }
        catch( Throwable t )
        {
        	// fall back to loading through the MediaTracker
        }
        
        
        BufferedImage bi;
        
      synchronized ( mediaTracker )
      {
		        mediaTracker.addImage( image, 0 );
		
		        try
		        {
		           // waitForAll blocks until the image has loaded or failed. An interruption is
		           // printed and processing goes on with whatever size the image then reports, and
		           // removal in finally keeps the shared tracker from accumulating images.
		           mediaTracker.waitForAll();
		        }
		        catch ( InterruptedException ie )
		        {
		        	System.err.println( ie );
		        	System.err.println( "Cause: " + ie.getCause() );
		        	System.err.println( "Message: " + ie.getMessage() );
		        	
		        	ie.printStackTrace();
		        }
		        finally
		        {
		           mediaTracker.removeImage( image );
		        }
		       
		       
		        w = image.getWidth( null );
		        h = image.getHeight( null );
				        
				bi = checkoutImage( w, h, BufferedImage.TYPE_INT_ARGB, true ); 
				
		        Graphics2D g = bi.createGraphics();
		        g.drawImage( image, 0, 0, w, h, null );
		        g.dispose();
      }
        
        return bi;
    }

    
    
    /**
     * Both views are created lazily, cached for the class's lifetime, and accessed without
     * synchronization.
     */
    static FileView fileView = null;
    static FileSystemView fileSystemView = null;
    
	   /**
	    * Systems other than Mac get a warning and a stack dump, but the lookup still proceeds. The
	    * look-and-feel's FileChooserUI class is instantiated reflectively, first through a
	    * no-argument constructor and then through one taking a JFileChooser; if the second
	    * succeeds, its view replaces the first. When both fail, a fresh JFileChooser's
	    * getFileView() result is used. Whatever is found is cached.
	    */
	   private static FileView getFileView()
	   {
       if( !OSTricks.usingMac ) {
	   		System.err.println( "Calling ImageUtilities.getFileView from unneeded system." );
	   		Thread.dumpStack();
       }
	   		
		   if ( fileView == null )
		   {
		   	try
		   	{
		         String name = (String) UIManager.getDefaults().get( "FileChooserUI" );
		   		
		   		Class<?> chooserClass = Class.forName( name );
		         
		   		try
		   		{
		   			Constructor<?> constructor = chooserClass.getConstructor( new Class<?>[] {} );
		   			
		   			FileChooserUI ui = (FileChooserUI) constructor.newInstance( new Object[] {} );
		   			
		   			fileView = ui.getFileView( null );
		   		}
		   		catch( Throwable t ){}
				
		   		try
		   		{
		   			if( OSTricks.getOS() == OSTricks.WIN_VISTA && Debugger.isDebugging() ) {
						     Thread.dumpStack();
					     }
				     
		   			JFileChooser chooser = new JFileChooser();
		   			Constructor<?> constructor = chooserClass.getConstructor( new Class[] { chooser.getClass() } );
					
		   			FileChooserUI ui = (FileChooserUI) constructor.newInstance( new Object[] { chooser } );
		   			
		   			fileView = ui.getFileView( null );
		   		}
		   		catch( Throwable t ){}
		   	}
		   	catch( ClassCastException e )
		   	{
			         // Reached when the UIManager value is not a String; the class actually stored
			         // is printed.
			         System.err.println( "UIManager.getDefaults().get(\"FileChooserUI\").getClass().getName()="+
			        		 				UIManager.getDefaults().get( "FileChooserUI" ).getClass().getName() );
		   	}
		   	catch( NullPointerException e )
		   	{
			         // Reached when no FileChooserUI entry exists, since Class.forName then
			         // receives null.
			         System.err.println( "(UIManager.getDefaults().get(\"FilerChooserUI\")==null) => "+(UIManager.getDefaults().get("FileChooserUI") == null));
		   	}
		   	catch( Throwable t )
		   	{
			         ErrorManager.println( t );
		   	}
			   
		   	if ( fileView == null )
		   	{
				     if(OSTricks.getOS() == OSTricks.WIN_VISTA  && Debugger.isDebugging() ) {
					     Thread.dumpStack();
				     }
		      
					  JFileChooser t = new JFileChooser();
					  fileView = t.getFileView();
		   	}
		   }
		
		   return fileView;
	   }
	   
	   /**
	    * Caches the platform FileSystemView on first use; unsynchronized, like the file view.
	    */
	   private static FileSystemView getFileSystemView() {
		   if( fileSystemView == null ) {
			   fileSystemView = FileSystemView.getFileSystemView();
		   }
		   return fileSystemView;
	   }
	   
   /**
    * Returns a system specific icon for the file.  There is no guarantee this method will return any
    * icon what so ever.
    */
   public static BufferedImage getFileIconImage( File file ) {
      // Null, missing or unreadable files give null. Sources are tried in order and the first
      // non-null image wins: on Linux the desktop's icon file; on Windows the native WinJNI icon,
      // then the shell folder's large icon; on Mac MacMiscIO, loaded by reflection. Last comes the
      // Swing file view or FileSystemView icon, painted into a pooled ARGB image. A Linux failure
      // falls through to that last step.
      if( file == null || !file.exists() || !file.canRead() )
      {
         return null;
      }
      
      if( OSTricks.usingLinux )
      {
    	  // we're Linux specific
    	  try {
    		  String iconPath = LinuxJNI.getIconPathForFile( file.getAbsolutePath() );
    		  // An SVG icon is rasterized at 64x64 first; if that fails or yields null, the
    		  // generic decoder below gets the same file. createBufferedImage(File) reports
    		  // failures as NonReportedException, which the outer catch prints.
    		  if( iconPath != null && iconPath.length() > 0 ) {
    			  File f = new File( iconPath );

    			  String ext = MiscIO.getSuffix( f.getName(), true );
    			  if( ext.equals( "svg" ) ) {
    				  try {
    					  SVGRasterizer rasterizer = new SVGRasterizer( f );
    					  BufferedImage bi = rasterizer.getImage( 64, 64 );
    					  if( bi != null ) {
    						  return bi;
    					  }
    				  } catch( Exception e ) {
    					  
    				  }
    			  }

    			  BufferedImage image = createBufferedImage( f );

    			  if( image != null ) {
    				  return image;
    			  }
    		  }
    	  } catch( Exception e ) {
    		  ErrorManager.println( e );
    	  }
      }
      
      if ( OSTricks.usingWindows == true )
      {
      	try
      	{
      		// Native icon lookup failures are printed only while debugging, then the shell-folder
      		// route is tried.
      		BufferedImage bi = WinJNI.getIcon( file );
      		
      		if ( bi != null )
      		{
      			return bi;
      		}
      	}
      	catch( Throwable e )
      	{
      		if ( Debugger.isDebugging() == true )
      			ErrorManager.println( e );
      	}
      	
         // get access to the shell icon
         // the accessor is a sun class and the class doesn't exist on other 
         // machines, hence the dynamic get
         try {
             Class<?> shellFolderClass = Class.forName("sun.awt.shell.ShellFolder");
             Method getShellFolderMethod = shellFolderClass.getMethod("getShellFolder",File.class);
             Object shellFolder = getShellFolderMethod.invoke(null,file);
             Method getIconMethod = shellFolderClass.getMethod("getIcon",boolean.class);
             // getIcon(true) asks the shell folder for the large icon; any reflective failure is
             // swallowed by the empty catch.
             Image image = (Image) getIconMethod.invoke(shellFolder,Boolean.TRUE);
             if( image != null ) {
                 if( image instanceof BufferedImage ) {
                     BufferedImage bi = (BufferedImage) image;
                     // Scaling to its own size returns bi itself, so bi2 == bi here, and copy()
                     // produces a separate ARGB image instead of handing out the shell's image
                     // object.
                     BufferedImage bi2 = createScaledImage( bi, bi.getWidth(), bi.getHeight(), true, false ); 
                     if( bi2 == bi ) {  
                         bi2 = copy( bi );
                     }
                     return bi2;
                 } else {
                     return createBufferedImage( image );
                 }
             }
         }
         catch( Exception e ) {
         }
      }
      else if( OSTricks.usingMac == true )
      {
      	try
      	{
      		// The Mac helper's static getFileIconImage is invoked reflectively; any failure falls
      		// through to the view lookup.
      		Class<?> macClass = Class.forName( "com.t4l.mac.MacMiscIO" );
      		Method getIconImageMethod = macClass.getMethod( "getFileIconImage", new Class[] { File.class } );
      		
      		Image image = (Image) getIconImageMethod.invoke( null, new Object[] { file } );
      		
      		if ( image != null )
      		{
      			return createBufferedImage( image );
      		}
      	}
      	catch( Exception e ) {}
      }
      
      
      // finally, look up the icon from the view
      Icon icon = null;
      
      try
      {
      	// Mac uses the look-and-feel file view from getFileView; other platforms use
      	// FileSystemView.getSystemIcon. Exceptions leave icon null, which ends in a null result.
      	if ( OSTricks.usingMac == true )
      	{
      		icon = getFileView().getIcon( file );
      	} else {
      		icon = getFileSystemView().getSystemIcon( file );
      	}
      }
      catch( Exception e )
      {
    	  
      }
      
      if ( icon == null )
         return null;
      
      int w = icon.getIconWidth();
      int h = icon.getIconHeight();
      
      // The icon is painted at its natural size into a pooled, cleared ARGB image; the caller owns
      // it.
      BufferedImage bi = checkoutImage( w, h, BufferedImage.TYPE_INT_ARGB, true ); 
      
      Graphics2D g = bi.createGraphics();
      icon.paintIcon( null, g, 0, 0 );
      g.dispose();
      
      return bi;
      
   }
    

   public static ImageIcon getPreviewIcon( File file )
   {
   	// Wraps getPreviewImage; null when no preview can be produced.
   	BufferedImage preview = getPreviewImage( file );
   	
   	if ( preview != null )
   	{
   		return new ImageIcon( preview );
   	}
   	
   	return null;
   }
   
   public static File getPreviewFileFromT4LFile( File file )
   {
   	// Converts the file to a URL; a malformed URL is printed and gives null.
   	try
   	{
			return getPreviewFileFromT4LFile( file.toURI().toURL() );
		}
		catch ( MalformedURLException e )
		{
			e.printStackTrace();
		}
		
   	return null;
   }
   
   public static File getPreviewFileFromT4LFile( URL url )
   {
   	// Extracts the container's "preview.png" entry into a temp file; null if the entry is missing
   	// or unreadable.
   	return getXMLZipEntryAsFile( url, "preview.png" );
   }
   
   public static BufferedImage getPreviewImage( File file )
   {
   	// Directories give null. A URL conversion failure becomes IllegalArgumentException with the
   	// cause attached.
   	if ( file.isDirectory() )
   	{
   		return null;
   	}
   	
   	try
   	{
			return getPreviewImage( file.toURI().toURL() );
		}
		catch ( MalformedURLException e )
		{
			IllegalArgumentException e2 = new IllegalArgumentException();
			e2.initCause( e );
			throw e2;
		}
   }
   
   /**
    * Tries in order: an embedded "preview.png", then "preview.jpg", in an XML-zip container; for
    * .jpg/.jpeg URLs the JPEG's own thumbnail; then a proportionally scaled copy fitting
    * JFileChooserImagePreview's width and height, or the full image when it is already smaller in
    * both dimensions. As a last resort it loads the full image, unless the pixel limit or an
    * unsupported suffix says otherwise. Each container lookup opens the URL anew.
    */
   public static BufferedImage getPreviewImage( URL url )
   {
   	String suffix = MiscIO.getSuffix( url.toString(), true );
   	
   	BufferedImage bi;
   	
   	bi = getXMLZipEntryAsImage( url, "preview.png" );
   	
   	if ( bi != null )
   	{
   		return bi;
   	}
   	
   	bi = getXMLZipEntryAsImage( url, "preview.jpg" );
   	
   	if ( bi != null )
   	{
   		return bi;
   	}
   	
   	try
   	{
   		if ( "jpeg".equals( suffix ) || "jpg".equals( suffix ) )
   		{
   			InputStream in = null;
   			try
   			{
   				in = url.openStream();
   				
   				// The anonymous subclass overrides processException with an empty body, so errors
   				// the parser reports through it are dropped; getThumbnail may still return null.
   				JPEGMetaData metaData = new JPEGMetaData( in, true )
				   	{
				         @Override
				         protected void processException( Exception e, String marker )
				         {
				         }
				   	};
   				
   				BufferedImage jpegThumb = metaData.getThumbnail();
   				
   				if ( jpegThumb != null )
   				{
   					return jpegThumb;
   				}
   			}
   			finally
   			{
   				try
   				{
   					if ( in != null )
   						in.close();
   				}
   				catch( IOException e ){}
   			}
   		}
   	}
   	catch( Exception e )
   	{
   		// Thumbnail failures are printed without reaching the user, and the scaling step runs
   		// next.
   		System.err.println( "The following error occurred while creating a thumbnail for \""+url.toString()+"\", but it was not presented to the user." );
   		ErrorManager.println( e );
   	}
   	
   	Dimension maxSize = new Dimension( JFileChooserImagePreview.width, JFileChooserImagePreview.height );
   	
      try
      {
      	Dimension originalSize = readImageDimensions( url );
      	
      	if ( originalSize != null )
      	{
      		Dimension destSize = Scaling.scaleDimensionsProportionally( originalSize, maxSize );
      		
      		// Both dimensions must be smaller for the unscaled load; if either one already reaches
      		// the target, Scaling.scale produces the copy.
      		if ( originalSize.width < destSize.width && originalSize.height < destSize.height )
      		{
      			// scaling would make it bigger
      			return createBufferedImage( url );
      		}
      		
         	BufferedImage scaledCopy = Scaling.scale( url, BufferedImage.TYPE_INT_ARGB, destSize );
         	
         	if ( scaledCopy != null )
         	{
         		return scaledCopy;
         	}
         }
      }
      catch ( RuntimeException e )
      {
      	// A RuntimeException from reading the size or scaling is rethrown with the URL in its
      	// message and the original as its cause.
      	RuntimeException e2 = new RuntimeException( "An error occurred scaling "+url.toString() );
      		e2.initCause( e );

      	throw e2;
      }
      
      Dimension imageSize = readImageDimensions( url );
      // Reached only when the dimensions could not be read or scaling returned null. A known size
      // above this pixel count gives no preview: 1000 x 800 = 800000 is rejected, while 1024 x 768
      // = 786432 passes. An unknown size skips the check.
      long maxPixels = 793100;
      // images with more pixels than this get no preview
      if( imageSize != null && imageSize.width * imageSize.height > maxPixels )
      {
    	  return null;
      }
      
      // The suffix must be registered for reading before the full image is decoded.
      if ( accepts( url ) == false )
      {
      	return null;
      }
      
   	return createBufferedImage( url );
   }
   
   
   
   public static BufferedImage getLargePreviewImageFromT4LFile( File file )
   {
      try {
          URL url = file.toURI().toURL();
          return getLargePreviewImageFromT4LFile( url );
      } catch( MalformedURLException e ) {
          return null;
      }
   }
   public static BufferedImage getLargePreviewImageFromT4LFile( URL url )
   {
   	BufferedImage bi;
   	
   	// Only the "large_preview.png" entry is consulted; null when it is absent or cannot be
   	// decoded.
   	bi = getXMLZipEntryAsImage( url, "large_preview.png" );
   	
   	if ( bi != null )
   	{
   		return bi;
   	}
   	
   	return null;
   }
   
   /**
    * The URL's stream is wrapped in XMLZipInputStream before ZipInputStream reads entries. Entries
    * are scanned in order until one's name equals name exactly, case included; none gives null,
    * with both streams still closed in finally. The entry is copied to a temp file named after it
    * and keeping its suffix, which is left for the caller. An IOException gives null.
    */
   public static File getXMLZipEntryAsFile( URL url, java.lang.String name  )
   {
   	InputStream in = null;
      ZipInputStream zipIn = null;
      
      File returnValue = null;
      
      
    	try
    	{
            in = url.openStream();
            
            zipIn = new ZipInputStream( new XMLZipInputStream( in ) );
            
            ZipEntry e = zipIn.getNextEntry();

            int ctr = 0;
            
            while( e != null && e.getName().equals( name ) == false )
            {
               e = zipIn.getNextEntry();
               ctr++;
            }
            
            if ( e == null )
            {
               return null;
            }
            
				String type = MiscIO.getSuffix( e.getName() );

				// File.createTempFile needs a prefix of at least three characters, and the entry
				// name without its suffix is used as that prefix.
				returnValue = java.io.File.createTempFile( MiscIO.getFileNameWithoutSuffix( e.getName() ), "."+type );
            
				java.io.OutputStream fileOut = null;
            
    			try
    			{
    		         fileOut = new FileOutputStream( returnValue );

                    byte[] buffer = new byte[ 4096 ];
                  
                    int len;
                  
                    // ZipInputStream.read returns -1 at the end of the current entry, so only that
                    // entry's bytes are copied.
                    while( ( len = zipIn.read( buffer ) ) > 0 )
                    {
                        fileOut.write( buffer, 0, len );
                    }
    			}
    			finally
    			{
    				if ( fileOut != null )
    				{
    					try
    					{
    						fileOut.close();
    					}
    					catch( Throwable t ){}
    				}
    			}
    	}
    	catch( java.io.IOException e )
    	{
    		returnValue = null;
    	}
    	finally
    	{
    		if( zipIn != null )
    		{
                try {
                    zipIn.close();
                }
                catch( Throwable t ){}

            }
            
            if( in != null )
            {
                try {
                    in.close();
                }
                catch( Throwable t ){}

            }
    	}
    	
    	return returnValue;
   }
   
   /**
    * Scans entries like getXMLZipEntryAsFile, buffers the matching entry in memory, then decodes
    * it with the entry's suffix as the type hint. A missing entry, an IOException or an
    * undecodable entry all give null.
    */
   public static BufferedImage getXMLZipEntryAsImage( URL url, String name )
   {
   	InputStream in = null;
      ZipInputStream zipIn = null;
      
      BufferedImage returnValue = null;
      
    	try
    	{
            in = url.openStream();
            
            zipIn = new ZipInputStream( new XMLZipInputStream( in ) );
            
            ZipEntry e = zipIn.getNextEntry();

            int ctr = 0;
            
            while( e != null && e.getName().equals( name ) == false )
            {
               e = zipIn.getNextEntry();
               ctr++;
            }
            
            if ( e == null )
            {
               return null;
            }
            
            long size = e.getSize();
				String type = MiscIO.getSuffix( e.getName() );
            
            // getSize() returns -1 when the entry header does not state the size; the buffer then
            // starts at its default capacity and grows, otherwise it is presized to the entry.
            ByteArrayOutputStream out = 
            	size <= 0 ? 
            		new ByteArrayOutputStream() : 
            		new ByteArrayOutputStream( (int) size );
            
                try {
                    byte[] buffer = new byte[ 4096 ];
                  
                    int len;
                  
                    while( ( len = zipIn.read( buffer ) ) > 0 )
                    {
                        out.write( buffer, 0, len );
                    }
                } finally {
                	out.close();
                }
                
                returnValue = createBufferedImage( out.toByteArray(), type );
    	}
    	catch( java.io.IOException e )
    	{
    	}
    	finally
    	{
    		if( zipIn != null )
    		{
                try {
                    zipIn.close();
                }
                catch( Throwable t ){}

            }
            
            if( in != null )
            {
                try {
                    in.close();
                }
                catch( Throwable t ){}

            }
    	}
    	
    	return returnValue;
   }
   
   
   
   
   
   
   
   // image factory
   static com.t4l.image.ImageFactory imageFactory = new com.t4l.image.ImageFactory();
   
   public static BufferedImage checkoutImage( int w, int h )
   {
       // Delegates to the shared ImageFactory, which chooses the image type.
       return imageFactory.checkoutImage( w, h );
   }
   
   public static BufferedImage checkoutImage( int w, int h, int type  )
   {
       // clear is false, so the returned pixels may still hold whatever an earlier user drew.
       return imageFactory.checkoutImage( w, h, type, false );
   }
   
   public static BufferedImage checkoutAnyImage( int w, int h, int type, boolean clear )
   {
       return imageFactory.checkoutAnyImage( w, h, type, clear );
   }
   
   /**
    * Updated by the Debugger listener registered below; gates the diagnostic prints in the reading
    * methods and stays false until the IMAGE_OUTPUT mask changes.
    */
   private static boolean imageOutput = false;
   
   /**
    * Set only by initialize() when a display exists; null in headless mode and before
    * initialization.
    */
   static GraphicsConfiguration gc;
   
   static
   { 
      // The listener refreshes imageOutput from the IMAGE_OUTPUT mask each time the debugger state
      // changes.
      Debugger.addStaticChangeListener( new ChangeListener(){
         public void stateChanged( ChangeEvent e )
         {
            imageOutput = Debugger.getMask( Debugger.Mask.IMAGE_OUTPUT );
         }
      });
      
      // qualityHints and previewHints are declared further down without initializers, so the
      // values assigned here stand; static initializers run in text order, and an initializer
      // there would overwrite them.
      qualityHints = getRenderingHints( true );
      previewHints = getRenderingHints( false );
    }
   public static BufferedImage createBufferedImage( int width, int height, int type, boolean alphaPremultiply )
   {
         // Creates a new MutableBufferedImage, not taken from the pool; with checkOS false,
         // prepImageForTiger returns immediately.
         BufferedImage bi = new MutableBufferedImage( width, height, type );
         prepImageForTiger( bi, false );
         return bi;
   }
   
   public static BufferedImage checkoutImage( int w, int h, int type, boolean clear )
   {
      // Delegates to the pool with the caller's clear flag; pair each checkout with checkinImage
      // once the image is no longer used.
      return imageFactory.checkoutImage( w, h, type, clear );
   }
   
   /**
    * Acts only when checkOS is true and the system is Tiger; it then writes pixel (0,0) back with
    * its own value. A null image is ignored.
    */
   public static void prepImageForTiger( BufferedImage image, boolean checkOS )
   {
	   if ( checkOS == false )
	   {
		   return ;
	   }
	   
	   if ( OSTricks.usingTiger == false )
	   {
		   return ;
	   }
	   
       if ( image == null )
           return;
       
       image.setRGB( 0, 0, image.getRGB( 0, 0 ) );
   }
   
   public static void checkinImage( BufferedImage image )
   {
      // Hands the image back to imageFactory, the pool that checkoutImage draws from.
      imageFactory.checkinImage( image );
   }
   
    
    /**
     * Proportional mode uses the smaller of the two ratios. 400x200 into 100x100 gives ratios 0.25
     * and 0.5, so the result is 100x50. Otherwise the image is stretched to exactly width x
     * height. Results are clamped to at least 1x1, so 1000x1 into 100x100 gives 100x0, clamped to
     * 100x1. The destination is a pooled ARGB image.
     */
    public static BufferedImage createScaledImage( BufferedImage bi, int width, int height, boolean proportional, boolean checkInOriginalImage )
    {
        int nw = width;
        int nh = height;
      
        int w = bi.getWidth();
        int h = bi.getHeight();
      
        if ( proportional == true )
        {
            double wratio = (nw * 1.0) / (w * 1.0);
            double hratio = (nh * 1.0) / (h * 1.0);

            double ratio = Math.min( wratio, hratio );

            nw = (int) (w * ratio);
            nh = (int) (h * ratio);
        }
      
        // A target equal to the current size returns bi itself, and it is not checked in even when
        // checkInOriginalImage is true.
        if ( nw == w && nh == h )
        {
         return bi;
        }

        if ( nw < 1 )
            nw = 1;

        if ( nh < 1 )
            nh = 1;

        BufferedImage dest = checkoutImage( nw, nh, BufferedImage.TYPE_INT_ARGB, true );
      
        Scaling.scale( bi, dest );
      
        if ( checkInOriginalImage )
            checkinImage( bi );

        return dest;
    }
   
   
   
   
   
   
   
   
    // Methods frequently used for converting images
    public static RenderingHints qualityHints;
    public static RenderingHints previewHints;
    
    /**
     * Builds a fresh RenderingHints each call: quality mode turns on antialiasing, dithering,
     * quality rendering and bilinear interpolation; preview mode picks the speed settings and
     * nearest-neighbour interpolation.
     */
    public static RenderingHints getRenderingHints( boolean quality )
    {
        RenderingHints h = null;
      
        if ( quality )
        {
            h = new RenderingHints( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
            h.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            h.put( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
            h.put( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE );
            h.put( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            h.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            h.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            h.put( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );
            h.put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            h.put( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        }
        else
        {
            h = new RenderingHints( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED );
            h.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            h.put( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED );
            h.put( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE );
            h.put( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
            h.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            h.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED );
            h.put( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE );
            h.put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
            h.put( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
        }
      
        return h;
    }
    
    
    
    public static Dimension readImageDimensions( File file )
    {
    	try
    	{
			// A URL conversion failure becomes IllegalArgumentException with the cause attached.
			return readImageDimensions( file.toURI().toURL() );
		}
		catch ( MalformedURLException e )
		{
			IllegalArgumentException e2 = new IllegalArgumentException( e );

			throw e2;
		}
    }
    
    public static Dimension readImageDimensions( URL url )
    {
        try
        {
            // Any exception from ImageSize.get is printed and turned into null, which callers
            // treat as an unknown size.
            return ImageSize.get( url );
        }
        catch( Exception ex )
        {
            ErrorManager.println( ex );
            return null;
        }
    }
    
      
      
	/**
	 * Copies the given rectangle of the source image into a newly checked-out image.
	 * 
	 * @param source the image to copy from
	 * @param r the area to copy
	 * @return the copied area
	 */
	public static BufferedImage getSubimage( BufferedImage source, Rectangle r)
	{
		// The destination comes from checkoutImage(w, h) with the factory's default type. Rows
		// move as int data elements, so both rasters must store one int per pixel, and r must lie
		// inside the source. Unlike BufferedImage.getSubimage, the result does not share pixels
		// with source.
		BufferedImage dest = checkoutImage( r.width, r.height );
      
      int[] row = Closet.getIntArray( r.width );
      // Source row y lands on destination row y - r.y; for r = (10, 20, 5, 3), source rows 20 to
      // 22, columns 10 to 14, fill destination rows 0 to 2.
      for( int y = r.y; y < r.y+r.height; y++ )
      {
         source.getRaster().getDataElements( r.x, y, r.width, 1, row );
      	dest.getRaster().setDataElements( 0, y-r.y, r.width, 1, row );
      }
      Closet.putIntArray( row );
		
		return dest;
	}      
}
