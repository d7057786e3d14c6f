/* Stand-in for the store server (not available here): a loopback HTTP server keeping JSON bodies by
 * path under /store, checking the signed X-MSAP-RestAuth-Authentication header. Starts empty. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StoreServer implements HttpHandler {

  private static final String BASE = "/store";

  private static final long SKEW = 5 * 60 * 1000;

  private final String appId;

  private final byte[] appKey;

  private final Map<String, byte[]> resources = new HashMap<String, byte[]>();

  private volatile long clockOffset = 0;

  private HttpServer server;

  public StoreServer(String appId, byte[] appKey) {
    this.appId = appId;
    this.appKey = appKey;
  }

  /** Starts on a free port of 127.0.0.1; returns the store URL "http://127.0.0.1:PORT/store". */
  public String start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(BASE, this);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
  }

  public void stop() {
    server.stop(0);
  }

  /** Server clock = System.currentTimeMillis() + ms. */
  public void setClockOffset(long ms) {
    clockOffset = ms;
  }

  public synchronized void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod();
      URI uri = ex.getRequestURI();
      String path = uri.getRawPath().substring(BASE.length());
      byte[] body = ex.getRequestBody().readAllBytes();
      String[] auth = String.valueOf(ex.getRequestHeaders().getFirst("X-MSAP-RestAuth-Authentication")).split(" ");
      if (auth.length != 5 || !auth[0].equals("20130603A") || !auth[1].equals(appId)
          || !auth[4].equals(hmac(appId + " " + auth[2] + " " + auth[3] + " " + method + " " + hex(sha1(path.getBytes("UTF-8")))
              + " " + hash(uri.getRawQuery() == null ? new byte[0] : uri.getRawQuery().getBytes("UTF-8")) + " - " + hash(body)))) {
        reply(ex, 401, null);
        return;
      }
      long now = System.currentTimeMillis() + clockOffset;
      if (Math.abs(Long.parseLong(auth[3]) - now) > SKEW) {
        ex.getResponseHeaders().set("X-MSAP-RestAuth-Time", now + " " + hmac(Long.toString(now)));
        reply(ex, 401, null);
        return;
      }
      byte[] old = resources.get(path);
      if (method.equals("POST")) {
        resources.put(path, body);
        reply(ex, 201, body);
      } else if (old == null) {
        reply(ex, 404, null);
      } else if (method.equals("GET")) {
        reply(ex, 200, old);
      } else if (method.equals("PUT") || method.equals("PATCH")) {
        resources.put(path, body);
        reply(ex, 200, body);
      } else { // DELETE
        resources.remove(path);
        reply(ex, 200, null);
      }
    } catch (Exception e) {
      reply(ex, 500, null);
    }
  }

  private void reply(HttpExchange ex, int status, byte[] body) throws IOException {
    if (body != null && body.length > 0) {
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
    } else {
      ex.sendResponseHeaders(status, -1);
    }
    ex.close();
  }

  private String hash(byte[] data) throws Exception {
    return data.length == 0 ? "-" : hex(sha1(data));
  }

  private byte[] sha1(byte[] data) throws Exception {
    return MessageDigest.getInstance("SHA1").digest(data);
  }

  private String hmac(String text) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(appKey, "HmacSHA1"));
    return hex(mac.doFinal(text.getBytes("UTF-8")));
  }

  private String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) {
      s.append(String.format("%02x", b & 0xff));
    }
    return s.toString();
  }
}
