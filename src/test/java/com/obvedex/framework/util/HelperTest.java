/*
 * Unit checks for the helper classes. They cover URL host matching, password and cookie encoding,
 * event serialization with typed parameter access, and path-based map reads and writes. They also
 * cover rewriting remote images in HTML against a local HTTP server, removing links, masking
 * words, and naming the browser from a user-agent string. Each test stands alone, and only
 * richText uses the temporary folder and a server.
 */
package com.obvedex.framework.util;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventArgImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 辅助工具类 */
public class HelperTest {

	/**
	 * JUnit gives each test its own empty folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void siteUrl() {
		assertTrue(UrlUtils.isSiteUrl("http://www.a.com/p/1", "www.a.com"));
		assertFalse(UrlUtils.isSiteUrl("http://www.b.com/p/1", "www.a.com"));
		// The target host appears only in the query string, so the match must be on the URL's own
		// host.
		assertFalse(UrlUtils.isSiteUrl("http://www.b.com/go?to=http://www.a.com/", "www.a.com"));
		assertFalse(UrlUtils.isSiteUrl("", "www.a.com"));
	}

	@Test
	public void secrets() {
		// A fixed expected value pins encodePassword's output for one input.
		assertEquals("e14fcd72fc01736928c70c08a0328de5", SecretUtils.encodePassword("123456"));
		// The cookie is standard Base64 of UTF-8 text, and decoding must return the text including
		// the Chinese characters.
		String cookie = java.util.Base64.getEncoder().encodeToString("会员|7".getBytes(Charset.forName("UTF-8")));
		assertEquals("会员|7", SecretUtils.decodeMemberCookieInfo(cookie));
		// The encoded form must differ from the input, and decoding it must give the input back.
		String encoded = SecretUtils.encodeConnectionPassword("db密码1");
		assertNotEquals("db密码1", encoded);
		assertEquals("db密码1", SecretUtils.decodeConnectionPassword(encoded));
	}

	/**
	 * Public fields let the JSON conversion fill a Point from a map parameter.
	 */
	public static class Point {
		public int x;
		public String label;
	}

	@Test
	public void eventArgSerializedAndParametersTyped() {
		EventArgImpl arg = new EventArgImpl();
		arg.setEventCode("A");
		arg.setSender("s");
		HashMap<String, Object> point = new HashMap<String, Object>();
		point.put("x", 3);
		point.put("label", "p");
		arg.getParameters().put("point", point);
		arg.getParameters().put("name", "n");

		EventArg back = MessageSerializeUtils.toObject(MessageSerializeUtils.toBytes(arg), EventArgImpl.class);
		assertEquals("A", back.getEventCode());
		assertEquals("s", back.getSender());
		assertEquals(arg.getSendTime(), back.getSendTime());
		assertEquals("n", back.getParameter("name", String.class));
		// After the round trip, a nested map parameter comes back as a fastjson JSONObject rather
		// than the HashMap that was put in.
		assertTrue(back.getParameters().get("point") instanceof JSONObject);
		// getParameter converts the JSONObject to the requested type. A value that cannot be
		// converted, such as "n" read as an Integer, gives null, and so does a missing key.
		Point p = back.getParameter("point", Point.class);
		assertEquals(3, p.x);
		assertEquals("p", p.label);
		assertNull(back.getParameter("name", Integer.class));
		assertNull(back.getParameter("missing", String.class));
		// An empty byte array deserializes to null rather than throwing.
		assertNull(MessageSerializeUtils.toObject(new byte[0], EventArgImpl.class));
	}

	@Test
	public void mapPaths() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Each "[]" appends. The two calls create list b holding two maps, {c:1} and {c:2}, which
		// are then read back as b[0] and b[1].
		MapUtils.set(map, "a.b[].c", 1);
		MapUtils.set(map, "a.b[].c", 2);
		MapUtils.set(map, "tags[]", "t1");
		MapUtils.set(map, "tags[]", "t2");
		map.put("arr", new int[] { 5, 6 });
		// An explicit index replaces an existing element: tags goes from [t1, t2] to [t0, t2].
		MapUtils.set(map, "tags[0]", "t0");
		// An indexed write into a path that does not exist creates nothing, as the contains check
		// shows.
		MapUtils.set(map, "none[0]", "x");
		assertEquals(1, MapUtils.get(map, "a.b[0].c"));
		assertEquals(2, MapUtils.get(map, "a.b[1].c"));
		assertEquals("t0", MapUtils.get(map, "tags[0]"));
		assertEquals("t2", MapUtils.get(map, "tags[1]"));
		assertFalse(MapUtils.contains(map, "none"));
		// Plain Java arrays can be read by index as well as lists.
		assertEquals(6, MapUtils.get(map, "arr[1]"));
		assertNull(MapUtils.get(map, "tags[2]"));
		// Out-of-range and negative indices both read as null.
		assertNull(MapUtils.get(map, "tags[-1]"));
		assertTrue(MapUtils.contains(map, "a.b"));
		assertFalse(MapUtils.contains(map, "a.x"));
	}

	@Test
	public void richText() throws Exception {
		final byte[] image = { 1, 2, 3, 4 };
		// Port 0 gives a free port. The handler always answers with the same four bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic/a.png", ex -> {
			ex.sendResponseHeaders(200, image.length);
			ex.getResponseBody().write(image);
			ex.close();
		});
		server.start();
		try {
			String root = tmp.getRoot().getPath();
			String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic/a.png";
			String html = "<p><img src=\"" + remote + "\"/>x<img src=\"/local/b.jpg\"/></p>";
			String out = ContentFormatUtils.format(html, root);

			// The remote image must be saved under /image/article/ with a word-character name and
			// the .png extension, and its src rewritten. The relative src must stay as it was.
			Matcher m = Pattern.compile("<img src=\"(/image/article/\\w+\\.png)\"/>x<img src=\"/local/b.jpg\"/>").matcher(out);
			// Passing out as the message shows the actual HTML if the pattern fails.
			assertTrue(out, m.find());
			// The stored file, resolved against the root passed to format, must hold exactly the
			// bytes the server sent.
			assertArrayEquals(image, Files.readAllBytes(new File(root + m.group(1)).toPath()));

			// 非img标签、非http地址、取不到的图片都保留原地址
			File local = tmp.newFile("c.png");
			// These three cases are an iframe, a file: URI, and an http URL the server does not
			// serve (404). All must come back unchanged.
			String kept = "<iframe src=\"" + remote + "\"></iframe><img src=\"" + local.toURI() + "\"/><img src=\"" + remote.replace("pic/a", "no") + "\"/>";
			assertEquals(kept, ContentFormatUtils.format(kept, root));
		} finally {
			server.stop(0);
		}
		// Anchors are removed but their text stays, whether or not they have an href.
		assertEquals("see text and more", ContentFormatUtils.removeLink("see <a href=\"/x\">text</a> and <a>more</a>"));
		// Each masked word keeps its length: two characters become two asterisks.
		assertEquals("他在**和**", ContentFormatUtils.filterBadWord("他在赌博和诈骗"));
	}

	@Test
	public void explorerInfo() {
		// The empty anonymous subclass is enough to call the instance method getExplorerInfo.
		UserAgentUtils ua = new UserAgentUtils() {
		};
		String win = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) ";
		// The Edge and Opera strings also contain Chrome and Safari tokens, yet must be named by
		// their own token and version.
		assertEquals("Edge 120.0.2210.61", ua.getExplorerInfo(win + "Chrome/120.0.0.0 Safari/537.36 Edg/120.0.2210.61"));
		assertEquals("Opera 105.0.0.0", ua.getExplorerInfo(win + "Chrome/119.0.0.0 Safari/537.36 OPR/105.0.0.0"));
		assertEquals("Chrome 120.0.0.0", ua.getExplorerInfo(win + "Chrome/120.0.0.0 Safari/537.36"));
		assertEquals("Firefox 121.0", ua.getExplorerInfo("Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0"));
		// Safari's version comes from the Version/ token, not from the Safari/ build number.
		assertEquals("Safari 17.1", ua.getExplorerInfo("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15"));
		assertEquals("IE 8.0", ua.getExplorerInfo("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)"));
		// IE 11 has no MSIE token, so its version must come from rv: alongside Trident.
		assertEquals("IE 11.0", ua.getExplorerInfo("Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko"));
		assertEquals("", ua.getExplorerInfo(""));
		// Empty and unrecognized agents both give an empty string.
		assertEquals("", ua.getExplorerInfo("curl/8.4.0"));
	}
}
