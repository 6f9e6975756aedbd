package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.CRC32OutputStream;
import com.t4l.io.CRCFakeOutputStream;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *	<b>Function:</b><br>
 *	A class that acts as an intermediate between resources and a
 *	ZipOutputStream.  ResourceWriters are given to this class, along
 *	with suggested resource names.  When <CODE>flush( ZipOutputStream )</CODE>
 *	is called, this class processes the ResourceWriters and sends them to the
 *	ZipOutputStream, while assigning unique resource names as necessary.
 */
public class ZipResourceManager implements ResourceManager
{
	private static final int MINIMUM_RESOURCE_KEY_ROOT_LENGTH = 2;
	
	TaskDescription taskDescription;
	boolean compareResources = true;

	public ZipResourceManager()	{}

	public ZipResourceManager( TaskDescription taskDescription )
	{
		this.taskDescription = taskDescription;
	}
	
	public ZipResourceManager(TaskDescription taskDescription,
			boolean compareResources)
	{
		this.taskDescription = taskDescription;
		this.compareResources = compareResources;
	}
	
	//Switches between store and deflate compression.
	//Defaults to deflate.
	public void setCompressionMethod( int method )
	{
		this.method = method;
	}
	
	public int getCompressionMethod( )
	{
		return method;
	}

	int resourceCount = 0;	
	private int method = DEFLATED;	//0 = Store, 8= Deflate
	
	public final static int DEFLATED=8;
    public final static int STORED=0;
    
	
	/** A placeholder to let the resource manager know that an entry name
	 * is reserved but not assigned yet.
	 */
	private static ResourceWriter placeHolder = new ResourceWriter()
	{
		public void outputResource( OutputStream out ) throws IOException
		{
			throw new UnsupportedOperationException();
		}
		
		public boolean isComparable()
		{
			return false;
		}
	};

	
	//Stores Strings	
	Vector<String> entryNames = new Vector<String>();
	
	//Stores ResourceWriters, String
	Hashtable<String, ResourceWriter> writerTable = new Hashtable<String, ResourceWriter>();
	
	//Stores Integers, String
	Hashtable<String, Number> priorityTable = new Hashtable<String, Number>();
	
	private static long idCtr = 0;
	public final long id = idCtr++;
	
	public long getID()
	{
		return id;
	}
	
	/** Write all buffered resources to the given ZipOutputStream, then
	 * clear the buffers.
	 * @param out The ZipOutputStream to write to.
	 */
	public void flush( ZipOutputStream out ) throws IOException
	{
		if(  taskDescription != null )
		{
			taskDescription.setProgress( 0, resourceCount );
			taskDescription.setIndeterminate( false );
		}
		
		int ctr = 0;
		// Each pass walks priorities 8 (ZipOutputStream.DEFLATED, the document entries) down to 0;
		// the outer loop repeats until every entry, placeholders included, has been removed.
		while( writerTable.size() != 0 )
		{
			for( int pri=8; pri >= 0; pri-- )
			{
				Integer priInt = new Integer( pri );
				Enumeration<String> keys = writerTable.keys();
				while( keys.hasMoreElements() )
				{
					Object key = keys.nextElement();
					// Keys that are in writerTable are assumed to have a priority entry too; both
					// add methods always put both together.
					if( priorityTable.get( key ).equals( priInt ) )
					{
						String name = (String)key;
						
						Object value = writerTable.get( key );
						// Placeholders only reserve a name, so they are removed without adding a
						// zip entry and without counting toward progress.
						if( value != placeHolder )
						{
							ctr++;
							ResourceWriter writer = (ResourceWriter)value;
							
							// In deflate mode the entry can be opened before the data is known;
							// stored mode has to wait until the size and CRC are computed below.
							if(method == DEFLATED)
							{
								out.putNextEntry( new ZipEntry( name ) );
							}
							//If taskDescription is null, then there is no
							//interaction with the user.
							if( taskDescription != null )
							{
								taskDescription.checkCancellation();
								taskDescription.setProgress( ctr, resourceCount );
								taskDescription.setNote( Strings.Get( "XMLZipWriter.SaveProgressWritingNote" ) + " " + name );
							}
						
							if(method == DEFLATED)
							{
								writer.outputResource( out );
							}
							else if (method == STORED)
							{
								//A stored entry needs its size and CRC before
								//it is added, so the resource is buffered first.
								
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								
								CRC32OutputStream crc = new CRC32OutputStream( bos );
								writer.outputResource( crc );
								
								bos.close();
								crc.close();
								
								byte[] bytes = bos.toByteArray();
								ZipEntry ze = new ZipEntry( name );
								ze.setMethod( STORED );
								ze.setCompressedSize( bytes.length );
								ze.setSize( bytes.length );
								ze.setCrc( crc.getChecksum() );
								out.putNextEntry( ze );
								out.write( bytes );
								
							}
							
							try
							{
								out.closeEntry();
							}
							catch( IOException ex )
							{
								System.err.println( "Error occurred while trying to close zip entry \"" + name + "\" with a " + writer.getClass().getName() );
								throw ex;
							}
						}
						// Removing the current key while enumerating a Hashtable is tolerated
						// because its key enumeration does not fail fast.
						writerTable.remove( name );
						priorityTable.remove( name );
					}
				}
			}
		}
		// The size and checksum table is cleared so resources written after this flush are not
		// treated as duplicates of entries already in the zip.
		sizeTable.clear();
	}

	/**
	 * Returns a valid unique resource name. It may modify the resource
	 * name by appending a number.  It is guaranteed that calls to
	 * this <i>and</i> {@link #addUniqueResource} will result in unique names.
	 */
	public String getUniqueResourceName( String name )
	{
		// Names are kept in upper case, so "Image.png" and "IMAGE.PNG" count as the same name.
		if( entryNames.contains( name.toUpperCase() ) )
		{
			String root;
			String suffix;
			int dot = name.lastIndexOf( "." );
			// A dot at index 0 or 1 is not treated as the start of an extension, so ".png" becomes
			// ".png 2" rather than " 2.png".
			if( dot == -1 || dot < MINIMUM_RESOURCE_KEY_ROOT_LENGTH )
			{
				root = name;
				suffix = "";
			}
			else
			{
				root = name.substring( 0, dot );
				suffix = name.substring( dot );
			}
			//Appends " " and a counter to the root, before the suffix,
			//until the name is unused.
			int ctr = 2;
			// For example "pic.png" becomes "pic 2.png", then "pic 3.png", and so on, until the
			// upper-cased form is free.
			root = root + " ";
			name = root + Integer.toString( ctr ) + suffix;
			while( entryNames.contains( name.toUpperCase() ) )
			{
				ctr++;
				name = root + Integer.toString( ctr ) + suffix;		
			}
		}
		
		entryNames.add( name.toUpperCase() );
		return name;
	}

	/**
	 * Adds a unique resource.<p>Returns a valid unique resource name may modify the
	 * resource name by appending a number.  It is guaranteed that calls to
	 * this <i>and</i> {@link #getUniqueResourceName} will result in unique names.
	 * 
	 * <p>Note that you may call this with
	 * a null ResourceWriter, to reserve a resource name.  Other addresource
	 * routines will not conflict with this name.  If writer is null, then
	 * no ZipEntry of that name will be added.
	 */
	public String addUniqueResource( String name, ResourceWriter writer )
	{
		return addUniqueResource( name, writer, 2 );
	}
	
	/** Removes all characters that either do not fit in a basic ascii string
	 * or have no place in a random, dynamically generated name string 
	 * from a given String.
	 * This always places at least <code>rsrc</code> in front of the name if it
	 * is too short.
	 * This will cap the length of the resuling string to 60 characters,
	 * including the suffix, if that is present.
	 */
	private String strip( String strIn )
	{
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < strIn.length(); i++ )
		{
			char c = strIn.charAt( i );
			int iC = c;
			// Only characters below 256 that are not a space, tab or newline are kept.
			if( iC < 256 && ! isWhitespace( c ) )
			{
				sb.append( c );
			}
		}
		String out = sb.toString();
		// Results shorter than three characters get a "rsrc" prefix, so "" becomes "rsrc" and "a"
		// becomes "rsrca".
		if( out.length() < 3 )
		{
			out = "rsrc" + out;
		}
		// The first characters are dropped, not the last, so a trailing suffix such as ".png" is
		// kept.
		if( out.length() > 60 )
		{
			out = out.substring( out.length() - 60 );
		}
		return out;
	}
	
	private boolean isWhitespace( char c )
	{
		return c == ' ' || c == '\t' || c == '\n';
	}
	
	/**
	 * Adds a unique resource at the given priority.
	 * @param priority  4 = saved earliest, 0 = saved last
	 */
	public String addUniqueResource( String name, ResourceWriter writer, int priority )
	{
		// The name is stripped before the uniqueness check, so the name that gets reserved is the
		// stripped one.
		name = strip( name );
		String key = getUniqueResourceName( name );

		// If an identical resource is already stored, its name is returned and the new writer is
		// discarded, but the unique name reserved above stays in entryNames.
		String resourcename = resourceCompare( key, writer );
		if( resourcename != null )
		{
			return resourcename;
		}
						
		if( writer == null )
		{
			writerTable.put( key, placeHolder );
		}
		else 
		{
			// Only real writers count toward resourceCount, which is the total shown as progress
			// in flush.
			resourceCount++;
			
			writerTable.put( key, writer );
		}
		
		priorityTable.put( key, new Integer( priority ) );
		return key;
	}
	
	public String addResource( String name, ResourceWriter writer )
	{
		name = strip( name );
		// Unlike addUniqueResource, this neither reserves the name in entryNames nor replaces an
		// existing entry; a second call with the same name keeps the first writer.
		if( !writerTable.containsKey( name ) )
		{
			if (writer == null)
			{
				writerTable.put(name, placeHolder);
			}
			else
			{
				resourceCount++;
				writerTable.put(name, writer);
			}
			priorityTable.put( name, new Integer( 2 ) );
		}		
		return name;
	}
	
	Hashtable<Integer, Hashtable<Long, String>> sizeTable = new Hashtable<Integer, Hashtable<Long, String>>();
	
	/**
	 * Returns the name of an earlier resource with the same byte length and CRC, or null when
	 * comparison is off, the writer cannot be compared, or the content is new.
	 */
	public String resourceCompare( String name, ResourceWriter writer )
	{
		if( !compareResources )
		{
			return null;
		}
		
		if( writer == null || !writer.isComparable() )
		{
			return null;
		}
		if( writer instanceof EncodedResourceWriter )
		{
			((EncodedResourceWriter)writer).setCachingActive( true );
		}
		try
		{
			if( taskDescription != null )
			{
				taskDescription.checkCancellation();
				if( taskDescription.isFinished() )
				{
					throw new UserCancelledException();
				}
				taskDescription.setNote( Strings.Get( "XMLZipWriter.SaveProgressComparingNote" ) + " " + name );
			}
			
			// The resource is written once here only to measure its length and checksum, so every
			// comparable writer ends up producing its output twice.
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			writer.outputResource( out );
			out.close();
			
			int size = out.size();
			Integer intKey = new Integer( size );
			Hashtable<Long, String> innerTable = sizeTable.get( intKey );
			
			if( innerTable == null )
			{
				//We defer actual writing to conserve memory.
				innerTable = new Hashtable<Long, String>();
				innerTable.put( new Long( out.getChecksum() ), name );
				
				sizeTable.put( intKey, innerTable );
			}
			else
			{
				Long longKey = new Long( out.getChecksum() );
				String v = innerTable.get( longKey );
				if( v != null )
				{
					return v;
				}
				else
				{
					innerTable.put( longKey, name );
				}
			}
		}
		catch( UserCancelledException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			return null;
		}
		return null;
	}
}
