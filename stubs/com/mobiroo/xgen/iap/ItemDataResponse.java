/* Stand-in for the Mobiroo IAP SDK (not available here): the known items asked for. */
package com.mobiroo.xgen.iap;

import java.util.Map;

public class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESS, SUCCESS_WITH_UNAVAILABLE_SKUS, FAILURE
	}

	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItems;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> items) {
		mStatus = status;
		mItems = items;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Map<String, Item> getItemData() {
		return mItems;
	}
}
