/* Stand-in for the Mobiroo IAP SDK (not available here): the store user. */
package com.mobiroo.xgen.iap;

public class UserIdResponse {
	public enum UserIdRequestStatus {
		SUCCESS, FAILURE
	}

	private final UserIdRequestStatus mStatus;
	private final String mUserId;
	private final String mRequestId;

	UserIdResponse(UserIdRequestStatus status, String userId, String requestId) {
		mStatus = status;
		mUserId = userId;
		mRequestId = requestId;
	}

	public UserIdRequestStatus getStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getRequestId() {
		return mRequestId;
	}
}
