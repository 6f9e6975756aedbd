package com.t4l.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.text.DefaultStyledDocument;

import org.junit.Test;

import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlenderDocumentParser;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/** The typed values a document file is made of. */
public class XMLUtilsTest {

	/** Encodes a value and reads it back the way a file is read: parsed into tags, then decoded. */
	private static Object roundTrip(Object value) throws Exception {
		String xml = "<key>" + XMLUtils.encode(value, null) + "</key>";
		XMLTag key = new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getTags().getTag("key");
		return XMLUtils.decode(key.getTag(0), null);
	}

	@Test
	public void coloursShapesTransformsAndStringsSurvive() throws Exception {
		assertEquals(new Color(10, 20, 30, 40), roundTrip(new Color(10, 20, 30, 40)));
		assertEquals("Tom & \"Jerry\" <3>", roundTrip("Tom & \"Jerry\" <3>"));
		// Number kinds are kept: an Integer comes back an Integer, a Float a Float.
		assertEquals(Integer.valueOf(5), roundTrip(5));
		assertEquals(Float.valueOf(2.5f), roundTrip(2.5f));
		AffineTransform t = new AffineTransform(2, 0.5, -1, 3, 10.25, -4);
		assertEquals(t, roundTrip(t));

		GeneralPath p = new GeneralPath(PathIterator.WIND_EVEN_ODD);
		p.moveTo(1, 2);
		p.lineTo(10, 2);
		p.quadTo(12, 5, 10, 8);
		p.curveTo(8, 9, 4, 9, 1, 8);
		p.closePath();
		Shape back = (Shape) roundTrip(p);
		PathIterator a = p.getPathIterator(null), b = back.getPathIterator(null);
		assertEquals(PathIterator.WIND_EVEN_ODD, b.getWindingRule());
		float[] ca = new float[6], cb = new float[6];
		for (; !a.isDone(); a.next(), b.next()) {
			assertEquals(a.currentSegment(ca), b.currentSegment(cb));
			assertArrayEquals(ca, cb, 0f);
		}
		assertTrue(b.isDone());
	}

	@Test
	public void longArrayKeepsEveryDigit() throws Exception {
		long[] ids = { 1234567890123456789L };
		assertArrayEquals(ids, (long[]) roundTrip(ids));
	}

	@Test
	public void serializedValuesReadOnlyOfTheClassesDocumentsHold() throws Exception {
		DefaultStyledDocument text = new DefaultStyledDocument();
		text.insertString(0, "Pond", null);
		DefaultStyledDocument back = (DefaultStyledDocument) roundTrip(text);
		assertEquals("Pond", back.getText(0, back.getLength()));
		try {
			roundTrip(LocalDate.of(2020, 1, 2));
			fail("a date is no value a document holds");
		} catch (InvalidClassException e) {
		}
	}

	@Test
	public void malformedXMLParsedOnItsOwnThreadIsReported() throws Exception {
		BlockingQueue<Throwable> errors = new ArrayBlockingQueue<Throwable>(1);
		ErrorHandler handler = (source, t) -> source instanceof SAXParser && errors.offer(t);
		ErrorManager.addErrorHandler(handler);
		try {
			new SAXParser(new ByteArrayInputStream("<a><b></a>".getBytes(StandardCharsets.UTF_8)), null).parse();
			assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof org.xml.sax.SAXParseException);
		} finally {
			ErrorManager.removeErrorHandler(handler);
		}
	}

	@Test
	public void offsetFromRootCountsTheNodesBefore() throws Exception {
		org.w3c.dom.Document doc = DomFactory.parse("<a><b>x</b><c/><d/></a>");
		assertEquals(3, DomUtils.getOffsetFromRoot(doc.getElementsByTagName("d").item(0)));
		assertEquals(0, DomUtils.getOffsetFromRoot(doc.getElementsByTagName("b").item(0)));
	}

	@Test
	public void emptyFileReferenceDoesNotStopResolvingTheOthers() throws Exception {
		String xml = "<document><file></file><file>/no/such/picture.png</file></document>";
		XMLTag doc = new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getTags().getTag("document");
		assertArrayEquals(new String[] { new File("/no/such/picture.png").getAbsolutePath() }, doc.resolveFiles(null));
	}

	@Test
	public void malformedValueIsSkippedAndThePageStillOpens() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("t2home").toString());
		PreferenceManager.initialize("ImageBlender Prefs.pref", "sysclock.cfg");
		File file = File.createTempFile("page", ".xml");
		file.deleteOnExit();
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<document>\n<type>canvas</type>\n"
				+ "<key>width</key><number>200.0D</number>\n<key>height</key><number>100.0D</number>\n"
				+ "<key>fill</key><color>10 twenty 30 255</color>\n"
				+ "<key>name</key><string>\"Pond\"</string>\n</document>\n";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		DocumentNode node = new ImageBlenderDocumentParser().parse(null, file, null, false);
		VisualCanvas canvas = (VisualCanvas) node;
		assertEquals(200, canvas.getWidth());
		assertEquals(100, canvas.getHeight());
		assertEquals("Pond", canvas.getName());
	}
}
