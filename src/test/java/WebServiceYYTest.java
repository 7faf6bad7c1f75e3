/*
 * JUnit 4 tests that drive WebServiceYY against a local ReaderApiStub, so the expected values come
 * from stubs/reader-data.json. The stub starts once for the class. The http.proxyHost and
 * http.proxyPort properties send plain-HTTP URL connections to it whatever host they name, cover
 * loads included. All tests share the server, its in-memory tokens and those properties, so a test
 * that changes them must restore them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.example.service.WebServiceYY;
import com.sun.net.httpserver.HttpServer;

public class WebServiceYYTest {

	private static HttpServer server;

	@BeforeClass
	public static void startStub() throws IOException
	{
		// Port 0 lets the server choose a free port, which is read back from getAddress; the data
		// path is resolved against the working directory.
		server = ReaderApiStub.start(0, "stubs/reader-data.json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopStub()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/**
	 * Builds a map from alternating keys and values, e.g. map("id", "1", "name", "Fantasy") gives
	 * {id=1, name=Fantasy}; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> map(String... keysAndValues)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void getArticleCategoryGivesBothGenderGroups()
	{
		// List equality checks order and size, while each map compares by content regardless of
		// key order.
		assertEquals(Arrays.asList(map("id", "1", "name", "Fantasy"), map("id", "2", "name", "Urban"),
				map("id", "3", "name", "Romance"), map("id", "4", "name", "Historical")), WebServiceYY.getArticleCategory());
	}

	@Test
	public void getArticleGivesTheCategorysBooksWithCovers()
	{
		List<Map<String, Object>> articles = WebServiceYY.getArticle("1");
		List<Map<String, Object>> expected = Arrays.asList(
				map("articleid", "101", "articlename", "The Sky Sword", "type", "1", "intro", "A boy finds a sword that flies."),
				map("articleid", "102", "articlename", "Nine Gates", "type", "1", "intro", "Nine gates, one key."));
		assertEquals(expected.size(), articles.size());
		for (int i = 0; i < articles.size(); i++)
		{
			// The cover is removed before comparing because BufferedImage has no value equality;
			// 90 x 120 is the blank size the stub serves.
			BufferedImage image = (BufferedImage) articles.get(i).remove("image");
			assertEquals(90, image.getWidth());
			assertEquals(120, image.getHeight());
			assertEquals(expected.get(i), articles.get(i));
		}
	}

	@Test
	public void getArticleChapterGivesTheChaptersInOrder()
	{
		assertEquals(Arrays.asList(
				map("articleid", "101", "articlename", "The Sky Sword", "chapterid", "1011", "chaptername", "The Forge", "chapterorder", "1", "isfees", "0", "updatetime", "2026-07-01 08:00:00"),
				map("articleid", "101", "articlename", "The Sky Sword", "chapterid", "1012", "chaptername", "First Flight", "chapterorder", "2", "isfees", "0", "updatetime", "2026-07-02 08:00:00"),
				map("articleid", "101", "articlename", "The Sky Sword", "chapterid", "1013", "chaptername", "The Storm", "chapterorder", "3", "isfees", "1", "updatetime", "2026-07-03 08:00:00")),
				WebServiceYY.getArticleChapter("101"));
		// state 0: 不存在的书
		assertNull(WebServiceYY.getArticleChapter("999"));
	}

	@Test
	public void getAuthGivesATokenOnlyForTheRightPass()
	{
		assertNotNull(WebServiceYY.getAuth("13800000000", "reader123"));
		// A wrong pass makes the stub answer state 0, which getAuth turns into null.
		assertNull(WebServiceYY.getAuth("13800000000", "wrong"));
		// & 空格 + # 须经 URL 编码
		assertNotNull(WebServiceYY.getAuth("13900000000", "r&d 1+1#x"));
	}

	@Test
	public void getReaderGivesTheChapterToASignedInUser()
	{
		// Tokens exist only in the running stub's memory, so this sign-in is needed; chapter 1012
		// is free, and collection 1 means book 101 is in this user's collection.
		String utoken = WebServiceYY.getAuth("13800000000", "reader123");
		assertEquals(Arrays.asList(map("article", "101", "chapter", "1012", "articlename", "The Sky Sword", "chaptername", "First Flight",
				"chapterorder", "2", "text", "The sword rose over the roofs.", "collection", "1")), WebServiceYY.getReader("101", "1012", utoken));
		assertNull(WebServiceYY.getReader("101", "1012", "madeuptoken"));
	}

	@Test
	public void aServerThatCannotBeReachedGivesNull() throws IOException
	{
		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// connection to the proxy is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		try {
			assertNull(WebServiceYY.getArticleCategory());
		} finally {
			// Restoring in finally keeps a failed assertion from leaving later tests pointed at
			// the dead port.
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}
}
