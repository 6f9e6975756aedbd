package com.t4l.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.XMLEventReader2;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

public class StaxFactory
{
	/**
	 * Lazily built under a lock and shared by all callers; it is fully set up before any caller
	 * gets it.
	 */
	private static XMLInputFactory2 _inputFactory;
	private static XMLOutputFactory2 _outputFactory;
	
	// ================================================================
	/** Get a XMLEventReader on some input stream. */
	public static XMLEventReader getEventReader(InputStream in)
			throws XMLStreamException
	{
		return getInputFactory().createXMLEventReader(in);
	}

	// ================================================================
	/** Get a XMLEventReader on some reader. */
	public static XMLEventReader getEventReader(Reader reader)
			throws XMLStreamException
	{
		return getInputFactory().createXMLEventReader(
				reader);
	}

	// ================================================================
	/** Get a XMLEventReader on some URL. */
	public static XMLEventReader2 getEventReader(URL url)
			throws XMLStreamException
	{
		return getInputFactory().createXMLEventReader(url);
	}

	// ================================================================
	/** Get a XMLEventReader on some file. */
	public static XMLEventReader2 getEventReader(File file)
			throws XMLStreamException
	{
		return getInputFactory().createXMLEventReader(file);
	}

	// ================================================================
	/** Get a XMLStreamReader on some URL. */
	public static XMLStreamReader2 getStreamReader(URL url)
			throws XMLStreamException
	{
		return getInputFactory()
				.createXMLStreamReader(url);
	}

	// ================================================================
	/** Get a XMLStreamReader on some file. */
	public static XMLStreamReader2 getStreamReader(File file)
			throws XMLStreamException
	{
		return getInputFactory()
				.createXMLStreamReader(file);
	}

	// ================================================================
	/** Get a XMLEventWriter on some writer. */
	public static XMLEventWriter getEventWriter(Writer writer, String encoding)
			throws XMLStreamException
	{
		return getOutputFactory().createXMLEventWriter(
				writer, encoding);
	}

	// ================================================================
	/** Get a XMLEventWriter on some stream writer. */
	public static XMLEventWriter getEventWriter(XMLStreamWriter streamWriter)
			throws XMLStreamException
	{
		return getOutputFactory().createXMLEventWriter(
				streamWriter);
	}

	// ================================================================
	/** Get an indenting XMLStreamWriter on some writer. */
	public static XMLStreamWriter getStreamWriter(Writer writer, String encoding)
			throws XMLStreamException
	{
		XMLStreamWriter streamWriter = getOutputFactory()
				.createXMLStreamWriter(writer, encoding);

		// Every writer from here is wrapped to indent its output.
		return new StaxIndentingStreamWriter(streamWriter);
	}

	// ================================================================
	// Helper methods
	// ================================================================

	private static synchronized XMLInputFactory2 getInputFactory()
	{
		if (_inputFactory != null)
		{
			return _inputFactory;
		}

		// The cast needs a StAX2 implementation on the class path, otherwise ClassCastException.
		_inputFactory = (XMLInputFactory2) XMLInputFactory.newInstance();

		// Entity replacement, external entities and DTDs are all off, so readers report entity
		// references and never load outside data.
		_inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES,
				Boolean.FALSE);
		_inputFactory.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		_inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
		
		_inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		
		// Called before preserveLocation so that setting is not undone by the speed profile.
		_inputFactory.configureForSpeed();
		
		// record locations in source document
		_inputFactory.setProperty("org.codehaus.stax2.preserveLocation", 
				Boolean.TRUE);
		return _inputFactory;
	}

	// ================================================================

	private static synchronized XMLOutputFactory2 getOutputFactory()
	{
		if (_outputFactory != null)
		{
			return _outputFactory;
		}

		_outputFactory = (XMLOutputFactory2) XMLOutputFactory.newInstance();
		// Robustness settings are applied once when the shared factory is made.
		_outputFactory.configureForRobustness();

		return _outputFactory;
	}

}
