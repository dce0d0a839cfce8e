// Stand-in for the sign-in services the app calls, which are not rebuilt: Google ClientLogin
// (www.google.com/accounts/ClientLogin) and the maker's App Engine login
// (podcast-sync.example/_ah/login), over HTTPS on 127.0.0.1 port 443 with the self-signed
// certificate in signin.p12 (store password "standin"; the tests' JVM trusts it). It accepts the
// one account it is given and refuses others. Its tokens and ACSID cookies carry the account and a
// check sum, so the maker's services (MakerServer, which may run in another process) can tell
// whose a cookie is without sharing state. The Google Reader subscription list
// (www.google.com/reader/api/0/subscription/list, plain HTTP, so served by MakerServer) answers the
// signed-in account's subscriptions from reader.tsv.
// Run: java -cp target/classes standin.SignIn stubs/standin <email> <password>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignIn {

	static HttpsServer server;
	static String email, password;

	/** Starts the server once, with the certificate in dir; accepts only this account. */
	public static synchronized void start(String dir, String email, String password) throws Exception {
		SignIn.email = email;
		SignIn.password = password;
		if (server != null)
			return;
		char[] pw = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "signin.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/accounts/ClientLogin", ex -> {
			Map<String, String> f = MakerServer.form(ex);
			if (f.get("Email").equals(SignIn.email) && f.get("Passwd").equals(SignIn.password)) {
				// One token serves as SID, LSID and Auth alike, and the service and accountType
				// fields are ignored, unlike Google ClientLogin, which issues distinct SID and
				// LSID values and an Auth token scoped to the requested service.
				String token = ticket("Auth", f.get("Email"));
				answer(ex, 200, "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
			} else
				answer(ex, 403, "Error=BadAuthentication\n");
		});
		server.createContext("/_ah/login", ex -> {
			String user = account("Auth", MakerServer.query(ex).get("auth"));
			if (user == null) {
				answer(ex, 403, "Not signed in");
				return;
			}
			// The cookie comes with a plain 200 answer and any continue parameter is ignored,
			// unlike App Engine's login, which redirects to the continue URL while setting the
			// cookie.
			ex.getResponseHeaders().add("Set-Cookie", "ACSID=" + ticket("ACSID", user) + "; Path=/");
			answer(ex, 200, "Signed in");
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		start(args[0], args[1], args[2]);
	}

	/** The Reader subscription list, as JSON, of the account whose Auth token the request carries. */
	static void readerList(HttpExchange ex, File data) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String user = auth == null ? null : account("Auth", auth.replace("GoogleLogin auth=", ""));
		if (user == null) {
			answer(ex, 401, "Error=NotAuthorized\n");
			return;
		}
		StringBuilder subs = new StringBuilder();
		for (String line : Files.readAllLines(data.toPath())) {
			String[] f = line.split("\t", -1);
			if (!f[0].equals(user))
				continue;
			StringBuilder cats = new StringBuilder();
			for (String label : f[3].isEmpty() ? new String[0] : f[3].split(","))
				cats.append(cats.length() == 0 ? "" : ",").append("{\"id\":").append(Directory.quote("user/-/label/" + label))
						.append(",\"label\":").append(Directory.quote(label)).append('}');
			subs.append(subs.length() == 0 ? "" : ",").append("{\"id\":").append(Directory.quote("feed/" + f[1])).append(",\"title\":")
					.append(Directory.quote(f[2])).append(",\"categories\":[").append(cats).append("]}");
		}
		MakerServer.send(ex, "application/json; charset=utf-8", ("{\"subscriptions\":[" + subs + "]}").getBytes(StandardCharsets.UTF_8));
	}

	/** The account whose ACSID cookie the request carries, or null. */
	static String user(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		return cookie == null ? null : account("ACSID", cookie.replaceAll(".*ACSID=([^;]*).*", "$1"));
	}

	/** A token of this kind for the account: its name in Base64 and a check sum. */
	static String ticket(String kind, String account) {
		String name = Base64.getUrlEncoder().withoutPadding().encodeToString(account.getBytes(StandardCharsets.UTF_8));
		return name + "." + Integer.toHexString((kind + name + "stand-in").hashCode());
	}

	/** The account of a token of this kind, or null when it is no such token. */
	static String account(String kind, String ticket) {
		try {
			String account = new String(Base64.getUrlDecoder().decode(ticket.replaceAll("\\..*", "")), StandardCharsets.UTF_8);
			return ticket(kind, account).equals(ticket) ? account : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes("UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
