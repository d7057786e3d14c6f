/* Stand-in for the Mobiroo IAP SDK (not available here): a catalogue item, read from JSON. */
package com.mobiroo.xgen.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
	public enum ItemType {
		CONSUMABLE, ENTITLEMENT
	}

	final JSONObject mJson;

	Item(JSONObject json) {
		mJson = json;
	}

	public String getSku() throws JSONException {
		return mJson.getString("sku");
	}

	public ItemType getItemType() throws JSONException {
		return ItemType.valueOf(mJson.getString("type"));
	}

	public String getPrice() throws JSONException {
		return mJson.getString("price");
	}

	public String getTitle() throws JSONException {
		return mJson.getString("title");
	}

	public String getDescription() throws JSONException {
		return mJson.getString("description");
	}
}
