/* Stand-in for the push server behind GCMessaging.REGISTER_URL and UNREGISTER_URL (not available
 * here): a plain HTTPS server on 127.0.0.1 that answers each form POST with a line of text and
 * keeps the forms it received. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {

	private final HttpsServer server;
	private final Map<String, List<Map<String, String>>> forms = new LinkedHashMap<String, List<Map<String, String>>>();

	public PushServer(int port, String keyStorePath, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStorePath);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		forms.put("/register-act.php", new ArrayList<Map<String, String>>());
		forms.put("/unregister-act.php", new ArrayList<Map<String, String>>());
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (!"POST".equals(exchange.getRequestMethod()) || !forms.containsKey(path)) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				// ISO-8859-1: what UrlEncodedFormEntity uses when no charset is given, as in GCMessaging
				Map<String, String> form = new LinkedHashMap<String, String>();
				for (String pair : body.split("&")) {
					String[] nv = pair.split("=", 2);
					if (pair.length() > 0) form.put(URLDecoder.decode(nv[0], "ISO-8859-1"), nv.length > 1 ? URLDecoder.decode(nv[1], "ISO-8859-1") : "");
				}
				synchronized (forms) {
					forms.get(path).add(form);
				}
				byte[] line = ("OK " + path + "\n").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, line.length);
				OutputStream out = exchange.getResponseBody();
				out.write(line);
				out.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Copy of the forms POSTed to path ("/register-act.php" or "/unregister-act.php"), oldest first. */
	public List<Map<String, String>> getForms(String path) {
		synchronized (forms) {
			return new ArrayList<Map<String, String>>(forms.get(path));
		}
	}
}
