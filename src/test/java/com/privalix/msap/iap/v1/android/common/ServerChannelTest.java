/*
 * Checks ServerChannel in two ways. A full create, retrieve, update, patch and delete round trip
 * runs against StoreServer with its clock set an hour ahead. Status handling runs against a local
 * HttpServer whose answer (status, content type and time header) each step sets through shared
 * fields. The err helper turns one call's outcome into something comparable: the result, the
 * StandardServerException number, or "U" for an UnexpectedServerException.
 */
package com.privalix.msap.iap.v1.android.common;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.StoreServer;

/** ServerChannel against the store server stand-in, and against a loopback server answering set statuses. */
@RunWith(com.solravik.Quarto.QuartoTestRunner.class)
public class ServerChannelTest {

	static final byte[] KEY = "key".getBytes();
	StoreServer store;
	HttpServer own;
	String url, type, time;
	int status;

	@After
	public void stop() {
		if (store != null)
			store.stop();
		if (own != null)
			own.stop(0);
	}

	ServerChannel ch() {
		return new ServerChannel(new Configuration(url, "app", KEY));
	}

	/**
	 * op picks the call: 'c' create, 'u' update, 'd' delete (null on success), anything else
	 * retrieve. st is the status the local server replies with.
	 */
	Object err(ServerChannel c, int st, char op) {
		status = st;
		try {
			if (op == 'c')
				return c.createRestResource("/items", "1", "{}");
			if (op == 'u')
				return c.updateRestResource("/items/1", "{}");
			if (op == 'd') {
				c.deleteRestResource("/items/1");
				return null;
			}
			return c.retrieveRestResource("/items/1", "");
		} catch (StandardServerException e) {
			return e.getError();
		} catch (UnexpectedServerException e) {
			return "U";
		}
	}

	@Test
	public void eachCallResyncsTheClockAndRoundTrips() throws Exception {
		store = new StoreServer("app", KEY);
		url = store.start();
		// With the store's clock an hour ahead, these calls go through the channel's clock resync.
		store.setClockOffset(3600000);
		assertEquals("{\"a\":1}", ch().createRestResource("/items", "{\"a\":1}"));
		assertEquals("{\"b\":2}", ch().createRestResource("/items", "1", "{\"b\":2}"));
		assertEquals("{\"a\":1}", ch().retrieveRestResource("/items", "q=1"));
		assertEquals("{\"c\":3}", ch().updateRestResource("/items/1", "{\"c\":3}"));
		assertEquals("{\"d\":4}", ch().patchRestResource("/items/1", "{\"d\":4}"));
		assertEquals("{\"d\":4}", ch().retrieveRestResource("/items/1", ""));
		ch().deleteRestResource("/items/1");
		// A second delete of a resource that is already gone still returns normally, but a
		// retrieve of it maps to 132; the status argument only matters to the local server.
		ch().deleteRestResource("/items/1");
		assertEquals(132, err(ch(), 0, 'r'));
	}

	@Test
	public void statusesMapToErrors() throws Exception {
		own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				e.getRequestBody().readAllBytes();
				if (time != null)
					e.getResponseHeaders().set("X-MSAP-RestAuth-Time", time);
				e.getResponseHeaders().set("Content-Type", type);
				e.sendResponseHeaders(status, 2);
				e.getResponseBody().write("{}".getBytes());
				e.close();
			}
		});
		own.start();
		url = "http://127.0.0.1:" + own.getAddress().getPort();
		ServerChannel c = ch();
		Mac m = Mac.getInstance("HmacSHA1");
		m.init(new SecretKeySpec(KEY, "HmacSHA1"));
		String t = Long.toString(System.currentTimeMillis() + 3600000);
		// The time header is the time in milliseconds, a space, then its HMAC-SHA1 under the app
		// key as 40 hex digits. On a 401, a valid signature gives 138, a bad one "U", and a
		// missing header 138.
		time = t + " " + String.format("%040x", new BigInteger(1, m.doFinal(t.getBytes())));
		type = "application/json";
		assertEquals(138, err(c, 401, 'r'));
		time = t + " 00";
		assertEquals("U", err(c, 401, 'r'));
		time = null;
		assertEquals(138, err(c, 401, 'r'));
		assertEquals(139, err(c, 403, 'd'));
		assertEquals(132, err(c, 404, 'r'));
		assertNull(err(c, 404, 'd'));
		assertEquals(131, err(c, 409, 'c'));
		assertEquals(133, err(c, 409, 'u'));
		assertEquals(121, err(c, 503, 'c'));
		type = "text/plain";
		// A 200 that is not JSON counts as unexpected. Once the server is stopped, the connection
		// failure maps to 111.
		assertEquals("U", err(c, 200, 'r'));
		own.stop(0);
		own = null;
		assertEquals(111, err(c, 200, 'r'));
	}
}
