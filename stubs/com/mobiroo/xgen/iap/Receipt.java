/* Stand-in for the Mobiroo IAP SDK (not available here): sku and type of a transaction. */
package com.mobiroo.xgen.iap;

public class Receipt {
	private final String mSku;
	private final Item.ItemType mType;

	Receipt(String sku, Item.ItemType type) {
		mSku = sku;
		mType = type;
	}

	public String getSku() {
		return mSku;
	}

	/** Null for an unknown sku. */
	public Item.ItemType getItemType() {
		return mType;
	}
}
