/*
 * Starts a loopback HTTP server from the JDK's com.sun.net.httpserver package with one /xml.php
 * endpoint. It records each request body, answers listprojects queries with a fixed XML listing,
 * and answers everything else with an empty Response. `connect` logs a `Cloud` client into it. The
 * two tests check how the client turns the listing into `RemoteFile` entries, which folder becomes
 * current, and which form bodies it sends to save a file and make a folder.
 */
package com.t4l.io.remote.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteFileFactory;

/** A cloud account's folder listed from the server's answer, and a file put into the folder listed. */
public class CloudListingTest {

	/**
	 * One top category with id 7 holds a child category with id 8 and one file with id 31 and size
	 * 5; the tests expect the child and the file as entries and 7 as the current folder.
	 */
	static final String LISTING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Categories><Category>"
			+ "<id>7</id><name>My projects</name><type>pixie</type>"
			+ "<Categories><Category><id>8</id><parentId>7</parentId><type>pixie</type><name>Pond pictures</name><desc></desc></Category></Categories>"
			+ "<Files><File><id>31</id><title>frog.png</title><desc></desc><previewUrl></previewUrl><dateLastModified>0</dateLastModified><size>5</size></File></Files>"
			+ "</Category></Categories></Response>";

	/**
	 * The server binds to loopback on a free port; the handler appends every request body to the
	 * caller's list, in arrival order.
	 */
	static HttpServer start(final List<String> requests) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xml.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				// The body is read byte by byte until the end of the stream.
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				String request = body.toString("UTF-8");
				requests.add(request);
				// The answer depends only on the body's prefix, so every other query gets an empty
				// Response.
				byte[] answer = (request.startsWith("q=listprojects") ? LISTING : "<Response></Response>").getBytes("UTF-8");
				// The response length is given exactly, so the client can read the whole answer.
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static Cloud connect(HttpServer server) throws Exception {
		Cloud cloud = new Cloud(null);
		cloud.setRemoteHost("127.0.0.1");
		cloud.setPort(server.getAddress().getPort());
		cloud.setLogin("alice", "secret");
		cloud.setTimeout(10000);
		cloud.connect(null);
		return cloud;
	}

	@Test
	public void listingGivesTheFoldersAndFilesOfTheCurrentFolder() throws Exception {
		final List<String> requests = new ArrayList<String>();
		HttpServer server = start(requests);
		try {
			Cloud cloud = connect(server);
			// The first request is the login, sent as a form body with the user name and password
			// in that order.
			assertEquals("q=remotelogin&username=alice&password=secret", requests.get(0));

			RemoteFile[] listed = cloud.dir(null);
			assertEquals(2, listed.length);
			assertEquals("Pond pictures", listed[0].getName());
			assertTrue(listed[0].isDirectory());
			assertEquals("frog.png", listed[1].getName());
			assertFalse(listed[1].isDirectory());
			assertEquals(5, listed[1].length());
			// After listing the top level, the current folder is the top category, id 7.
			assertEquals("7", ((CloudRemoteFile) cloud.pwd()).getId());

			cloud.put("hello".getBytes("UTF-8"), RemoteFileFactory.createRemoteFile(CloudRemoteFile.class, "note.txt"));
			// The save request carries the current folder's id, the type from the listing, the
			// file name and the raw content.
			assertEquals("q=savefileimmediately&fileId=7&type=pixie&name=note.txt&file=hello", requests.get(requests.size() - 1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aListedFileIsFoundAndANewFolderKeepsItsName() throws Exception {
		final List<String> requests = new ArrayList<String>();
		HttpServer server = start(requests);
		try {
			Cloud cloud = connect(server);
			cloud.dir(null);
			// Once the listing is fetched, a name it contains is found and a name it lacks is not.
			assertTrue(cloud.exists(null, "frog.png"));
			assertFalse(cloud.exists(null, "toad.png"));
			cloud.mkdir(null, "Frog pond");
			// The space in the folder name is sent as '+', and the trailing '&' shows the name is
			// followed by further fields.
			assertTrue(requests.get(requests.size() - 1), requests.get(requests.size() - 1).contains("name=Frog+pond&"));
		} finally {
			server.stop(0);
		}
	}
}
