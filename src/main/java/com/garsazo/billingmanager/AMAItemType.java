/*
 * The kinds of store item: consumable, entitled or unknown.
 */
package com.garsazo.billingmanager;

public enum AMAItemType {
	TYPE_CONSUMABLE, TYPE_ENTITLED, TYPE_UNKNOWN
}
