package com.garsazo.billingmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/** Hands the game's store calls to the client of the store (Mobiroo). */
public class AMABillingManager {
	private static final AMABillingManager sInstance = new AMABillingManager();

	/**
	 * Null before the first init and after dispose; the calls below then throw
	 * NullPointerException.
	 */
	private volatile AMABillingClient mClient;

	private AMABillingManager() {
	}

	public static AMABillingManager getInstance() {
		return sInstance;
	}

	public void init(Activity activity, Handler handler, AMABillingObserver observer) {
		if (mClient == null)
			mClient = createClient(AMABillingChannel.MOBIROO, activity, handler);
		// A repeated init keeps the existing client and only swaps in the new observer.
		mClient.mObserver = observer;
		// An initialized client gets no init call; the answer comes at once on the caller's
		// thread.
		if (mClient.mInitialized)
			observer.onInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_ALREADY_DONE);
		else
			mClient.init();
	}

	/** The client classes are not public: they are built through their public (Activity, Handler) constructor. */
	private static AMABillingClient createClient(AMABillingChannel channel, Activity activity, Handler handler) {
		try {
			Constructor<?> constructor = Class.forName(channel.mClientClass).getConstructor(Activity.class, Handler.class);
			// Needed because the client class itself is not public, even though its constructor
			// is.
			constructor.setAccessible(true);
			AMABillingClient client = (AMABillingClient) constructor.newInstance(activity, handler);
			// Set after construction: the constructor does not take the channel, and the
			// notifications report it.
			client.mChannel = channel;
			return client;
		} catch (ReflectiveOperationException e) {
			// A missing or unbuildable client class is a setup failure, so it is thrown unchecked.
			throw new IllegalStateException("Cannot create " + channel.mClientClass, e);
		}
	}

	/** The client buys from its own activity. */
	public void requestPurchase(Activity activity, String sku) {
		mClient.requestPurchase(sku);
	}

	public void consume(String sku) {
		mClient.consumeItem(sku);
	}

	public void getItemsDetails(ArrayList<String> skus) {
		mClient.getItemsDetails(skus);
	}

	/** Whether the client took the result: the Mobiroo client takes no activity result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Drops the client (if any); a later init starts with a new one. */
	public void dispose() {
		// With no client this does nothing, so it may be called before any init.
		if (mClient != null)
			mClient.dispose();
		mClient = null;
	}
}
