/*
 * Stand-in for the reader API server (api.reader.example), for the tests and the example only.
 * It serves the categories, books, chapters and users of a data file, checks each request's sign,
 * signs users in with a random token, refuses every fee chapter (it sells nothing) and gives each
 * book a blank placeholder cover. Reach it with http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReaderApiStub {

	private final JSONObject data;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>(); // utoken -> user

	private ReaderApiStub(JSONObject data)
	{
		this.data = data;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/reader-data.json");
		System.out.println("Reader API stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * 在 127.0.0.1:port 启动, port 为 0 时取空闲端口
	 */
	public static HttpServer start(int port, String dataFile) throws IOException
	{
		ReaderApiStub stub = new ReaderApiStub(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String route : new String[] {"ArticleCategory/Get", "Article/Get", "ArticleChapter/Get", "Auth/Mobile", "Reader/Read"})
		{
			server.createContext("/api/vp/" + route, exchange -> stub.api(exchange, route));
		}
		server.createContext("/cover/", stub::cover);
		server.start();
		return server;
	}

	private void api(HttpExchange exchange, String route) throws IOException
	{
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : Objects.toString(exchange.getRequestURI().getRawQuery(), "").split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		String sign = params.remove("sign");
		String[] apiAction = route.split("/");
		StringBuilder expected = new StringBuilder("action" + apiAction[1] + "api" + apiAction[0]);
		params.forEach((key, value) -> expected.append(key).append(value.replace("&", "").replace("=", ""))); // 同客户端: 去掉 & 和 =
		expected.append("versionvpSIGN_KEY");

		Object answer = md5(expected.toString()).equals(sign) ? answer(route, params, exchange.getRequestHeaders().getFirst("Host")) : null;
		JSONObject body = answer == null ? new JSONObject().put("state", 0) : new JSONObject().put("state", 1).put("data", answer);
		send(exchange, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 返回 data, 拒绝时返回 null (state 0)
	 */
	private Object answer(String route, Map<String, String> params, String host)
	{
		switch (route)
		{
			case "ArticleCategory/Get":
				return data.getJSONObject("categories");
			case "Article/Get":
			{
				List<JSONObject> books = new ArrayList<JSONObject>();
				for (JSONObject article : list(data.getJSONArray("articles")))
				{
					if (article.getString("type").equals(params.get("type")))
						books.add(new JSONObject(article, "articleid", "articlename", "type", "intro")
								.put("image", "http://" + host + "/cover/" + article.getString("articleid") + ".png"));
				}
				return page(books, params);
			}
			case "ArticleChapter/Get":
			{
				JSONObject article = article(params.get("article"));
				if (article == null)
					return null;
				List<JSONObject> chapters = new ArrayList<JSONObject>();
				for (JSONObject chapter : chapters(article))
				{
					chapters.add(new JSONObject(chapter, "chapterid", "chaptername", "chapterorder", "isfees", "updatetime")
							.put("articleid", article.getString("articleid")).put("articlename", article.getString("articlename")));
				}
				return new JSONObject().put("list", page(chapters, params));
			}
			case "Auth/Mobile":
				for (JSONObject user : list(data.getJSONArray("users")))
				{
					if (user.getString("mobile").equals(params.get("mobile")) && user.getString("pass").equals(params.get("pass")))
					{
						String utoken = UUID.randomUUID().toString().replace("-", "");
						users.put(utoken, user);
						return new JSONObject().put("utoken", utoken);
					}
				}
				return null;
			default: // Reader/Read
			{
				JSONObject user = users.get(params.get("utoken"));
				JSONObject article = article(params.get("article"));
				if (user == null || article == null)
					return null;
				for (JSONObject chapter : chapters(article))
				{
					if (chapter.getString("chapterid").equals(params.get("chapter")) && chapter.getString("isfees").equals("0"))
						return new JSONObject(chapter, "chaptername", "chapterorder", "text")
								.put("article", article.getString("articleid")).put("chapter", chapter.getString("chapterid"))
								.put("articlename", article.getString("articlename"))
								.put("collection", user.getJSONArray("collection").toList().contains(article.getString("articleid")) ? "1" : "0");
				}
				return null;
			}
		}
	}

	private void cover(HttpExchange exchange) throws IOException
	{
		if (article(exchange.getRequestURI().getPath().replaceFirst("^/cover/(.+)\\.png$", "$1")) == null)
		{
			send(exchange, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB), "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private JSONObject article(String articleid)
	{
		for (JSONObject article : list(data.getJSONArray("articles")))
		{
			if (article.getString("articleid").equals(articleid))
				return article;
		}
		return null;
	}

	private static List<JSONObject> chapters(JSONObject article)
	{
		List<JSONObject> chapters = list(article.getJSONArray("chapters"));
		chapters.sort(Comparator.comparingInt(chapter -> Integer.parseInt(chapter.getString("chapterorder"))));
		return chapters;
	}

	private static List<JSONObject> list(JSONArray array)
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/**
	 * 分页: page 从 1 起, 每页 rows 条
	 */
	private static JSONArray page(List<JSONObject> items, Map<String, String> params)
	{
		int rows = Integer.parseInt(params.get("rows"));
		int from = Math.min((Integer.parseInt(params.get("page")) - 1) * rows, items.size());
		return new JSONArray(items.subList(from, Math.min(from + rows, items.size())));
	}

	private static String md5(String str)
	{
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
