/*
 * Holds one store product's display details, keyed by the product id given at construction. Title,
 * description, formatted price and numeric price are set together by setProductInfo; before that
 * call the getters return null and 0.
 */
package com.lanmenix.RSEngine;

public class RSEngineInAppProductInfo {
	public RSEngineInAppProductInfo(String productId) {
		mProductId = productId;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getFormattedPrice() {
		return mFormattedPrice;
	}
	
	public float getPriceValue() {
		return mPriceValue;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public void setProductInfo(String title, String description, String formattedPrice, float priceValue) {
		mTitle = title;
		mDescription = description;
		mFormattedPrice = formattedPrice;
		mPriceValue = priceValue;
	}
	
	private String mProductId;

	private String mTitle;
    
    private String mDescription;

    private String mFormattedPrice;

    private float mPriceValue;

}
