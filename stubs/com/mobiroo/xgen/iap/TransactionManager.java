/* Stand-in for the Mobiroo IAP SDK store (not available here): answers each request at once to the registered
 * observer. The catalogue is filled only by addItem; nothing is paid unless markPaid says so. */
package com.mobiroo.xgen.iap;

import com.mobiroo.xgen.iap.Item.ItemType;
import com.mobiroo.xgen.iap.TransactionResponse.TransactionRequestStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TransactionManager {
	private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
	private static final Set<String> sPaid = new HashSet<String>();
	private static final ArrayList<Receipt> sPurchases = new ArrayList<Receipt>();
	private static final String sUserId = UUID.randomUUID().toString();
	private static BaseTransactionObserver sObserver;

	public static void addItem(String sku, ItemType type, String price, String title, String description) {
		try {
			sCatalogue.put(sku, new Item(new JSONObject().put("sku", sku).put("type", type.name())
					.put("price", price).put("title", title).put("description", description)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Pays for one purchase of sku. */
	public static void markPaid(String sku) {
		sPaid.add(sku);
	}

	/** Empties the store: catalogue, payments, purchases, observer. */
	public static void reset() {
		sCatalogue.clear();
		sPaid.clear();
		sPurchases.clear();
		sObserver = null;
	}

	public static void registerObserver(BaseTransactionObserver observer) {
		sObserver = observer;
		observer.onSdkAvailable();
	}

	public static void initiateGetUserIdRequest() {
		sObserver.onGetUserIdResponse(new UserIdResponse(UserIdResponse.UserIdRequestStatus.SUCCESS, sUserId,
				UUID.randomUUID().toString()));
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>(sCatalogue);
		items.keySet().retainAll(skus);
		sObserver.onItemDataResponse(new ItemDataResponse(items.size() == skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESS
				: ItemDataResponse.ItemDataRequestStatus.SUCCESS_WITH_UNAVAILABLE_SKUS, items));
	}

	/** An entitlement is bought once; a payment is used by the purchase it pays. */
	public static void initiateTransactionRequest(String sku) {
		Item item = sCatalogue.get(sku);
		Receipt receipt = new Receipt(sku, item == null ? null : ItemType.valueOf(item.mJson.optString("type")));
		TransactionRequestStatus status = TransactionRequestStatus.SUCCESS;
		if (item == null)
			status = TransactionRequestStatus.INVALID_SKU;
		else if (receipt.getItemType() == ItemType.ENTITLEMENT && owns(sku))
			status = TransactionRequestStatus.ALREADY_ENTITLED;
		else if (!sPaid.remove(sku))
			status = TransactionRequestStatus.FAILURE;
		else
			sPurchases.add(receipt);
		sObserver.onTransactionResponse(new TransactionResponse(status, receipt));
	}

	private static boolean owns(String sku) {
		for (Receipt receipt : sPurchases) {
			if (receipt.getSku().equals(sku))
				return true;
		}
		return false;
	}

	public static void initiateTransactionUpdatesRequest() {
		sObserver.onTransactionUpdatesResponse(new TransactionUpdatesResponse(
				TransactionUpdatesResponse.TransactionUpdatesResponseStatus.SUCCESS, new LinkedHashSet<Receipt>(sPurchases)));
	}
}
