/*
 * Tests the sharing account form against a local HttpServer that records each request and answers
 * with one XML user record. Process-wide proxy properties point the HTTP client at that server,
 * and https is registered with a plain socket factory on port 443, so the login the form triggers
 * arrives as readable text. The sharing domain comes from roaming preferences, and a mock
 * application runtime is installed before the editor is built. A second test checks how a project
 * location builds the address of a file inside a folder.
 */
package com.t4l.io.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.t4l.Application;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.online.MockWebBlender;
import com.t4l.online.Project;
import com.t4l.prefs.PreferenceManager;

/**
 * The sharing account form as the sidebar uses it: the typed domain, user name and password are copied into
 * the sidebar's location, and logging in with that location sends them to the server.
 */
public class K12ShareLocationEditorTest {

	@Test
	public void typedAccountReachesTheLogin() throws Exception {
		final List<String> requests = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back for the proxy setting below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				// Each request is recorded as host, query and body joined by spaces, the form the
				// last assertion compares against.
				requests.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestURI().getQuery() + " " + body.toString("UTF-8"));
				byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ShareOnline><User><Id>1</Id><Username>alice</Username>"
						+ "<DisplayName>Alice</DisplayName></User></ShareOnline>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		// The server stands in for the service: the client reaches it as its proxy, over plain sockets.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// With a plain socket factory for https, the request reaches the proxy server without TLS,
		// so the handler can read the body.
		Protocol.registerProtocol("https", new Protocol("https", (ProtocolSocketFactory) new DefaultProtocolSocketFactory(), 443));
		Properties prefs = new Properties();
		prefs.setProperty("share.online.domain", "k12.test");
		PreferenceManager.roaming = new PreferenceManager("test", prefs);
		Application.runtimeInstance = new MockWebBlender();

		K12ShareSidebarLocation sidebarLocation = new K12ShareSidebarLocation();
		K12ShareLocationEditor editor = new K12ShareLocationEditor(new JButton(), sidebarLocation, null);
		List<JTextField> fields = new ArrayList<JTextField>();
		// The text fields are taken in component order, so indexes 0, 1 and 2 hold the domain,
		// user name and password.
		for (Component c : editor.getComponents())
			if (c instanceof JTextField)
				fields.add((JTextField) c);
		fields.get(0).setText("myschool");
		fields.get(1).setText("alice");
		fields.get(2).setText("pond secret");
		// assign copies the values typed into the editor's location into the location the sidebar
		// holds.
		sidebarLocation.assign(editor.getSidebarLocation());

		// Asking the new connection for its user is what sends the login, the one request the
		// server should have seen.
		assertNotNull(((K12ShareRootLocation) sidebarLocation.createIOLocation(null)).getConnection().getUser());
		server.stop(0);
		assertEquals(1, requests.size());
		// The host joins the typed domain to the domain from the preferences, and the body is
		// form-encoded, so the space in the password becomes a plus sign.
		assertEquals("myschool.k12.test q=login username=alice&password=pond+secret&disableKeepalive=1", requests.get(0));
	}

	@Test
	public void aFileInAFolderOfAProjectHasTheFolderInItsAddress() throws Exception {
		Project pond = new Project("9", "pixie", "Pond", "", "", "0", "5", null, "http://myschool.k12.test/pond", false, ".html");
		K12ShareProjectLocation project = new K12ShareProjectLocation(new K12ShareRootLocation(null), pond);
		// The child path with a folder is appended to the project's address, keeping the folder
		// between the project and the file name.
		assertEquals("http://myschool.k12.test/pond/pictures/frog.png", project.getChild("pictures/frog.png").getURL().toString());
	}
}
