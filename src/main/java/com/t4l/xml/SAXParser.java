/*
 * Reads an XML input stream with SAX, sending DTD, content and entity-resolution callbacks to a
 * single SAXContentHandler that also holds the content listeners. parse(boolean) builds a fresh
 * reader on every call. The reader runs either on a new thread or on the caller's thread. A
 * UserCancelledException ends parsing quietly, so cancel() can stop a run through the handler
 * without reporting an error.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

//================================================================
/**
 * Master container for the SAX parsing thread.
 */
public class SAXParser
{
	SAXContentHandler contentHandler;
	InputStream inputStream;
	XMLReader parser;

	// ================================================================
	public SAXParser(InputStream in, SAXContentHandler handler)
	{
		// A null handler is replaced by a default SAXContentHandler, so the listener methods and
		// parse always have a handler to call.
		if (handler != null)
		{
			contentHandler = handler;
		}
		else
		{
			contentHandler = new SAXContentHandler();
		}
		
		inputStream = in;
	}
	
	// ================================================================
	public void setContentHandler(SAXContentHandler handler)
	{
		// Listeners added before this call stay on the old handler. parse reads this field when it
		// wires up the reader, so the swap must happen before parse to take effect.
		contentHandler = handler;
	}

	// ================================================================
	public void addContentListener(SAXContentListener listener)
	{
		contentHandler.addContentListener(listener);
	}

	// ================================================================
	public void removeContentListener(SAXContentListener listener)
	{
		contentHandler.removeContentListener(listener);
	}

	// ================================================================
	public void removeContentListeners()
	{
		contentHandler.removeContentListeners();
	}

	// ================================================================
	public void parse() throws Exception
	{
		// The default is threaded, so this returns before the document has been read and reports
		// no parse errors to the caller.
		parse(true);
	}

	// ================================================================
	public void parse(boolean threaded) throws Exception
	{
		XMLReader parser = XMLReaderFactory.createXMLReader();
        // With both features off, the reader does not include the content of external general or
        // parameter entities in the events it delivers.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The same handler fills all three roles, so DTD events, element content and entity
        // lookups all go to one object.
        parser.setDTDHandler(contentHandler);
        parser.setContentHandler(contentHandler);
        parser.setEntityResolver(contentHandler);

		if (threaded)
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{			
					try
					{
						// In the threaded case parse() returns before parsing ends, so errors go
						// to the error manager, which shows them to the user.
						parser.parse(new InputSource(inputStream));	
					}
					
					catch (UserCancelledException e)
					{
						// ignore
					}

					catch (Exception e)
					{
						ErrorManager.catchError(SAXParser.this, e);
					}
				}
			};
	
			// The thread is started and not joined; the caller learns about progress only through
			// the handler's listeners.
			Thread thread = new Thread(runnable, "XML Parser");
			thread.start();
		}
		else
		{
			try
			{
				// Here any exception other than UserCancelledException reaches the caller of
				// parse.
				parser.parse(new InputSource(inputStream));	
			}
			
			catch (UserCancelledException e)
			{
				// ignore
			}
		}
	}

	// ================================================================
	public void cancel()
	{
		try
		{
			// The handler's cancel may throw UserCancelledException itself; it is swallowed so
			// that cancel() returns normally.
			contentHandler.cancel();
		}

		catch (UserCancelledException e)
		{
			// ignore
		}
	}
}
