// Stand-in for the app maker's web services (the *.example hosts the code calls, mapped to this
// machine by stubs/hosts): one small HTTP server on 127.0.0.1 port 80 answering each service's
// paths from the data files in the folder it is given: the podcast directory (see Directory) and
// the help pages (help/<name>.wiki) and the help video (videos/), the sync and rating services (see Sync), the starter OPML
// lists util.DownloadOPMLs fetches (opml/<name>.opml), and Google's plain-HTTP Reader
// subscription list (see SignIn).
// Run: java -cp target/classes standin.MakerServer stubs/standin
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MakerServer {

	static HttpServer server;

	/** Starts the server once, answering from the data files in dir. */
	public static synchronized void start(String dir) throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		Directory directory = new Directory(new File(dir, "directory.tsv"));
		for (String path : new String[] { "/keyword", "/search", "/feed", "/img/" })
			server.createContext(path, directory);
		server.createContext("/videos/", ex -> {
			File video = new File(dir, ex.getRequestURI().getPath());
			send(ex, "video/mp4", video.isFile() ? java.nio.file.Files.readAllBytes(video.toPath()) : null);
		});
		server.createContext("/helpwiki/cache.php", ex -> {
			File page = new File(dir, "help/" + ex.getRequestURI().getQuery().replace("file=", ""));
			send(ex, "text/html", page.isFile() ? java.nio.file.Files.readAllBytes(page.toPath()) : null);
		});
		for (String path : new String[] { "/opml/", "/radio/opml/", "/podcasts.opml" })
			server.createContext(path, ex -> {
				String name = ex.getRequestURI().getPath();
				File list = new File(dir, "opml/" + name.substring(name.lastIndexOf('/') + 1));
				send(ex, "text/x-opml", list.isFile() ? java.nio.file.Files.readAllBytes(list.toPath()) : null);
			});
		Sync sync = new Sync();
		server.createContext("/sync", sync);
		server.createContext("/rating", sync);
		server.createContext("/reader/api/0/subscription/list", ex -> SignIn.readerList(ex, new File(dir, "reader.tsv")));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start(args[0]);
	}

	/** The fields of the request's query. */
	static Map<String, String> query(HttpExchange ex) {
		return fields(ex.getRequestURI().getRawQuery());
	}

	/** The fields of the form the request posts. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		return fields(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
	}

	static Map<String, String> fields(String text) {
		Map<String, String> m = new HashMap<>();
		for (String p : (text == null ? "" : text).split("&"))
			if (p.contains("="))
				m.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
		return m;
	}

	/** Answers body with the content type, or 404 when body is null. */
	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		ex.close();
	}
}
