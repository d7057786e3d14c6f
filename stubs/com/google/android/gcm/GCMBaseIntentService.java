/* Stand-in for the GCM client library (not available here): the intent service base that routes
 * what the push service sends to the app's callbacks. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public GCMBaseIntentService(String name) {
		super(name);
	}

	protected abstract void onRegistered(Context context, String regId);

	protected abstract void onUnregistered(Context context, String oldRegId);

	protected abstract void onMessage(Context context, Intent intent);

	/** A REGISTRATION answer with neither extra (an error) and any other action are ignored. */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			// Errors are dropped here; the GCM library passes them to onError.
			if (regId != null) {
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, GCMRegistrar.setRegistrationId(this, ""));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(this, intent);
		}
	}
}
