/*
 * Runs GCMessaging end to end. Calls go in through its static methods or as push intents handed to
 * a GCMIntentService subclass. The effects are read from the services started, the push library's
 * shared preferences, the forms PushServer received and the notification manager. Each test starts
 * a fresh PushServer on port 443 with the JVM trust store and first resets GCMessaging.PREFERENCE.
 */
package com.solravik.Quarto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.PushServer;

/** Push notifications: GCMessaging through GCMIntentService, against the push server stand-in. */
@RunWith(QuartoTestRunner.class)
public class GCMessagingTest {

	/**
	 * Subclassed only to reach the protected onHandleIntent, so an intent is processed
	 * synchronously on the test thread.
	 */
	static class H extends GCMIntentService {
		void h(Intent i) {
			onHandleIntent(i);
		}
	}

	Application app;
	PushServer server;

	@Before
	public void setUp() throws Exception {
		GCMessaging.PREFERENCE = null;
		app = RuntimeEnvironment.getApplication();
		server = new PushServer(443, System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void handle(String action, String k, String v) {
		Intent i = new Intent(action).putExtra(k, v);
		Robolectric.buildService(H.class, i).create().get().h(i);
	}

	SharedPreferences gcm() {
		return app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	List<Map<String, String>> forms(String p) {
		return server.getForms("/" + p + "-act.php");
	}

	/**
	 * Checks that the request went to the push service's package with a PendingIntent under "app",
	 * and returns it for more checks.
	 */
	Intent started(String action) {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent." + action, i.getAction());
		assertEquals("com.google.android.gsf", i.getPackage());
		assertTrue(i.getParcelableExtra("app") instanceof PendingIntent);
		return i;
	}

	/**
	 * Delivers one RECEIVE intent and returns the notification posted under id 777777. The scroll
	 * extra becomes the ticker text.
	 */
	Notification note(Context c, String link) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T").putExtra("message", "M").putExtra("scroll", "S").putExtra("link", link);
		Robolectric.buildService(H.class, i).create().get().h(i);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777777);
		assertEquals("T", shadowOf(n).getContentTitle());
		assertEquals("M", shadowOf(n).getContentText());
		assertEquals("S", n.tickerText);
		return n;
	}

	@Test
	public void registration() {
		GCMessaging.init(app);
		// registerGCM sends a REGISTER request but posts nothing to the server until the
		// registration id arrives. Then one form is posted and onServer is set.
		assertTrue(GCMessaging.registerGCM(app));
		assertEquals("YOUR_GCM_SENDER_ID", started("REGISTER").getStringExtra("sender"));
		assertTrue(forms("register").isEmpty());
		handle("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "r1");
		assertEquals("[{register_id=r1, package=com.solravik.Quarto, version_code=1, version_name=1.0, device=robolectric, deviceid=, os_ver=35, country=, language=en, android_id=, tm_id=, serial_nb=unknown, test=2}]", forms("register").toString());
		assertTrue(gcm().getBoolean("onServer", false));
		// With the id already held but onServer cleared, registerGCM skips the push service and
		// only posts the form again.
		gcm().edit().putBoolean("onServer", false).commit();
		assertTrue(GCMessaging.registerGCM(app));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(2, forms("register").size());
		assertTrue(gcm().getBoolean("onServer", false));
		// If the server is down when a new id arrives, onServer ends false.
		server.stop();
		handle("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "r2");
		assertFalse(gcm().getBoolean("onServer", true));
	}

	@Test
	public void unregistration() {
		GCMessaging.init(app);
		// With no stored id, unregisterGCM returns true but sends nothing.
		assertTrue(GCMessaging.unregisterGCM(app));
		assertNull(shadowOf(app).getNextStartedService());
		gcm().edit().putString("regId", "r1").putBoolean("onServer", true).commit();
		assertTrue(GCMessaging.unregisterGCM(app));
		started("UNREGISTER");
		// The unregistration callback posts the stored id and clears onServer.
		handle("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "com.solravik.Quarto");
		assertEquals("[{register_id=r1}]", forms("unregister").toString());
		assertFalse(gcm().getBoolean("onServer", true));
		assertTrue(GCMessaging.stopGCM(app));
	}

	@Test
	public void message() {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		GCMessaging.init(a);
		Intent i = shadowOf(note(a, "http://x.example/p").contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://x.example/p", i.getDataString());
		// Without a link, the notification opens the activity passed to init.
		i = shadowOf(note(a, null).contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), i.getComponent().getClassName());
		// After setPackageName with an empty name, the notification uses the application's icon.
		GCMessaging.setPackageName(a, "");
		assertEquals(a.getApplicationInfo().icon, note(a, null).icon);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// An intent with any other action posts no notification.
		GCMessaging.createNotification(a, new Intent("com.google.android.c2dm.intent.OTHER"));
		assertEquals(0, shadowOf(nm).size());
	}
}
