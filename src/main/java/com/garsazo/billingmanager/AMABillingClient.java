/*
 * Base class for a store client: subclasses do the store work and report through the protected
 * notify methods, which forward to whatever observer the manager last set. Each notify method
 * reads the volatile observer once into a local, so the null check and the call see the same
 * observer even if dispose runs in between. After dispose, results are dropped. The initialized
 * flag is cleared by init and dispose and is set only when an initialization reports success.
 */
package com.garsazo.billingmanager;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

/** Base of a store client; the notify methods hand results to the manager's observer. */
public abstract class AMABillingClient {
	protected Activity mActivity;
	/**
	 * Set by the manager right after it builds the client, not by the constructor. It is passed
	 * along with item, owned and consumption results.
	 */
	AMABillingChannel mChannel;
	volatile AMABillingObserver mObserver;
	volatile boolean mInitialized;

	/** The handler is not used (callers may pass null). */
	public AMABillingClient(Activity activity, Handler handler) {
		mActivity = activity;
	}

	/** Starts (again) the initialization; done once it has succeeded. */
	public void init() {
		mInitialized = false;
	}

	public abstract boolean requestPurchase(String item);

	public abstract void configChannel(byte[] appverify);

	/** A disposed client reports nothing more. */
	public void dispose() {
		mObserver = null;
		mInitialized = false;
	}

	public abstract void getOwnedItems();

	public abstract void getItemsDetails(ArrayList<String> items);

	public abstract void consumeItem(String item);

	protected abstract void onPause();

	protected abstract void onResume();

	protected void notifyPurchaseStateChanged(AMAPaymentStatus status, String sku) {
		AMABillingObserver observer = mObserver;
		if (observer != null)
			observer.onPurchaseStateChanged(status, sku);
	}

	protected void notifyInitializationFinished(AMAInitializationStatus status) {
		mInitialized = status == AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED;
		AMABillingObserver observer = mObserver;
		if (observer != null)
			observer.onInitializationFinished(status);
	}

	protected void notifyRetrievedItemsDetails(AMARetrieveItemsStatus status, ArrayList<AMAItem> items) {
		AMABillingObserver observer = mObserver;
		if (observer != null)
			observer.onRetrieveItemsDetails(status, items, mChannel);
	}

	protected void notifyRetrievedItemsOwned(AMARetrieveItemsStatus status, ArrayList<String> items) {
		AMABillingObserver observer = mObserver;
		if (observer != null)
			observer.onRetrieveItemsOwned(status, items, mChannel);
	}

	protected void notifyConsumedFinished(AMAConsumptionStatus status, String sku) {
		AMABillingObserver observer = mObserver;
		if (observer != null)
			observer.onConsumedFinished(status, sku, mChannel);
	}
}
