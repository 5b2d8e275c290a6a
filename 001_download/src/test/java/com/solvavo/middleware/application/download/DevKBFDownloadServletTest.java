/*
 * Tests the download servlet end to end over real HTTP. Before each test Jetty starts on a free
 * port with the servlet's "path" init parameter set to a temporary folder. Each test writes files
 * of random bytes into that folder, fetches them, and compares status, headers and body. fetch()
 * keeps the session cookie from one call to the next, and the chunked tests depend on it: each
 * request of one chunked download must go out in the same session.
 */
package com.solvavo.middleware.application.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fetches files over HTTP from the servlet running in Jetty with its "path" init parameter
 * pointed at a temporary workspace.
 */
public class DevKBFDownloadServletTest {

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();

	private Server server;

	private String base;

	private String cookie;

	@Before
	public void startJetty() throws Exception {
		// Port 0 lets the server pick any free port; the real port is read back from the first
		// connector once the server has started.
		server = new Server(0);
		// SESSIONS turns on HTTP sessions, which the chunked download uses to tie its requests
		// together.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(new DevKBFDownloadServlet());
		// Pointing the servlet at the temporary root means files written by file() are exactly
		// what it serves.
		holder.setInitParameter("path", workspace.getRoot().getAbsolutePath());
		context.addServlet(holder, "/download");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/download";
	}

	@After
	public void stopJetty() throws Exception {
		server.stop();
	}

	private byte[] file(String name, int size) throws IOException {
		byte[] content = new byte[size];
		// Seeding with the name's hash makes the content repeatable for a name, and files with
		// different names differ.
		new Random(name.hashCode()).nextBytes(content);
		File file = new File(workspace.getRoot(), name);
		// Creates the "kbf" subfolder for names such as "kbf/konyapp.kbf"; for a bare name the
		// parent is the root, which already exists.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return content;
	}

	private HttpURLConnection fetch(String query, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + query).openConnection();
		connection.setRequestMethod(method);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (method.equals("POST")) {
			connection.setDoOutput(true);
			// Closing the empty output stream sends the POST with no body.
			connection.getOutputStream().close();
		}
		// Reading a header sends the request if it has not gone yet. Only the name=value part
		// before the first ";" is kept, so "JSESSIONID=abc;Path=/" becomes "JSESSIONID=abc", and
		// it is sent on every later call until a test resets it to null.
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";")[0];
		}
		return connection;
	}

	private static byte[] body(HttpURLConnection connection) throws IOException {
		// For status 400 and above, getInputStream throws, so the error stream is read instead; it
		// can be null when the error has no body, which leaves the result empty.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
		}
		return out.toByteArray();
	}

	private void assertDownload(byte[] expected, String query, String method) throws IOException {
		HttpURLConnection connection = fetch(query, method);
		assertEquals(query, 200, connection.getResponseCode());
		assertEquals("application/kbf", connection.getContentType());
		assertEquals(expected.length, connection.getContentLength());
		assertArrayEquals(query, expected, body(connection));
	}

	@Test
	public void downloadsTheFileOfEachType() throws IOException {
		// Type is matched regardless of case ("IPhone", "IPAD"). format=KAR picks the .KAR file.
		// debug=true and debug=istrue pick the -debug file, while debug=false does not. An unknown
		// type such as "symbian", or no type at all, falls back to konyapp.kbf.
		assertDownload(file("kbf/konyappiphone.kbf", 100), "?type=IPhone", "GET");
		assertDownload(file("kbf/konyappiphone.KAR", 101), "?type=iphone&format=KAR", "POST");
		assertDownload(file("kbf/konyappipad-debug.kbf", 102), "?type=ipad&debug=true", "GET");
		assertDownload(file("kbf/konyappipad.KAR", 103), "?type=IPAD&format=KAR", "GET");
		assertDownload(file("kbf/konyappwin.kbf", 104), "?type=win", "POST");
		assertDownload(file("kbf/konyappbb-debug.kbf", 105), "?type=BB&debug=istrue", "GET");
		assertDownload(file("kbf/konyappandroid.kbf", 106), "?type=android&debug=false", "GET");
		// The Windows8 file is served from the root, not from the kbf folder.
		assertDownload(file("konywindows8.zip", 107), "?type=Windows8", "GET");
		byte[] defaultFile = file("kbf/konyapp.kbf", 108);
		assertDownload(defaultFile, "?type=symbian", "GET");
		assertDownload(defaultFile, "", "POST");
		assertDownload(file("kbf/konyapp-debug.kbf", 109), "?debug=true", "GET");
	}

	@Test
	public void formatKarOnlyInThatExactCase() throws IOException {
		byte[] kbf = file("kbf/konyappipad.kbf", 50);
		file("kbf/konyappipad.KAR", 51);
		// Lowercase "kar" is not the KAR format, so the .kbf file is served even though a .KAR
		// file exists.
		assertDownload(kbf, "?type=ipad&format=kar", "GET");
	}

	@Test
	public void cavAnswers506WithoutContent() throws IOException {
		file("kbf/konyapp.kbf", 10);
		HttpURLConnection connection = fetch("?cav=1&type=win", "GET");
		assertEquals(506, connection.getResponseCode());
		assertEquals(0, body(connection).length);
	}

	@Test
	public void missingFileAnswers502WithEmptyBody() throws IOException {
		// Nothing was written, so the file is missing: a plain download answers 502 with no body,
		// and a chunked one answers 502 without a "more" header.
		HttpURLConnection connection = fetch("?type=android", "GET");
		assertEquals(502, connection.getResponseCode());
		assertEquals(0, body(connection).length);

		connection = fetch("?type=chunked", "GET");
		assertEquals(502, connection.getResponseCode());
		assertEquals(null, connection.getHeaderField("more"));
	}

	/** Fetches the chunked download to its end and checks each piece against the file. */
	private void assertChunked(int size, int requests) throws IOException {
		// Keeps fetching while the "more" header is "true". The first response must carry the
		// total size in "cs" and a "sid" that matches the session cookie. Every piece must be at
		// most CHUNK_SIZE, and the pieces joined in order must equal the file.
		byte[] content = file("kbf/konyapp.kbf", size);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		String more = "true";
		int count = 0;
		while (more.equals("true")) {
			HttpURLConnection connection = fetch("?type=chunked", "GET");
			assertEquals(200, connection.getResponseCode());
			if (count == 0) {
				assertEquals(String.valueOf(size), connection.getHeaderField("cs"));
				// The cookie was set by fetch() from this same first response.
				assertTrue(cookie, cookie.startsWith("JSESSIONID=" + connection.getHeaderField("sid")));
			}
			more = connection.getHeaderField("more");
			byte[] piece = body(connection);
			assertTrue(piece.length <= DevKBFDownloadServlet.CHUNK_SIZE);
			joined.write(piece);
			count++;
		}
		assertEquals("false", more);
		assertEquals(requests, count);
		assertArrayEquals(content, joined.toByteArray());
	}

	@Test
	public void chunkedDownloadComesInPiecesOverOneSession() throws IOException {
		assertChunked(600000, 3);
	}

	@Test
	public void chunkedFileOfOneChunkOrLessEndsWithEmptyPiece() throws IOException {
		// A file of exactly one chunk takes two requests; the second returns an empty piece with
		// more=false. A 1000-byte file also takes two requests.
		assertChunked(DevKBFDownloadServlet.CHUNK_SIZE, 2);
		// Clearing the cookie makes the second download start in a new session instead of the one
		// the first download used.
		cookie = null;
		assertChunked(1000, 2);
	}

}
