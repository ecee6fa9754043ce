package brarilio.std.applications.smartweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the webapp from src/main/webapp in Jetty and posts to /upload as a browser does. */
public class UploadServletTest
{
	// Some clients send a boundary that does not start with a dash.
	private static final String BOUNDARY = "9a1c2e7f3b5d4c6a8e0f";
	private static final String DONE = "http://localhost/done";
	private static Server server;
	private static String uploadUrl;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		uploadUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/upload";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void getAnswersWithReplyPage() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(uploadUrl).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("This is the reply."));
	}

	@Test
	public void uploadStoresFileInDirectoryAndRedirectsWithFields() throws Exception
	{
		File dir = tmp.newFolder("up");
		byte[] content = "hello\r\nworld\n\u00ff\u0000end\r\n".getBytes("ISO8859_1");
		Map<String, String> q = post(field("RedirectUrl", DONE) + field("Directory", dir.getPath())
			+ field("Note", "Tom & Jerry"), "a.txt", content, false);
		assertEquals("SUCCESS", q.get("ReturnCode"));
		assertEquals("a.txt", q.get("FileName"));
		assertEquals("Tom & Jerry", q.get("Note"));
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "a.txt").toPath()));

		// The line break before the closing boundary falls across the end of the read buffer.
		content = new byte[8191];
		assertEquals("SUCCESS", post(field("RedirectUrl", DONE) + field("Directory", dir.getPath()),
			"b.bin", content, false).get("ReturnCode"));
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "b.bin").toPath()));
	}

	@Test
	public void sizeAboveMaximumSizeIsRefused() throws Exception
	{
		File dir = tmp.newFolder("big");
		for (boolean chunked : new boolean[] {false, true})
		{
			Map<String, String> q = post(field("RedirectUrl", DONE) + field("Directory", dir.getPath())
				+ field("MaximumSize", "0"), "a.txt", new byte[100], chunked);
			assertEquals("MAX_SIZE_EXCEEDED", q.get("ReturnCode"));
			assertEquals(0, dir.list().length);
		}
	}

	@Test
	public void failuresAnswerFailWithDescription() throws Exception
	{
		Map<String, String> q = query(send("text/plain", "hello".getBytes("UTF-8"), false));
		assertEquals("FAIL", q.get("ReturnCode"));
		assertEquals("java.lang.Exception: Request not multipart/form-data.", q.get("ErrorDescription"));

		q = post(field("RedirectUrl", DONE) + field("Directory", tmp.newFolder("dots").getPath()),
			"..", "x".getBytes("UTF-8"), false);
		assertEquals("FAIL", q.get("ReturnCode"));
		assertEquals("java.lang.Exception: Invalid file name: ..", q.get("ErrorDescription"));
	}

	private static String field(String name, String value)
	{
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
			+ value + "\r\n";
	}

	/** Posts the fields and then one file part, chunked or with its length; checks the redirect to DONE and returns its query. */
	private static Map<String, String> post(String fields, String fileName, byte[] content, boolean chunked) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write((fields + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
			+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

		HttpURLConnection c = send("multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), chunked);
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").startsWith(DONE + "?"));
		return query(c);
	}

	private static HttpURLConnection send(String contentType, byte[] body, boolean chunked) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(uploadUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		if (chunked)
			c.setChunkedStreamingMode(64);
		c.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body);
		}
		return c;
	}

	private static Map<String, String> query(HttpURLConnection c) throws Exception
	{
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		assertFalse(location, location.contains(" "));
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : location.substring(location.indexOf('?') + 1).split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return q;
	}
}
