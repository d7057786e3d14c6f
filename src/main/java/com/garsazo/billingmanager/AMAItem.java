package com.garsazo.billingmanager;

/** A store item; its mapped sku is the product id the game asked for. */
public class AMAItem {
	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	/**
	 * Channel, type and description are accepted but not stored; only sku, price and title are
	 * read back.
	 */
	public AMAItem(AMABillingChannel channel, String sku, AMAItemType type, String price, String title, String description) {
		mSku = sku;
		mPrice = price;
		mTitle = title;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMappedSku() {
		return mSku;
	}
}
