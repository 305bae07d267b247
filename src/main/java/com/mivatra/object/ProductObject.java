/*
 * Holds a store product's name, shown price, billing id and two flags, purchased and free, as
 * plain fields with accessors.
 */
package com.mivatra.object;

/**
 * A session for sale in the store.
 */
public class ProductObject {
	String productName;
	/**
	 * ProductsActivity stores display text here, FREE_DES for a free session, so it is not parsed
	 * as a number.
	 */
	String productPrice;
	String productId;
	/**
	 * Set when the billing inventory holds the product id or the name is among the free sessions
	 * taken.
	 */
	boolean purchased;
	boolean freeSession;
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getProductPrice() {
		return productPrice;
	}
	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public boolean isPurchased() {
		return purchased;
	}
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	public boolean isFreeSession() {
		return freeSession;
	}
	public void setFreeSession(boolean freeSession) {
		this.freeSession = freeSession;
	}

}
