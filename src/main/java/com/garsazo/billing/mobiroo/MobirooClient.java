/*
 * Adapts the store SDK's TransactionManager to the AMABillingClient interface. Requests go out
 * through static TransactionManager calls, and answers arrive asynchronously in the registered
 * MyTransactionObserver. The observer maps SDK statuses and items onto AMA types and reports them
 * through the base class's notify methods. init must run first, because it registers the observer
 * and asks for the user id; that answer decides whether initialization is reported as succeeded or
 * failed. Consumption is not supported and is reported as unsupported on a separate thread.
 */
package com.garsazo.billing.mobiroo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.mobiroo.xgen.iap.BaseTransactionObserver;
import com.mobiroo.xgen.iap.Item;
import com.mobiroo.xgen.iap.Item.ItemType;
import com.mobiroo.xgen.iap.ItemDataResponse;
import com.mobiroo.xgen.iap.ItemDataResponse.ItemDataRequestStatus;
import com.mobiroo.xgen.iap.Receipt;
import com.mobiroo.xgen.iap.ResolvableIntent;
import com.mobiroo.xgen.iap.TransactionManager;
import com.mobiroo.xgen.iap.TransactionResponse;
import com.mobiroo.xgen.iap.TransactionResponse.TransactionRequestStatus;
import com.mobiroo.xgen.iap.TransactionUpdatesResponse;
import com.mobiroo.xgen.iap.TransactionUpdatesResponse.TransactionUpdatesResponseStatus;
import com.mobiroo.xgen.iap.UserIdResponse;
import com.mobiroo.xgen.iap.UserIdResponse.UserIdRequestStatus;
import com.mobiroo.xgen.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class MobirooClient extends AMABillingClient {
	private static final String TAG = "MobirooClient";
	/**
	 * Because it is static, this holds the activity of the most recently constructed client,
	 * shared across instances.
	 */
	private static Activity activityInstance;
	/**
	 * Holds the sku from the most recent requestPurchase call.
	 */
	private String item = "";

	static final String HAS_SUBSCRIPTION = "hasSubscription";

    public MobirooClient(Activity context, Handler handler){
        super(context,handler);
        Log.d(TAG, "constructor");
        
        activityInstance = context;
    }
    
    @Override
    public void init() {
    	super.init();
    	Log.d(TAG, "init");
        // The observer is registered before the user-id request so that the response has a
        // receiver. Each call to init registers another observer.
        TransactionManager.registerObserver(new MyTransactionObserver(mActivity));
    	try {
    	    // The result arrives in onGetUserIdResponse. If this call throws, the exception is
    	    // only logged and no initialization status is sent.
    	    TransactionManager.initiateGetUserIdRequest();
    	} catch(Exception e) {
    		Log.d(TAG, "Exceptie INIT");
    	}
    }
    
    
    @Override
    public boolean requestPurchase(String item) {
    	// SENT is reported right away, before the SDK answers; the final status comes through
    	// onTransactionResponse.
    	TransactionManager.initiateTransactionRequest(item);
    	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, item);
    	this.item = item;
    	return true;
    }
    
    @Override
	public void configChannel(byte[] appverify) {
		Log.d(TAG, "config");

	}
     
    @Override
    public void dispose() {
    	super.dispose();
    }
    
    @Override
    public void getOwnedItems() {
    	// Owned items are reported later from onTransactionUpdatesResponse.
    	TransactionManager.initiateTransactionUpdatesRequest();
    }
    
    @Override
    public void getItemsDetails(ArrayList<String> items) {
    	try {
    		// The set removes duplicate skus. A null list throws a NullPointerException here,
    		// which is caught and reported as a failure.
    		Set<String> skuSet = new HashSet<String>(items);
    		TransactionManager.initiateItemDataRequest(skuSet);
    	} catch (Exception e) {
    		e.printStackTrace();
    		notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
    	}
    } 
      
    @Override
    public void consumeItem(final String item) { 	
        // Runs on a new thread, so the UNSUPPORTED notice reaches the caller after consumeItem has
        // returned rather than during the call.
        new Thread() {
        	@Override
        	public void run() {
        		notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED, item);
        	}
        }.start();
    }
    
    private class MyTransactionObserver extends BaseTransactionObserver {

		public final String TAG = MyTransactionObserver.class.getSimpleName();

    	public MyTransactionObserver(Context context) {
			super(context);
		}

		public void onSdkAvailable() {
			Logger.debug(TAG + ": onSdkAvailable()");
		}
	
		public void onSdkUnavailable(ResolvableIntent resolvableIntent) {
	        Logger.error(TAG + ": onSdkUnavailable()");
	
	        // If the SDK offers a fix, its dialog is shown. Initialization is reported as failed
	        // in either case.
	        if (resolvableIntent.isResolvable()) {
	            Dialog dialog = resolvableIntent.getDialog(getBaseContext());
	            dialog.show();
	        } 

	        notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
		}
	
		public void onGetUserIdResponse(UserIdResponse userIdResponse) {
	        Logger.debug(TAG + ": onGetUserIdResponse()");
	
	        // Only SUCCESS counts as initialized; every other status reports failure.
	        if (userIdResponse.getStatus() == UserIdRequestStatus.SUCCESS) {
	            Logger.info(TAG + ": onGetUserIdResponse: UserId= " + userIdResponse.getUserId()); 
	            Logger.info(TAG + ": onGetUserIdResponse: RequestId= "  + userIdResponse.getRequestId() );
	            Logger.info(TAG + ": onGetUserIdResponse: Status= " + userIdResponse.getStatus().name());
	        	notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
	        } else {
	            Logger.error(TAG + ": onGetUserIdResponse: UserId= " + userIdResponse.getUserId());
	            Logger.error(TAG + ": onGetUserIdResponse: RequestId= "  + userIdResponse.getRequestId() );
	            Logger.error(TAG + ": onGetUserIdResponse: Status= " + userIdResponse.getStatus().name());
	        	notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
	        }
		}
	
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	        if (itemDataResponse.getItemDataRequestStatus() == ItemDataRequestStatus.SUCCESS) {
	            Logger.info(TAG + ": onItemDataResponse(): " + itemDataResponse.toString());
	
	            Map<String, Item> item_map = itemDataResponse.getItemData();
	            try {
	            	ArrayList<AMAItem> items = new ArrayList<AMAItem>();
		            for (String sku : item_map.keySet()) {
		                Item item = item_map.get(sku);
		                AMAItemType type = AMAItemType.TYPE_UNKNOWN;
		                // Consumables and entitlements map to their AMA types; any other item type
		                // stays TYPE_UNKNOWN.
		                if (item.getItemType() == Item.ItemType.CONSUMABLE)
		                	type = AMAItemType.TYPE_CONSUMABLE;
		                else if (item.getItemType() == Item.ItemType.ENTITLEMENT)
		                	type = AMAItemType.TYPE_ENTITLED;
		                AMAItem amaItem = new AMAItem(null, item.getSku(), type, item.getPrice(), item.getTitle(), item.getDescription());
		                items.add(amaItem);
		                Log.d(TAG, "Got sku details: " + item.getSku() + " " + item.getPrice() + " " + item.getDescription() + " " + item.getItemType());
		            }

		        	// A JSONException while building any item throws away the whole list and
		        	// reports failure instead.
		        	notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, items);
	            } catch (JSONException e) {
	            	e.printStackTrace();
	            	notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
	            }
	        } else if (itemDataResponse.getItemDataRequestStatus() == ItemDataRequestStatus.SUCCESS_WITH_UNAVAILABLE_SKUS) {
	            // This status is only logged, so the caller gets no item-details notification for
	            // that request.
	            Logger.verbose(TAG + ": onItemDataResponse(): " + itemDataResponse.toString() );
	        } else if (itemDataResponse.getItemDataRequestStatus() == ItemDataRequestStatus.FAILURE) {
	            Logger.error(TAG + ": onItemDataResponse(): " + itemDataResponse.toString() );
	        	notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
	        }
		}
	
		public void onTransactionResponse(TransactionResponse transactionResponse) {
	        Logger.debug(TAG + ": onTransactionResponse(): " + transactionResponse.toString());
	        // Each of the four handled statuses maps to its AMA payment status, together with the
	        // receipt's sku. Any other status sends nothing.
	        if (transactionResponse.getTransactionRequestStatus() == TransactionRequestStatus.SUCCESS) {
		        Log.d(TAG,"Payment Succeded");
	            notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, transactionResponse.getReceipt().getSku());
	        } else if(transactionResponse.getTransactionRequestStatus() == TransactionRequestStatus.INVALID_SKU) {
		        Log.d(TAG,"Payment Invalid SKU");
	        	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, transactionResponse.getReceipt().getSku());
	        } else if(transactionResponse.getTransactionRequestStatus() == TransactionRequestStatus.ALREADY_ENTITLED) {
		        Log.d(TAG,"Payment Already Entitled");
	        	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, transactionResponse.getReceipt().getSku());
	        } else if (transactionResponse.getTransactionRequestStatus() == TransactionRequestStatus.FAILURE) {
		        Log.d(TAG,"Payment Failure");
	            notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, transactionResponse.getReceipt().getSku());
	        }
		}
	
		public void onTransactionUpdatesResponse(
			TransactionUpdatesResponse transactionUpdatesResponse) {
		
	
	        if (transactionUpdatesResponse.getTransactionUpdatesResponseStatus() == TransactionUpdatesResponseStatus.SUCCESS) {
	            Logger.info(TAG + ": onPurchaseUpdatesResponse(): " + transactionUpdatesResponse.toString());
	            
	            Set<Receipt> updates = transactionUpdatesResponse.getReceipts();
	            ArrayList<String> itemList = new ArrayList<String>();
	            for (Receipt update : updates) {
	            	Log.d(TAG, "update " + update.toString());
	                // Only entitlements count as owned; consumable receipts are skipped. An empty
	                // receipt set still reports success with an empty list.
	                if (update.getItemType() == ItemType.ENTITLEMENT) {
	                      itemList.add(update.getSku());
	                }
	            }
	            notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED, itemList);
	
	        } else if (transactionUpdatesResponse.getTransactionUpdatesResponseStatus() == TransactionUpdatesResponseStatus.FAILURE) {
	            Logger.error(TAG + ": onPurchaseUpdatesResponse(): " + transactionUpdatesResponse.toString());
	            // Failure is reported on a new thread, while success is reported on the callback's
	            // own thread.
	            new Thread() {
	            	public void run() {
	            		notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, null);
	            	}
	            }.start();
	        }
		}
	
		public void onRequestError(ResolvableIntent resolvableIntent) {
	        // Only shows the resolution dialog; no status is sent to the caller.
	        if (resolvableIntent.isResolvable()) {
	            Dialog dialog = resolvableIntent.getDialog(getBaseContext());
	            dialog.show();
	        } 
	        Logger.error(TAG + ": onRequestError()");
		}

    }

	/**
	 * These are empty overrides; the base class's onPause and onResume are not called.
	 */
	@Override
	protected void onPause() {
		// Not implemented
	}

	@Override
	protected void onResume() {
		// Not implemented
	}

    /**
     * Returns null until a client has been constructed.
     */
    public static Activity getActivityInstance(){
    	return activityInstance;
   	}
}
