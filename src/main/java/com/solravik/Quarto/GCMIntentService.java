/*
 * Forwards the push service's callbacks to GCMessaging. A registration triggers the server
 * registration without passing on the new id, an unregistration passes the old id, and each
 * message becomes a notification.
 */
package com.solravik.Quarto;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives what the push service sends and hands it to GCMessaging.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		GCMessaging.serverRegister(context);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		GCMessaging.serverUnregister(context, regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		GCMessaging.createNotification(context, intent);
	}
}
