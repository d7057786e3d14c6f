package com.garsazo.billingmanager;

/** The store a client belongs to, with the class of its client. */
public enum AMABillingChannel {
	/**
	 * The client class is loaded by name, so renaming that class breaks createClient.
	 */
	MOBIROO("com.garsazo.billing.mobiroo.MobirooClient");

	final String mClientClass;

	AMABillingChannel(String clientClass) {
		mClientClass = clientClass;
	}
}
