package com.garsazo.billingmanager;

import java.util.ArrayList;

/** Receives the results of the billing manager; calls may come from any thread. */
public interface AMABillingObserver {
	void onPurchaseStateChanged(AMAPaymentStatus paymentStatus, String itemSku);

	void onInitializationFinished(AMAInitializationStatus status);

	/**
	 * Consumption and item results carry the store that answered; purchase and init results do
	 * not.
	 */
	void onConsumedFinished(AMAConsumptionStatus status, String itemSku, AMABillingChannel channel);

	void onRetrieveItemsDetails(AMARetrieveItemsStatus status, ArrayList<AMAItem> items, AMABillingChannel channel);

	void onRetrieveItemsOwned(AMARetrieveItemsStatus status, ArrayList<String> items, AMABillingChannel channel);
}
