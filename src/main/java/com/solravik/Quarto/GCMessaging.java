/*
 * Registers the device for push messages through GCMRegistrar, reports the registration to a
 * remote server with form-encoded HTTP POSTs, and turns received push intents into a status-bar
 * notification. All settings live in one SharedPreferences file whose name is set by initPREF, so
 * init should run first. init stores the test flag, the calling class name and the package name,
 * which serverRegister and createNotification later read back. registerGCM gets or requests a
 * registration id and, once one exists, calls serverRegister, which records whether the server
 * answered 200. serverUnregister posts the id to the unregister address and clears that
 * registered-on-server flag.
 */
package com.solravik.Quarto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GCMessaging {

	// constantes de connexion
	public static final int HTTP_CONNECTION_TIMEOUT = 3000;
	public static final int HTTP_SOCKET_TIMEOUT = 5000;
	public static final boolean HTTP_TCP_NO_DELAY = true;
	static final String REGISTER_URL = "https://push.example/register-act.php";
	static final String UNREGISTER_URL = "https://push.example/unregister-act.php";

	// constantes des parametres
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    
	// constantes de preferences
	public static final String BACKOFF = "backoff";
	public static final String TEST_ENABLED = "test_enabled";
	public static final String MAIN_ACTIVITY = "main_activity";
	public static final String PACKAGE_NAME = "package_name";
	public static final String LAST_REGISTRATION_CHANGE = "last_registration_change";

	// nom des parametres lors de l'enregistrement/désenregistrement sur le server
	static final String P_LANG = "language";
	static final String P_COUNTRY = "country";
	static final String P_VERS_CODE = "version_code";
	static final String P_VERS_NAME = "version_name";
	static final String P_DEVICE = "device";
	static final String P_DEVICE_ID = "deviceid";
	static final String P_OS_VERS = "os_ver";
	/**
	 * Values sent as the P_TEST field: serverRegister sends "1" in test mode and "2" otherwise.
	 */
	static final String P_REGISTER_TEST = "1";
	static final String P_REGISTER_ENABLED = "2";
	static final String P_REGISTER_DISABLED = "3";
	static final String P_PACKAGE_NAME = "package";
	static final String P_REGISTRATION_ID = "register_id";
	static final String P_TM_ID = "tm_id";
	static final String P_SERIAL_NB = "serial_nb";
	static final String P_ANDROID_ID = "android_id";
	static final String P_TEST = "test";
    
	// nom des parametres dans la notification
	static final String P_MESSAGE = "message";
	static final String P_LINK = "link";
	static final String P_TITLE = "title";
	static final String P_ACCOUNT = "account";
	static final String P_SCROLL = "scroll";
    
	/**
	 * Name of the SharedPreferences file used by every accessor below; null until initPREF sets it
	 * to the package name. serverRegister, serverUnregister and createNotification call initPREF
	 * themselves.
	 */
	static String PREFERENCE = null;
	/**
	 * Returned by getBackoff while no backoff has been stored.
	 */
	private static final long DEFAULT_BACKOFF = 30000;
	private static final boolean DEFAULT_TESTENABLED = false;

	
	/**
	 * Initialise les préférences utilisées par GCM
	 */
	public static void init(Context context) {
		init(context, DEFAULT_TESTENABLED);
	}
	
	/**
	 * initPREF must come first because the setters open the preference file by PREFERENCE. The
	 * context's own class name is saved as the main activity, which createNotification later loads
	 * with Class.forName, so this should be called from the activity that notifications should
	 * open.
	 */
	public static void init(Context context, boolean testEnabled) {
    	initPREF(context);
    	setTestEnabled(context, testEnabled);
    	setMainActivity(context, context.getClass().getName());
    	setPackageName(context, context.getPackageName());
	}
	
	/**
	 * Only the first call sets the name; later calls keep it even if given another context.
	 */
	public static void initPREF(Context context) {
    	if(PREFERENCE==null) PREFERENCE = context.getPackageName();	
	}
	
	public static void release() {
	}
    
	/**
	 * permet d'accéder à la date du dernier changement de registration ID
	 */
	public static long getLastRegistrationChange(Context context) {
		// Gives 0 when no change has been recorded.
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getLong(LAST_REGISTRATION_CHANGE, 0);
	}

	// ------------- BACKOFF ------------------
	
	static long getBackoff(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getLong(BACKOFF, DEFAULT_BACKOFF);
	}
	
	/**
	 * commit writes synchronously before returning.
	 */
	static void setBackoff(Context context, long backoff) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(BACKOFF, backoff);
		editor.commit();
	}
	
	// ------------- TEST ------------------
	
	static boolean getTestEnabled(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getBoolean(TEST_ENABLED, DEFAULT_TESTENABLED);
	}
	
	static void setTestEnabled(Context context, boolean test) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TEST_ENABLED, test);
		editor.commit();
	}
    
	
	// ------------- NOM DE LA MAIN ACTIVITÉ ------------------
	
	static String getMainActivity(Context context) {
		// Gives "" when init never ran; createNotification then fails in Class.forName and posts
		// nothing.
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(MAIN_ACTIVITY, "");
	}
	
	static void setMainActivity(Context context, String main_activity) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(MAIN_ACTIVITY, main_activity);
		editor.commit();
	}
        
	// ------------- NOM DU PACKAGE ------------------
        
	static String getPackageName(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(PACKAGE_NAME, "");
	}

	static void setPackageName(Context context, String package_name) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PACKAGE_NAME, package_name);
		editor.commit();
	}
    
	// ------------- CONNEXION ------------------
	static void serverRegister(Context context) {
        
		initPREF(context);
        
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		HttpClient httpclient = null;
        
		try
		{
			// récupère les informations du package
			String packageName = getPackageName(context);
			// Uses the stored package name, not the context's; an unknown name (such as "" before
			// init) throws NameNotFoundException, caught below with the flag set to false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            
			// Construit un tableau associatif de parmétres
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// ajoute le parametre registration ID
			String register_id = GCMRegistrar.getRegistrationId(context);
			nameValuePairs.add(new BasicNameValuePair(P_REGISTRATION_ID, register_id));
			nameValuePairs.add(new BasicNameValuePair(P_PACKAGE_NAME, packageName));
			// Appending "" turns the int into its decimal text, e.g. 12 becomes "12".
			nameValuePairs.add(new BasicNameValuePair(P_VERS_CODE, packageInfo.versionCode+""));
			nameValuePairs.add(new BasicNameValuePair(P_VERS_NAME, packageInfo.versionName));
			nameValuePairs.add(new BasicNameValuePair(P_DEVICE, Build.MODEL));
			String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			nameValuePairs.add(new BasicNameValuePair(P_DEVICE_ID, deviceid));
			nameValuePairs.add(new BasicNameValuePair(P_OS_VERS, Build.VERSION.SDK_INT+""));
			nameValuePairs.add(new BasicNameValuePair(P_COUNTRY, tManager.getNetworkCountryIso()));
			Locale locale = context.getResources().getConfiguration().locale;
			nameValuePairs.add(new BasicNameValuePair(P_LANG, locale.getLanguage()));
			String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			nameValuePairs.add(new BasicNameValuePair(P_ANDROID_ID, androidID));
			nameValuePairs.add(new BasicNameValuePair(P_TM_ID, tManager.getDeviceId()));
            // SERIAL NUMBER : API 9
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				nameValuePairs.add(new BasicNameValuePair(P_SERIAL_NB, Build.SERIAL));
			}
			else {
				nameValuePairs.add(new BasicNameValuePair(P_SERIAL_NB, ""));
			}
			// Test mode is read from preferences: true sends "1", false sends "2".
			if(getTestEnabled(context)) {
				nameValuePairs.add(new BasicNameValuePair(P_TEST, P_REGISTER_TEST));
			}
			else {
				nameValuePairs.add(new BasicNameValuePair(P_TEST, P_REGISTER_ENABLED));
			}
    
            
			// créé un nouveau client
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(REGISTER_URL);
            
			// encode les données
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
			// construit la réponse
			HttpResponse response = httpclient.execute(httppost);
    
			//Get the data in the entity
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// The returned headers are not kept; the body is only logged line by line, and only
			// an answer with status 200 sets the flag to true.
			response.getHeaders("Register-Status");
			String line = "";
			// Reads the body to the end, logging each line.
			while ((line = rd.readLine()) != null) {
				Log.i("HttpResponse", line);
			}
            
            
			// mise a jour de la preference registered to server
			GCMRegistrar.setRegisteredOnServer(context, response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
            
		} catch (IOException e) {
			// IO Error
			e.printStackTrace();
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (PackageManager.NameNotFoundException e) {
			// Package name error
			e.printStackTrace();
			GCMRegistrar.setRegisteredOnServer(context, false);
		} finally {
			// Closing the client's connections also releases the response stream.
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
    }

    /**
     * Sends only the registration id, plus test = "1" in test mode; outside test mode no test
     * field is sent at all.
     */
    static void serverUnregister(Context context, final String registrationId) {
    	
    	initPREF(context);
    	
    	// construit le client http
    	HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
		// The client is built before the try so the finally block can always shut it down.
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(UNREGISTER_URL);
        
        try
        {
			// construit un tableau associatif de paramètres
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair(P_REGISTRATION_ID, registrationId));
            if(getTestEnabled(context)) {
            	nameValuePairs.add(new BasicNameValuePair(P_TEST, P_REGISTER_TEST));
            }
        
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// The status header is ignored and any completed response clears the flag.
			response.getHeaders("Unregister-Status");
			String line = "";
			while ((line = rd.readLine()) != null) {
				Log.i("HttpResponse", line);
			}
        
			// mets a jour le flag registered_to_server
			GCMRegistrar.setRegisteredOnServer(context, false);
        
        } catch (IOException e) {
        	// IO Error
        	e.printStackTrace();
        } finally {
        	httpclient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Acts only on the RECEIVE action; any other intent is ignored. The message, link, title and
     * scroll extras may each be null; scroll becomes the ticker text.
     */
    static void createNotification(final Context context, Intent intent) {
    	
    	initPREF(context);
    	String action = intent.getAction();
    	
    	if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
    		
    		// Récuperation des données de la notification
    		String message = intent.getStringExtra(P_MESSAGE);
    		String link = intent.getStringExtra(P_LINK);
    		String title = intent.getStringExtra(P_TITLE);
    		String scroll = intent.getStringExtra(P_SCROLL);
    		
    		// récupere l'icone de l'application
    		PackageManager pm = context.getPackageManager();
    		ApplicationInfo ai = null;
			try {
				// The icon comes from the package stored by init.
				ai = pm.getApplicationInfo(GCMessaging.getPackageName(context), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				// Without the stored package, the notification takes this application's icon.
				ai = context.getApplicationInfo();
			}
    		int icon = ai.icon;

    		// Notification manager
    		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    		// construction de la notification
    		// Notification parameter
    		Notification notification = new Notification(icon, scroll, System.currentTimeMillis());
    		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
    		// Link
			try {
    			Intent newIntent = null ;
    			// A non-empty link opens with ACTION_VIEW in whatever handles that URI; a null or
    			// empty link opens the main activity stored by init.
    			if(link!=null && link.length()!=0) {
		    		newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    			}
    			else {
		    		newIntent = new Intent(context, Class.forName(GCMessaging.getMainActivity(context)));
		    		// NEW_TASK lets the activity start from a non-activity context; CLEAR_TOP
		    		// brings an existing instance forward and closes activities above it.
		    		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		}
	    		// Request code 0 and flags 0 let an equal intent reuse an existing PendingIntent.
	    		// The notify call below uses one fixed id, so each new push replaces the previous
	    		// notification instead of adding another.
	    		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
	    		
	    		// Notification content
	    		notification.setLatestEventInfo(context, title, message, contentIntent);
	    		
	    		// Send Notification
	    		notificationManager.notify(777777, notification);
			} catch (ClassNotFoundException e) {
				// A stored main activity name that cannot be loaded means no notification is
				// shown.
				e.printStackTrace();
			}
    	}
    }
    

    /**
     * checkDevice throws when the device cannot use GCM, which makes the method return false.
     */
    public static boolean registerGCM(Context context) {
    	try {
    		// check le device
    		GCMRegistrar.checkDevice(context);

    		// obtien le registration id
    		final String registrationId = GCMRegistrar.getRegistrationId(context);
    		// An empty id means none is stored yet, so a registration request is sent with the
    		// sender id; the result arrives later.
    		if (registrationId.equals("")) {
    			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
    		} else {
    			Log.v("notif", "Already registered");
    		}
    		// enregistrement sur le server (si registered auprès de GCM)
    		if(GCMRegistrar.isRegistered(context)) {
    			GCMessaging.serverRegister(context);
    		}
    		// true only means nothing threw; serverRegister catches its own failures and records
    		// them in the registered-on-server flag.
    		return true;

    	} catch (Exception e) {
    		// Echec de l'enregistrement
    		e.printStackTrace();
    	}
    	return false;
    }
    

    /**
     * Calls unregister only when an id is stored, yet reports success either way; the server is
     * not told here.
     */
    public static boolean unregisterGCM(Context context) {
    	
    	boolean sucess = false;
    	try {
    		// check le device
    		GCMRegistrar.checkDevice(context);

    		// Si le registration ID existe
    		if (GCMRegistrar.isRegistered(context)) {
    			GCMRegistrar.unregister(context);
    		}
    		sucess = true;
    	
    	} catch (Exception e) {
    		// Echec de du desenregistrement
    		e.printStackTrace();
    	}
    	return sucess;
    }

    /**
     * onDestroy releases what GCMRegistrar set up for this context; an unsupported device fails
     * checkDevice and returns false.
     */
    public static boolean stopGCM(Context context) {
    	boolean sucess = false;
    	try {
    		// on s'assure que le device peut utiliser GCM
    		GCMRegistrar.checkDevice(context);
    		
    		// arrête GCMRegistrar
    		GCMRegistrar.onDestroy(context);
    		sucess = true;
    	} catch (Exception e) {
    		// Echec de l'arrêt
    		e.printStackTrace();
    	}
    	return sucess;
    }
}
