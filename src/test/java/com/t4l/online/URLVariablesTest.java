/*
 * Checks how `URLVariables` encodes form values into an Apache Commons HttpClient `RequestEntity`,
 * and how `OnlineApp` reads a server answer's bytes as XML. With only string values, the body is
 * URL-encoded form data in the order the values were added. Adding a file value switches the body
 * to multipart form data, while `toString` still lists only the string value. The last test feeds
 * ISO-8859-1 bytes that declare that encoding and expects the accented text to come back intact.
 */
package com.t4l.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.junit.Test;

import com.t4l.Application;

public class URLVariablesTest {

	@Test
	public void formBodyEncodesStringVariablesInOrder() throws Exception {
		URLVariables vars = new URLVariables();
		vars.addValue(new URLVariables.StringVariable("title", "My story & me"));
		vars.addValue(new URLVariables.StringVariable("pages", "3"));
		RequestEntity entity = vars.toRequestEntity();
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", entity.getContentType());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeRequest(out);
		// Spaces become '+' and '&' becomes %26, so the ampersand in the title is not read as a
		// field separator; the fields keep the order in which they were added.
		assertEquals("title=My+story+%26+me&pages=3", out.toString("UTF-8"));
	}

	@Test
	public void fileVariableMakesMultipartBodyWithEveryPart() throws Exception {
		File file = File.createTempFile("upload", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		URLVariables vars = new URLVariables();
		vars.addValue(new URLVariables.StringVariable("title", "Pond"));
		vars.addValue(new URLVariables.FileVariable("image", "pond.png", file));
		RequestEntity entity = vars.toRequestEntity();
		assertTrue(entity.getContentType().startsWith("multipart/form-data"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeRequest(out);
		// ISO-8859-1 maps each byte to exactly one character, so the binary file bytes cannot
		// break the decoding of the body.
		String body = out.toString("ISO-8859-1");
		assertTrue(body.contains("name=\"title\""));
		assertTrue(body.contains("filename=\"pond.png\""));
		// `toString` leaves the file variable out and gives only the string value.
		assertEquals("title=Pond", vars.toString());
	}

	@Test
	public void serverAnswerIsReadInTheEncodingItDeclares() throws Exception {
		OnlineApp online = new OnlineApp(new Application() {}, "www", "example.org", "k12", "ann", "pw", null);
		byte[] body = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><k12><title>Caf\u00e9 \u00e0 la mer</title></k12>"
				.getBytes("ISO-8859-1");
		// The é and à are single bytes in ISO-8859-1 and are not valid UTF-8 on their own, so this
		// passes only if the encoding declared in the XML header is used.
		assertEquals("Caf\u00e9 \u00e0 la mer", online.parseBuffer(body).getDocumentElement().getTextContent());
	}
}
