// Stand-in for the app maker's sync and rating services, which share the maker's feed ids:
// feedsync.example/sync takes the device and its feeds (form field data, a JavaScript list of
// objects) and answers {status:"OK", result:[{localId, remoteId, replace}]}, giving each feed URL
// it has not seen a new remote id; my-pod.example/rating?act=c keeps the comment or problem report
// it is sent (data {type, feedid | feedurl, text}) from a signed-in account (see SignIn) and
// answers {messages:[...]}. State lives in memory only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sync implements HttpHandler {

	static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}"), FIELD = Pattern.compile("(\\w+):(\"(?:[^\"\\\\]|\\\\.)*\"|[^,]*)");

	/** Remote feed id of each feed URL; the comments kept, one "type feed user text" a line. */
	final Map<String, Long> ids = new HashMap<>();
	final List<String> comments = new ArrayList<>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		List<Map<String, String>> data = objects(MakerServer.form(ex).get("data"));
		String user = SignIn.user(ex);
		StringBuilder sb = new StringBuilder();
		if (ex.getRequestURI().getPath().equals("/sync")) {
			for (Map<String, String> o : data)
				if ("feed".equals(o.get("type"))) {
					Long id = ids.computeIfAbsent(o.get("url"), u -> 1000L + ids.size());
					boolean replace = Long.parseLong(o.get("remoteId")) > 0 && id != Long.parseLong(o.get("remoteId"));
					sb.append(sb.length() == 0 ? "" : ",").append("{\"localId\":").append(o.get("localId")).append(",\"remoteId\":").append(id).append(",\"replace\":").append(replace).append('}');
				}
			sb.insert(0, "{\"status\":\"OK\",\"result\":[").append("]}");
		} else {
			Map<String, String> c = data.get(0);
			String feed = c.containsKey("feedid") ? c.get("feedid") : c.get("feedurl");
			String kind = "2".equals(c.get("type")) ? "Problem report" : "Comment";
			if (user != null)
				comments.add(c.get("type") + " " + feed + " " + user + " " + c.get("text"));
			long n = comments.stream().filter(s -> s.startsWith(c.get("type") + " " + feed + " ")).count();
			sb.append("{\"messages\":[").append(user == null ? "\"Please sign in\"" : Directory.quote("Thanks " + user) + ","
					+ Directory.quote(kind + " " + n + " on " + feed + " saved: " + c.get("text"))).append("]}");
		}
		MakerServer.send(ex, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The objects of a JavaScript list of flat objects, each field's value without its quotes. */
	static List<Map<String, String>> objects(String js) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Matcher o = OBJECT.matcher(js); o.find();) {
			Map<String, String> m = new HashMap<>();
			for (Matcher f = FIELD.matcher(o.group(1)); f.find();)
				m.put(f.group(1), f.group(2).replaceAll("^\"|\"$", "").replaceAll("\\\\(.)", "$1"));
			list.add(m);
		}
		return list;
	}
}
