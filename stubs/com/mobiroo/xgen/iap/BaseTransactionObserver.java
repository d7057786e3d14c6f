/* Stand-in for the Mobiroo IAP SDK (not available here): the callbacks of TransactionManager. */
package com.mobiroo.xgen.iap;

import android.content.Context;

public abstract class BaseTransactionObserver {
	private final Context mContext;

	public BaseTransactionObserver(Context context) {
		mContext = context;
	}

	public Context getBaseContext() {
		return mContext;
	}

	public abstract void onSdkAvailable();

	public abstract void onSdkUnavailable(ResolvableIntent resolvableIntent);

	public abstract void onGetUserIdResponse(UserIdResponse response);

	public abstract void onItemDataResponse(ItemDataResponse response);

	public abstract void onTransactionResponse(TransactionResponse response);

	public abstract void onTransactionUpdatesResponse(TransactionUpdatesResponse response);

	public abstract void onRequestError(ResolvableIntent resolvableIntent);
}
