/*
 * Reads a configuration asset and, when it is active, shows a full-screen WebView pointed at a URL
 * built from the configured endpoint, the screen size class, the OS release and the device model.
 * Before loading, it picks network loading, cache-only loading or a bundled HTML page, based on
 * connectivity and on a marker file that page script writes through the JavaScript bridge. Links
 * on the endpoint's domain stay in the WebView; other links go to an optional hook class or to an
 * external viewer. When a still time is configured, a half-second timer finishes the activity once
 * the loaded page has gone that long without vertical scrolling.
 */
package com.garsazo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GMGActivity extends Activity {
	/**
	 * Copies the attributes of the "gmg" element into public fields, which onCreate reads after
	 * parsing. If no such element appears, the defaults stay: disabled, null strings and a still
	 * time of 0.
	 */
	private class GMGSaxHandler extends DefaultHandler {
		public boolean gmgEnabled = false;
		public String gmgBuildId = null;
		public String gmgEndpoint = null;
		public String gmgOrientation = null;
		public String gmgHookClassname = null;
		public float gmgStilltime = 0;
		
		@Override
		public void startDocument() throws SAXException {
		}
		
		@Override 
		public void endDocument() throws SAXException {
		}
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("gmg")) {
				// Only the exact text "1" enables the screen; values such as "true" or "01" leave
				// it disabled.
				this.gmgEnabled = (atts.getValue("active")).compareTo("1") == 0;
				this.gmgBuildId = atts.getValue("build");
				this.gmgEndpoint = atts.getValue("endpoint");
				this.gmgOrientation = atts.getValue("orientation");
				this.gmgHookClassname = atts.getValue("hook");
				// The value is in seconds and may be fractional, so "2.5" means 2500 ms in
				// onCreate's timer; a missing value gives 0, which turns the timer off.
				String time = atts.getValue("stilltime");
				if (time != null) {
					this.gmgStilltime = Float.parseFloat(time);
				} else {
					this.gmgStilltime = 0;
				}
			}
		}
		
		@Override 
		public void endElement(String uri, String localName, String name) throws SAXException {

		}
		
		@Override
		public void characters(char[] ch, int start, int length) {

		}
	}
	
	public class GMGJsInterface {
		@JavascriptInterface
		public void goBack()
		{
			GMGActivity.this.finish();
		}

		@JavascriptInterface
		public boolean isLowerThan2_2() 
		{
			// FROYO is API level 8, Android 2.2.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
		}
		
		@JavascriptInterface
		public int getLevel() 
		{
			return 2;
		}
		
		@JavascriptInterface
		public void cached()
		{
			// Creates an empty marker file in the app's cache directory. When the device is
			// offline, onCreate checks for this file to decide whether cache-only loading is
			// possible.
			File f = new File("/data/data/" + GMGActivity.this.getPackageName() + "/cache/" + "cachepresent.dummy");
			FileWriter w;
			try {
				w = new FileWriter(f);
				w.close(); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Children are deleted before their directory because File.delete fails on a directory
		 * that is not empty.
		 */
		private void DeleteRecursive(File fileOrDirectory) {
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            DeleteRecursive(child);

		    fileOrDirectory.delete();
		}
		
		@JavascriptInterface
		public void clearCache()
		{
			// Removing the whole cache directory also removes the marker, so the next offline
			// start uses the bundled page instead of the cache.
			File f = new File("/data/data/" + GMGActivity.this.getPackageName() + "/cache");
			DeleteRecursive(f);
		}
	}
	
	private static final String ORIENTATION_PORTRAIT = "portrait";
	private static final String ORIENTATION_LANDSCAPE = "landscape";
	
	GMGUrlHook gmgUrlHook;
	GMGJsInterface jsInterface;

	int timeElapsed;
	int lastScrollY;

	ProgressDialog progress;
	boolean webViewFinishLoading;
	
	WebView webView;
	
	GMGSaxHandler saxHandler;
	
	/**
	 * Matches the exact host or any subdomain, ignoring case. For example, "a.Shop.com" against
	 * "shop.com" gives true, while "myshop.com" gives false because of the leading dot. A null on
	 * either side gives false.
	 */
	private static boolean isHostInDomain(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		return h.equals(d) || h.endsWith("." + d);
	}
	
	/**
	 * Every exception is printed and swallowed. Because the handler is assigned before parsing,
	 * any fields set before a parse failure are kept.
	 */
	private void readConfiguration() {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			saxHandler = new GMGSaxHandler();
			xr.setContentHandler(saxHandler);
			
			InputStream stream = getAssets().open("gmg/config.xml");
			xr.parse(new InputSource(stream));
			stream.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}
	
	// If you want to add a URL hook, make an object of class
	// pointed to by "hook"
	// in config.xml that implements GMGUrlHook interface
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read config
		readConfiguration();

		// Finish() if we're not enabled
		if (!saxHandler.gmgEnabled) {
			// A disabled config closes the activity at once, without creating any views.
			finish();
		} else {
			// Create URL hook if needed
			if (saxHandler.gmgHookClassname != null) {
				try {
					// The named class needs a public no-argument constructor and must implement
					// GMGUrlHook. Any failure is printed and leaves gmgUrlHook null, so non-domain
					// links go straight to an external viewer.
					gmgUrlHook = (GMGUrlHook)(Class.forName (saxHandler.gmgHookClassname).newInstance());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			timeElapsed = 0;
			webViewFinishLoading = false;
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			webView = new WebView(this);
			webView.setLayoutParams(lp);

			progress = new ProgressDialog(this);
			progress.setMessage("Loading...");
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
			
			// Set still time handler
			if (saxHandler.gmgStilltime > 0) {
				lastScrollY = webView.getScrollY();
				final Handler handler = new Handler();
				// Every 500 ms, timeElapsed grows by 500 only after the page has finished loading,
				// and it is reset whenever the scroll position has changed since the last tick.
				// For example, a still time of 3 needs 3000 ms, which is six quiet ticks after
				// loading finishes.
				Runnable action = new Runnable() {
				public void run() {
					  if (webViewFinishLoading) {
						  timeElapsed += 500;
					  }
					if (lastScrollY != webView.getScrollY()) {
						timeElapsed = 0;
					}
				
				
				    // Removes any other pending copy of this runnable, so only one chain of ticks
				    // is ever queued.
				    handler.removeCallbacks(this);   
				    if (timeElapsed >= (long) (saxHandler.gmgStilltime * 1000)) {
				      // we're done!
				      finish();
				    } else {
				      // check again in 1/2 second
				      handler.postDelayed(this, 500);
				    }

				    // The position is recorded after the check, so the next tick compares against
				    // this tick's position.
				    lastScrollY = webView.getScrollY();
				  }
				};
	
				handler.postDelayed(action, 500);
			}
			
			// Remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Check if orientation specified in config.xml
			String orientation = saxHandler.gmgOrientation;
			// Any value other than exactly "landscape", including null, gives portrait.
			if (orientation != null && orientation.compareTo(ORIENTATION_LANDSCAPE) == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// Detects device type (phone vs tablet)
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// This class implements a JavaScript function that allows GMG js
			// code to control Activity - finish()
			jsInterface = new GMGJsInterface();
			webView.addJavascriptInterface(jsInterface, "GmgBridge");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			// This is the same directory that cached() writes the marker into and that
			// clearCache() deletes.
			String databaseCachePath = "/data/data/" + getPackageName() + "/cache";
			webView.getSettings().setAppCachePath(databaseCachePath);
			webView.getSettings().setAppCacheMaxSize(4*1024*1024);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			webView.setWebChromeClient(new WebChromeClient() {
				 @Override
			     public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
			     {
			         // Each time the app cache outgrows its quota, the quota becomes twice the
			         // required size. The starting limit is 4 MB.
			         quotaUpdater.updateQuota(requiredStorage * 2);
			     }
			});
			
			// Width in dp is pixels divided by (densityDpi / 160). For example, 1536 px at 320 dpi
			// gives 768 dp, which counts as xlarge; 1080 px at 480 dpi gives 360 dp, which counts
			// as a phone.
			boolean xlarge = metrics.widthPixels / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) >= 720; 
			String osname = "Android " + Build.VERSION.RELEASE;
			String devicename = Build.MODEL;
			// The OS and device segments go through Uri.encode, so a space becomes %20. The build
			// id is appended without encoding.
			String url = saxHandler.gmgEndpoint + "/mobile/index/xlarge/" + (xlarge?'1':'0');
			url += "/os/" + Uri.encode(osname);
			url += "/device/" + Uri.encode(devicename);
			if (saxHandler.gmgBuildId != null) {
				url += "/bid/" + saxHandler.gmgBuildId;
			}
			
			// If we do not have a network connection and we do not have
			// a local cache, point at the correct local html file
			String finalFallbackUrl;
			if (xlarge) {
				finalFallbackUrl = "file:///android_asset/gmg/gmg_tablet.html";
			} else {
				finalFallbackUrl = "file:///android_asset/gmg/gmg_phone.html";
			}
			
			// Are we present in the local database cache?
			File f = new File(databaseCachePath + "/" + "cachepresent.dummy");
			boolean cachePresent = f.exists();

			// Decide whether we are online
			ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfos = manager.getActiveNetworkInfo();
			
			// There are three cases. Offline with the marker loads the built URL from cache only.
			// Offline without the marker loads the bundled page. Online always goes to the network
			// and ignores the cache.
			if (netInfos == null || !netInfos.isConnected()) {
				if (cachePresent) {
					webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				} else {
					url = finalFallbackUrl;
				}
			} else {
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// Setting the flag lets the still-time timer start counting.
					webViewFinishLoading = true;
					progress.dismiss();
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// On a load error, the bundled page is loaded and the counter and spinner are
					// reset. The still time then counts only from when the fallback finishes
					// loading.
					view.loadUrl(finalFallbackUrl);
					webViewFinishLoading = false;
					timeElapsed = 0;
					progress.show();
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}
	
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load the link in place; returning true
					// means it was handled here. Endpoint and second-domain links load in place
					// and reset the counter. Other links go to the hook first, then to an
					// ACTION_VIEW intent. If the hook returns true, nothing loads.
					boolean result = true;
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					
					// This is recomputed on every navigation. A null endpoint host matches
					// nothing, so only the second domain stays in place.
					String endpointHost = Uri.parse(saxHandler.gmgEndpoint).getHost();
					
					if (host != null && (isHostInDomain(host, endpointHost) || isHostInDomain(host, "portal.example"))) {
						timeElapsed = 0;
						progress.show();
						webViewFinishLoading = false;
						result = false;
					} else if (gmgUrlHook == null || !gmgUrlHook.overrideURL(url)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// If no app can handle the intent, the WebView loads the link itself.
							result = false;
						}
					}
	
					return result;
				}
			});
			
			webView.loadUrl(url);
	
			setContentView(webView, lp);
		}
	}
	
	@Override
	protected void onPause() {
		// The spinner is hidden whenever the activity leaves the foreground. It reappears only on
		// a later in-domain navigation or a load error.
		progress.dismiss();
		
		super.onPause();
	}
}
