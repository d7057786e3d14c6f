/*
 * Drives GMGActivity under Robolectric. Each test builds the activity with an intent or none, then
 * works through the web view's client and shadow to check which page was loaded, which links stay
 * in the view, when the screen closes itself and what the script bridge answers. Time moves only
 * when the main looper is idled, so delays the activity posts run when the test says.
 */
package com.garsazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.solravik.Quarto.QuartoTestRunner;

import fr.dalravik.REActivity;

/** The "more games" screen: start from the game, page choice, link routing, still time, JS bridge. */
@RunWith(QuartoTestRunner.class)
public class GMGActivityTest {
	static final String PHONE = "file:///android_asset/gmg/gmg_phone.html";

	GMGActivity a;

	/**
	 * Creates, starts and resumes the activity, then returns the client it set on its web view, so
	 * tests can call its callbacks directly.
	 */
	WebViewClient start(Intent i) {
		a = Robolectric.buildActivity(GMGActivity.class, i).setup().get();
		return shadowOf(a.webView).getWebViewClient();
	}

	String url() {
		return shadowOf(a.webView).getLastLoadedUrl();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void gameStartsOnlineScreen() {
		REActivity game = Robolectric.buildActivity(REActivity.class).setup().get();
		game.showAMAAd();
		Intent i = shadowOf(game).getNextStartedActivity();
		assertEquals(GMGActivity.class.getName(), i.getComponent().getClassName());
		WebViewClient c = start(i);
		assertEquals("https://gmg.portal.example/mobile/index/xlarge/0/os/" + Uri.encode("Android " + Build.VERSION.RELEASE)
				+ "/device/" + Uri.encode(Build.MODEL) + "/bid/1", url());
		assertSame(a.progress, ShadowDialog.getLatestDialog());
		assertTrue(a.progress.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		// A load error on the online page makes the activity fall back to the bundled phone page.
		c.onReceivedError(a.webView, -2, "offline", url());
		assertEquals(PHONE, url());
	}

	@Test
	public void offlineWithoutCacheLoadsLocalPage() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(null);
		assertEquals(PHONE, url());
	}

	@Test
	public void routesLinks() {
		WebViewClient c = start(null);
		// Portal links stay in the view whatever the host's letter case. A custom scheme is taken
		// by the activity but starts nothing, and any other host opens outside with ACTION_VIEW.
		assertFalse(c.shouldOverrideUrlLoading(a.webView, "https://gmg.portal.example/games"));
		assertFalse(c.shouldOverrideUrlLoading(a.webView, "http://cdn.PORTAL.example/x"));
		assertTrue(c.shouldOverrideUrlLoading(a.webView, "abalone:play"));
		assertNull(shadowOf(a).getNextStartedActivity());
		String other = "https://notportal.example/app";
		assertTrue(c.shouldOverrideUrlLoading(a.webView, other));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(other), i.getData());
	}

	@Test
	public void finishesAfterStillTime() {
		WebViewClient c = start(null);
		// Timeline: the page finishes at 10 s and the progress dialog is hidden; at 39.5 s nothing
		// has happened. The scroll restarts the wait, so the activity is still open 30 s after it
		// and is finishing half a second later.
		idle(10000);
		c.onPageFinished(a.webView, url());
		assertFalse(a.progress.isShowing());
		idle(29500);
		assertFalse(a.isFinishing());
		a.webView.scrollTo(0, 50);
		idle(30000);
		assertFalse(a.isFinishing());
		idle(500);
		assertTrue(a.isFinishing());
	}

	@Test
	public void bridge() {
		start(null);
		// Fetched under the name the page script uses; its goBack is how the page closes the
		// activity.
		GMGActivity.GMGJsInterface js = (GMGActivity.GMGJsInterface) shadowOf(a.webView).getJavascriptInterface("GmgBridge");
		assertEquals(2, js.getLevel());
		assertFalse(js.isLowerThan2_2());
		assertFalse(a.isFinishing());
		js.goBack();
		assertTrue(a.isFinishing());
	}
}
