/* Stand-in for the Mobiroo IAP SDK (not available here): the purchases made. */
package com.mobiroo.xgen.iap;

import java.util.Set;

public class TransactionUpdatesResponse {
	public enum TransactionUpdatesResponseStatus {
		SUCCESS, FAILURE
	}

	private final TransactionUpdatesResponseStatus mStatus;
	private final Set<Receipt> mReceipts;

	TransactionUpdatesResponse(TransactionUpdatesResponseStatus status, Set<Receipt> receipts) {
		mStatus = status;
		mReceipts = receipts;
	}

	public TransactionUpdatesResponseStatus getTransactionUpdatesResponseStatus() {
		return mStatus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}
}
