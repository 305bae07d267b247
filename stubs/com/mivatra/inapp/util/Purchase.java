/*
 * Stand-in for an in-app billing purchase; the stand-in store never makes one.
 */
package com.mivatra.inapp.util;

public class Purchase {
	String mSku;

	public String getSku() {
		return mSku;
	}
}
