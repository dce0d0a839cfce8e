package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import co.uk.cyvator.commonlibs.numscroll.NumberScroller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.zalneno.mypod.R;

/** Job 26: the web server started from WebServiceActivity answers a plain HTTP client on loopback. */
@RunWith(Host.Runner.class)
public class WebServerTest {

	WebServiceActivity ws;
	int port;
	FileDb file;
	/**
	 * Set by every get call; they describe only the most recent request.
	 */
	String code, type;

	@Before
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The Wi-Fi address and connected state are faked; wifiLossStopsServer shows the server
		// follows the Wi-Fi state.
		wifi("127.0.0.1");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.services();
		WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		file = WidgetTest.file(app, "Episode one", 0);
		home.findViewById(R.id.wel_ws_ctnr).performClick();
		ws = Robolectric.buildActivity(WebServiceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Host.deliver();
		// Binding port 0 lets the system choose a free port, which is then closed so the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		((NumberScroller) ws.findViewById(R.id.ws_port)).setValue(port);
		ws.findViewById(R.id.ws_connect).performClick();
		// Idling runs the work posted by connect; the get that follows retries until the server
		// accepts.
		shadowOf(Looper.getMainLooper()).idle();
		get("/poll", null);
	}

	@After
	public void stop() {
		ws.findViewById(R.id.ws_close).performClick();
	}

	void wifi(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// With null the WifiInfo has no address, which wifiLossStopsServer uses as a lost
		// connection.
		if (ip != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	String get(String path, String range) throws Exception {
		// Connection refusals are retried every 50 ms for up to 5 s, after which the last
		// ConnectException is rethrown; other I/O errors propagate at once.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				if (range != null)
					c.setRequestProperty("Range", range);
				code = "" + c.getResponseCode();
				type = c.getContentType();
				// Responses outside 2xx carry their body on the error stream, so a 404 body can
				// still be returned.
				InputStream is = code.startsWith("2") ? c.getInputStream() : c.getErrorStream();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				is.transferTo(b);
				return b.toString("UTF-8");
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void db() throws Exception {
		assertTrue(get("/db?action=allfeeds", null).contains("http://feeds.feedburner.com/MypodHelp"));
		assertTrue(get("/db?action=allfiles", null).contains("Episode one"));
		assertTrue(get("/db?action=addtag&value=remote", null).contains("ok"));
		assertTrue(get("/db?action=alltags", null).contains("Remote"));
		// Single-quoted JSON describing the file to queue, sent URL-encoded as the file parameter.
		String json = "{name:'ep2.mp3',type:'audio/mpeg',remoteUrl:'http://podcasts.example/ep2.mp3',size:5,feedId:0,description:'',link:'',"
				+ "title:'Episode two',pubDate:'',keywords:'',explicit:'',rating:0}";
		assertTrue(get("/db?action=queue&file=" + URLEncoder.encode(json, "UTF-8"), null).contains("ok"));
		// The queued file is looked up by remoteUrl after Host.deliver, so the queue request has
		// been handled.
		Host.deliver();
		FileDb queued = new FileDb();
		queued.remoteUrl = "http://podcasts.example/ep2.mp3";
		assertEquals("Episode two", new FeedsDbAdapter(ws).open().checkFilePresent(queued).title);
	}

	@Test
	public void player() throws Exception {
		MediaPlayerService mps = Host.service(MediaPlayerService.class);
		assertTrue(get("/player?prefix=fg&action=play&file=" + file.id, null).contains("ok"));
		assertTrue(mps.getMFGPlayerBean().isPlaying());
		assertTrue(get("/player?prefix=fg&action=pause", null).contains("ok"));
		assertFalse(mps.getMFGPlayerBean().isPlaying());
	}

	@Test
	public void stream() throws Exception {
		// Ranges are inclusive: "bytes=2-5" gives indices 2 to 5, "2345"; "bytes=7-" runs to the
		// end, "789"; "bytes=-3" gives the last three bytes, also "789"; each is answered with
		// 206.
		assertEquals("2345", get("/stream?fileid=" + file.id, "bytes=2-5"));
		assertEquals("206", code);
		assertEquals("789", get("/stream?fileid=" + file.id, "bytes=7-"));
		assertEquals("206", code);
		assertEquals("789", get("/stream?fileid=" + file.id, "bytes=-3"));
		assertEquals("206", code);
		// a file whose type neither its record nor its URL tells
		file.remoteUrl = "http://media.example/episode/7";
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createOrUpdateFile(file);
		db.close();
		assertEquals("0123456789", get("/stream?fileid=" + file.id, null));
	}

	@Test
	public void pollAndPages() throws Exception {
		// /poll answers with the device's brand and model joined by a hyphen.
		assertEquals(Build.BRAND + "-" + Build.MODEL, get("/poll", null));
		String index = get("/", null);
		// The index page escapes "&" in its links as "&amp;".
		assertTrue(index.contains("/player?prefix=bg&amp;action=play"));
		assertTrue(get("/template/external/simp_files.html", null).contains("Episode one"));
		get("/drawable/rss_128.png", null);
		assertEquals("image/png", type);
	}

	@Test
	public void importOpml() throws Exception {
		// /import answers 200 with type text/opml, listing the stored feeds.
		String opml = get("/import", null);
		assertEquals("200", code);
		assertEquals("text/opml", type);
		assertTrue(opml.contains("http://feeds.feedburner.com/MypodHelp"));
	}

	@Test
	public void unknownCommand() throws Exception {
		get("/nosuch?x=1", null);
		// A path the server does not know is answered with 404.
		assertEquals("404", code);
	}

	@Test
	public void stopClosesPort() throws Exception {
		ws.findViewById(R.id.ws_close).performClick();
		assertTrue(closed(1000));
	}

	@Test
	public void wifiLossStopsServer() throws Exception {
		wifi(null);
		// The server is allowed 12 s to close after the Wi-Fi address is cleared, against 1 s
		// after the close button.
		assertTrue(closed(12000));
	}

	/**
	 * Tries to connect every 100 ms; the first ConnectException returns true, each accepted socket
	 * is closed at once, and false means the port still accepted when ms ran out.
	 */
	boolean closed(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
			try (Socket s = new Socket("127.0.0.1", port)) {
			} catch (java.net.ConnectException e) {
				return true;
			}
		return false;
	}
}
