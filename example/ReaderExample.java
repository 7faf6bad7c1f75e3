/*
 * Example: uses each call of WebServiceYY once. Arguments: mobile pass.
 */
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import com.example.service.WebServiceYY;

public class ReaderExample {

	public static void main(String[] args)
	{
		// Each step feeds the next: the first category's id selects the books, the first book's id
		// selects the chapters, and that book's first chapter is read after signing in.
		List<Map<String, Object>> categories = WebServiceYY.getArticleCategory();
		// Null and empty both count as failure; returning here keeps the get(0) calls below from
		// failing.
		if (categories == null || categories.isEmpty())
		{
			System.out.println("getArticleCategory failed");
			return;
		}
		for (Map<String, Object> category : categories)
		{
			System.out.println("category " + category.get("id") + ": " + category.get("name"));
		}

		List<Map<String, Object>> articles = WebServiceYY.getArticle((String) categories.get(0).get("id"));
		if (articles == null || articles.isEmpty())
		{
			System.out.println("getArticle failed");
			return;
		}
		for (Map<String, Object> article : articles)
		{
			// The cover is a BufferedImage or null, and null prints as missing instead of being
			// dereferenced.
			BufferedImage image = (BufferedImage) article.get("image");
			System.out.println("book " + article.get("articleid") + ": " + article.get("articlename") + ", cover "
					+ (image == null ? "missing" : image.getWidth() + " x " + image.getHeight()));
		}

		String articleid = (String) articles.get(0).get("articleid");
		List<Map<String, Object>> chapters = WebServiceYY.getArticleChapter(articleid);
		if (chapters == null || chapters.isEmpty())
		{
			System.out.println("getArticleChapter failed");
			return;
		}
		for (Map<String, Object> chapter : chapters)
		{
			// Calling equals on the literal keeps a missing isfees from throwing, and only "1" is
			// marked as a fee.
			System.out.println("chapter " + chapter.get("chapterorder") + ": " + chapter.get("chaptername") + ("1".equals(chapter.get("isfees")) ? " (fee)" : ""));
		}

		// With fewer than two arguments this throws ArrayIndexOutOfBoundsException, but only after
		// the three public calls above have run.
		String utoken = WebServiceYY.getAuth(args[0], args[1]);
		if (utoken == null)
		{
			System.out.println("getAuth failed: sign-in refused");
			return;
		}
		List<Map<String, Object>> reader = WebServiceYY.getReader(articleid, (String) chapters.get(0).get("chapterid"), utoken);
		if (reader == null)
		{
			System.out.println("getReader failed");
			return;
		}
		System.out.println(reader.get(0).get("chaptername") + ": " + reader.get(0).get("text"));
		System.out.println("in collection: " + reader.get(0).get("collection"));
	}
}
