package com.lanmenix.RSEngine;

import android.content.Intent;

/**
 * A store's in-app purchases, as NativeInterface drives them. Results reach the engine through
 * NativeInterfaceHelper.
 */
public interface IInAppPurchase {
	void onResume();

	void destroy();

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/** productsIds is a ';'-separated list of product ids. */
	void requestAvailableProducts(String productsIds);

	void makePurchase(String sku);

	void consumePurchase(String sku);

	void restorePurchases();

	void simulatorMode();
}
