/*
 * Tests call services() before building any screen. It prepares storage and the media provider,
 * builds the four services, registers each service's binder for bindService, and only then creates
 * them. Afterwards deliver() and waitFor() move work forward: queued startService intents go to
 * the matching controller, and the main looper is run. The loopback HTTP server is kept for the
 * whole JVM and answers the paths registered through serve(). broadcast() runs manifest receivers
 * directly.
 */
package net.zenlavio.mypod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the Android host's part under Robolectric: creates the app's services, hands their binders
 * to bindService, and delivers the intents the app starts them with. Also serves files on loopback.
 */
public class Host {

	/**
	 * Takes every org.apache.http class from httpclient: android-all's own few (conn.ssl, an
	 * Android SSLSocketFactory) don't fit httpclient's DefaultHttpClient, which fails on https.
	 * Every test runs with it, so that all share one sandbox (Robolectric's cache key ignores
	 * packages, the named class sets it apart).
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError {
			super(c);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
			// Starts from Robolectric's default configuration, so only the org.apache.http
			// handling changes. Classes that are not acquired load outside the sandbox's
			// instrumenting class loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http.")
					.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
		}
	}

	/**
	 * Every test that calls services() gets all four, whether it uses them or not.
	 */
	static final Class<?>[] SERVICES = { DownloadService.class, MediaPlayerService.class, UpdateFeedsService.class, WebServerService.class };
	/**
	 * Keyed by class name, because deliver() finds the controller from the component class name
	 * carried by a started intent.
	 */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Also sets up the device: its SD card is mounted with 8 GB free, and its media index holds
	 * none of the app's files.
	 */
	@SuppressWarnings("unchecked")
	public static void services() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available block counts. At the shadow's 4096-byte block size, 2,000,000
		// free blocks come to about 8.2 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 2000000, 2000000);
		Robolectric.setupContentProvider(MediaIndex.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		// Each call replaces the previous test's controllers, so service() answers the newest
		// instances.
		services.clear();
		for (Class<?> cls : SERVICES) {
			ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) cls);
			services.put(cls.getName(), c);
			Intent i = new Intent(app, cls);
			// onBind is called once, on the instance that has not been created yet, and that
			// binder is what every bindService with this intent receives.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), c.get().onBind(i));
		}
		// Creation waits until all four binders are registered, so a service whose onCreate binds
		// another one finds its binder.
		for (ServiceController<? extends Service> c : services.values())
			c.create();
	}

	@SuppressWarnings("unchecked")
	public static <T> T service(Class<T> cls) {
		// Throws NullPointerException when services() has not built this class.
		return (T) services.get(cls.getName()).get();
	}

	/** Runs the main looper until done holds, for at most 10 s, while the app's threads work. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks before each 10 ms sleep, for at most 1000 rounds or about 10 s. A timeout returns
		// normally and leaves the failure to the caller's assertions.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs once more, so work posted by the last round is handled even when done held from the
		// start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers every intent the app passed to startService, then runs the main looper. */
	public static void deliver() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Drains the queue until the shadow returns null.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
			// Intents for services that are not in the map are skipped; the others start with
			// flags and start id both 0.
			if (c != null)
				c.withIntent(i).startCommand(0, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric's media index throws when a delete matches nothing; a device's answers 0. */
	public static class MediaIndex extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every method does nothing: query answers null, and delete and update answer 0 rows.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Created on the first serve() call, on a free port chosen by binding port 0, and kept for the
	 * rest of the JVM.
	 */
	static HttpServer server;
	static final Map<String, byte[]> files = new HashMap<>();

	/** Serves the given path on loopback and answers its URL. */
	public static String serve(String path, String body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				// Looks up the exact request path. An unknown path gets 404 with length -1, which
				// sends no body.
				byte[] b = files.get(ex.getRequestURI().getPath());
				ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
				if (b != null)
					try (OutputStream os = ex.getResponseBody()) { os.write(b); }
				ex.close();
			});
			server.start();
		}
		// Serving a path again replaces its body.
		files.put(path, body.getBytes("UTF-8"));
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The Range headers that byte paths received. */
	public static final List<String> ranges = new ArrayList<>();

	/** Serves bytes with Accept-Ranges and honours Range; a plain GET breaks off after cut bytes. */
	public static String serve(String path, byte[] b, int cut) throws Exception {
		// The first serve() starts the server and gives the URL. The context added next for this
		// path then wins over "/", because HttpServer picks the longest matching prefix.
		String url = serve(path, "");
		server.createContext(path, ex -> {
			String r = ex.getRequestHeaders().getFirst("Range");
			// Takes the first number in the header, which is the range start. With b of 1000 bytes
			// and cut 400, "bytes=400-" gives from 400 and a 206 reply of the last 600 bytes. A
			// plain GET announces 1000 bytes and writes only 400.
			int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D*(\\d+)-.*", "$1"));
			if (r != null)
				ranges.add(r);
			ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			// The content length always covers the rest of b, so after a plain GET the client
			// expects more than it gets.
			ex.sendResponseHeaders(r == null ? 200 : 206, b.length - from);
			OutputStream os = ex.getResponseBody();
			os.write(b, from, (r == null ? cut : b.length) - from);
			os.flush();
			if (r == null)
				throw new IOException("broken off"); // the server drops the connection
			os.close();
		});
		return url;
	}

	/** Delivers a broadcast to the receivers the manifest declares for it, as the system does. */
	public static void broadcast(Intent i) throws Exception {
		// Each receiver class the package manager names is built with its no-argument constructor.
		// Its onReceive runs at once on this thread, with the application as context.
		Application app = RuntimeEnvironment.getApplication();
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
