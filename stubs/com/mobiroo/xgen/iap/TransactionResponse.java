/* Stand-in for the Mobiroo IAP SDK (not available here): a purchase outcome. */
package com.mobiroo.xgen.iap;

public class TransactionResponse {
	public enum TransactionRequestStatus {
		SUCCESS, INVALID_SKU, ALREADY_ENTITLED, FAILURE
	}

	private final TransactionRequestStatus mStatus;
	private final Receipt mReceipt;

	TransactionResponse(TransactionRequestStatus status, Receipt receipt) {
		mStatus = status;
		mReceipt = receipt;
	}

	public TransactionRequestStatus getTransactionRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
