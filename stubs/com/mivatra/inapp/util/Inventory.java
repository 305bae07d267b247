/*
 * Stand-in for the in-app billing inventory: the stand-in store sells nothing, so it holds no
 * purchase.
 */
package com.mivatra.inapp.util;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
