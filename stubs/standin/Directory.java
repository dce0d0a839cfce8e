// Stand-in for the app maker's podcast directory service (feeds-directory.example): searches the
// feeds of a catalogue file (tab-separated, one feed a line) and answers in the service's JSON:
// /keyword?q= keywords starting with a word and their feed counts; /search?q=&a=&v=&w=&t=&st=&mx=
// the feeds holding every word, of the checked content types, a page at a time; /feed?id= one
// feed's details; /img/<id>.png a placeholder image of one colour per feed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Directory implements HttpHandler {

	/** Columns written as JSON numbers or booleans; the others are strings. */
	static final List<String> RAW = Arrays.asList("id", "avgRating", "numRatings", "numSubscribed", "typeContent", "typeFeed", "explicit");
	static final String[] SEARCH = { "id", "title", "avgRating", "numRatings", "numSubscribed", "typeContent", "typeFeed", "url" };
	static final String[] DETAILS = { "title", "imgUrl", "descriptionText", "typeFeed", "typeContent", "explicit", "link", "url" };
	/** The content type codes (net.zenlavio.mypod.util.WebSiteConstants) each check box asks for. */
	static final String[][] BOXES = { { "a", " 2 4 9 " }, { "v", " 1 3 4 6 9 " }, { "w", " 10 " }, { "t", " 5 " } };

	final List<Map<String, String>> feeds = new ArrayList<>();

	public Directory(File catalogue) throws IOException {
		String[] names = null;
		for (String line : Files.readAllLines(catalogue.toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] values = line.split("\t");
			if (names == null) {
				names = values;
				continue;
			}
			Map<String, String> feed = new HashMap<>();
			for (int i = 0; i < names.length; i++)
				feed.put(names[i], values[i]);
			feed.put("imgUrl", "http://feeds-directory.example/img/" + feed.get("id") + ".png");
			feeds.add(feed);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String p : (query == null ? "" : query).split("&"))
			if (p.contains("="))
				q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		String json = null;
		if (path.equals("/keyword"))
			json = keywords(q.get("q").toLowerCase());
		else if (path.equals("/search"))
			json = search(q);
		else if (path.equals("/feed"))
			for (Map<String, String> feed : feeds)
				if (feed.get("id").equals(q.get("id")))
					json = object(feed, DETAILS);
		if (path.startsWith("/img/")) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(Color.getHSBColor(path.hashCode() / 97f, 0.7f, 0.8f));
			g.fillRect(0, 0, 64, 64);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			MakerServer.send(ex, "image/png", png.toByteArray());
		} else
			MakerServer.send(ex, "application/json; charset=utf-8", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
	}

	String keywords(String word) {
		Map<String, Integer> counts = new TreeMap<>();
		for (Map<String, String> feed : feeds)
			for (String k : feed.get("keywords").split(" "))
				if (k.startsWith(word))
					counts.merge(k, 1, Integer::sum);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> e : counts.entrySet())
			sb.append(sb.length() == 0 ? "" : ",").append("{\"keyword\":").append(quote(e.getKey())).append(",\"count\":").append(e.getValue()).append('}');
		return "[" + sb + "]";
	}

	String search(Map<String, String> q) {
		String types = "";
		for (String[] box : BOXES)
			if ("X".equals(q.get(box[0])))
				types += box[1];
		int start = Integer.parseInt(q.get("st")), max = Integer.parseInt(q.get("mx")), n = 0;
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> feed : feeds) {
			String text = (feed.get("title") + " " + feed.get("keywords") + " " + feed.get("descriptionText")).toLowerCase();
			boolean match = types.contains(" " + feed.get("typeContent") + " ");
			for (String word : q.get("q").toLowerCase().trim().split("\\s+"))
				match &= text.contains(word);
			if (match && n++ >= start && n <= start + max)
				sb.append(sb.length() == 0 ? "" : ",").append(object(feed, SEARCH));
		}
		return "[" + sb + "]";
	}

	static String object(Map<String, String> feed, String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields)
			sb.append(sb.length() == 0 ? "{" : ",").append(quote(f)).append(':').append(RAW.contains(f) ? feed.get(f) : quote(feed.get(f)));
		return sb + "}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
