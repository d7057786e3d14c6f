/*
 * Connects the game activity to a billing manager and a push-messaging service, and implements the
 * billing callbacks. onCreate checks the app label, creates the shared more-games intent and, for
 * the two matching labels, registers for push messages off the UI thread. Store setup runs in
 * stages: initAppStore keeps the product ids and starts the billing manager,
 * onInitializationFinished asks for their details, and onRetrieveItemsDetails reports each product
 * and then answers. A purchase records its consume flag, and onPurchaseStateChanged either answers
 * at once or consumes the item first, in which case onConsumedFinished answers. Setup answers pass
 * true as the first argument of iapAnswer and purchase answers pass false; the second argument
 * carries success.
 */
package fr.dalravik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.garsazo.GMGActivity;
import com.garsazo.GMGUrlHook;
import com.garsazo.billingmanager.AMABillingChannel;
import com.garsazo.billingmanager.AMABillingManager;
import com.garsazo.billingmanager.AMABillingObserver;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.solravik.Quarto.GCMessaging;

import java.util.ArrayList;
import java.util.Arrays;

public class REActivity extends REBaseActivity implements GMGUrlHook, AMABillingObserver {

	private void doDrmCheck() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		doDrmCheck();
		super.onCreate(savedInstanceState);
		
		boolean isAbalone = false;
		boolean isQuarto = false;
		
		// The label resource is resolved to its text, and each comparison below needs an exact,
		// case-sensitive match, so a label such as "Abalone HD" selects neither game.
		String strAppName = this.getString( this.getApplicationInfo().labelRes );
		
		if (strAppName.compareTo("AbaloneFree") == 0 || strAppName.compareTo("Abalone") == 0)
			isAbalone = true;

		if (strAppName.compareTo("QuartoFree") == 0 || strAppName.compareTo("Quarto") == 0)
			isQuarto = true;
		
		// The field is static, so the intent is built once per process and reused when the
		// activity is recreated.
		if (getMoreGamesIntent == null) {
			getMoreGamesIntent = new Intent(this, GMGActivity.class);
		}
		
		// Registration runs on a new thread so that onCreate can return without waiting on it;
		// isNotificationActive and isNotificationTest come from the base class.
		if (isNotificationActive && (isAbalone || isQuarto)) {
			new Thread() {
				@Override
				public void run() {
					GCMessaging.init(REActivity.this, isNotificationTest);
					GCMessaging.registerGCM(REActivity.this);
				}
			}.start();
		}
	}

	@Override
	protected void onResume() {
		doDrmCheck();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.i("REActivity", "onDestroy called");
		if(isNotificationActive)
		{
			GCMessaging.stopGCM(this);
		}
		
		// The billing manager singleton is disposed after the base class has finished its own
		// teardown.
		super.onDestroy();
		AMABillingManager amaBillingManager = AMABillingManager.getInstance();
		amaBillingManager.dispose();
	}

	/*
	 * Need this to get Callbacks
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		AMABillingManager amaBillingManager = AMABillingManager.getInstance();
		// The billing manager returns true when the result belongs to its purchase flow; any other
		// result goes to the normal activity handling.
		if (!amaBillingManager.handleActivityResult(requestCode, resultCode,
				data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ---- GMG ----

	static Intent getMoreGamesIntent = null;

	@Override
	public void showAMAAd() {
		if (getMoreGamesIntent != null)
			startActivity(getMoreGamesIntent);
	}

	@Override
	public boolean overrideURL(String strURL) {
		Uri courant = Uri.parse(strURL);
		return (courant.getScheme().compareTo("abalone") == 0);
	}

	// ---- InApp Purchases ----

	private String[] itemsId;
	private Handler mHandler;

	ArrayList<AMAItem> mItemsDetails = null;

	@Override
	public void initAppStore(String strProductList) {
		// Splitting on commas turns "gold,silver" into two ids; they are read later by
		// onInitializationFinished, so this must run before initialization succeeds.
		itemsId = strProductList.split(",");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AMABillingManager amaBillingManager = AMABillingManager.getInstance();
				amaBillingManager.init(REActivity.this, mHandler, REActivity.this);
			}
		});

	}

	// External methods
	@Override
	public void requestPurchase(String strProduct, boolean bConsume) {
		AMABillingManager amaBillingManager = AMABillingManager.getInstance();
		// A single field holds the flag, so a second request made before the first one's callback
		// replaces it.
		currentBuyWithConsume = bConsume;
		amaBillingManager.requestPurchase(this, strProduct);
	}

	private boolean currentBuyWithConsume;

	@Override
	public void onPurchaseStateChanged(final AMAPaymentStatus paymentStatus,
			String itemSku) {
		switch (paymentStatus) {
		case PAYMENT_STATUS_ALREADY_ENTITLED:
		case PAYMENT_STATUS_SUCCEEDED:
			// An item already owned is handled like a fresh purchase: a consumable one is consumed
			// on the UI thread and its answer waits for onConsumedFinished, and otherwise success
			// is reported straight away.
			if(currentBuyWithConsume)
			{
				final String strProduct = itemSku;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AMABillingManager amaBillingManager = AMABillingManager.getInstance();
						amaBillingManager.consume(strProduct);
					}
				});
			}
			else
			{
				iapAnswer(false, true);
			}
			break;
		case PAYMENT_STATUS_FAILED:
		case PAYMENT_STATUS_INVALID_ITEM:
		case PAYMENT_STATUS_CANCELED:
			iapAnswer(false, false);
			break;

		}

	}

	@Override
	public void onInitializationFinished(AMAInitializationStatus status) {
		switch (status) {
		case INITIALIZATION_STATUS_ALREADY_DONE:
			iapAnswer(true, true);
			break;
		case INITIALIZATION_STATUS_SUCCEEDED:
			AMABillingManager amaBillingManager = AMABillingManager.getInstance();
			// The product ids are copied into an ArrayList because getItemsDetails takes one.
			ArrayList<String> itemsIdAML = new ArrayList<String>(Arrays.asList(itemsId));
			amaBillingManager.getItemsDetails(itemsIdAML);
			break;
		case INITIALIZATION_STATUS_CANCELED:
		case INITIALIZATION_STATUS_UNDEFINED:
		case INITIALIZATION_STATUS_FAILED:
			iapAnswer(true, false);
			break;
		}

	}

	@Override
	public void onConsumedFinished(AMAConsumptionStatus status,
			String itemSku, AMABillingChannel channel) {
		switch (status) {
		case CONSUMPTION_STATUS_SUCCEEDED:
		// When consumption is unsupported, the purchase is still reported as a success.
		case CONSUMPTION_STATUS_UNSUPPORTED:
			iapAnswer(false, true);
			break;
		case CONSUMPTION_STATUS_FAILED:
		case CONSUMPTION_STATUS_UNDEFINED:
		case CONSUMPTION_STATUS_INVALID_ITEM:
		case CONSUMPTION_STATUS_CANCELED:
			iapAnswer(false, false);
			break;
		}
	}

	@Override
	public void onRetrieveItemsDetails(AMARetrieveItemsStatus status,
			ArrayList<AMAItem> items, AMABillingChannel channel) {
		switch (status) {
		case RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED:
			
			for (int iIdx = 0; iIdx < items.size(); iIdx++) {
				AMAItem amaItem = items.get(iIdx);
				// Dollar signs are removed so that only the price text is passed on.
				String strPrice = amaItem.getPrice().replace("", "").replace("", "").replace("$", "");
				// The title is cut at its first '(' only when that character is not the first one,
				// so "Gems (Quarto)" becomes "Gems " with the space kept, while "(Gems)" stays as
				// it is.
				int ipos = amaItem.getTitle().indexOf('(');
				String strTitle = amaItem.getTitle();
				// Clean up name
				if (ipos > 0)
					strTitle = amaItem.getTitle().substring(0, ipos);
				
				iapProductCode(amaItem.getMappedSku(), strTitle, strPrice);
			}
			// The full item list is kept only after every product has been reported.
			mItemsDetails = items;
			iapAnswer(true, true);
			break;
		case RETRIEVE_STATUS_ALL_ITEMS_FAILED:
		case RETRIEVE_STATUS_UNKNOWN:
		case RETRIEVE_STATUS_UNSUPPORTED:
			iapAnswer(true, false);
			break;
		}

	}

	@Override
	public void onRetrieveItemsOwned(AMARetrieveItemsStatus status,
			ArrayList<String> items, AMABillingChannel channel) {
		switch (status) {
		case RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED:

		}
	}
}
