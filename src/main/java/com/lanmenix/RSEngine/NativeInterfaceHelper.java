/*
 * Relays store, product-list and leaderboard-rank events from Java to native code. Each static
 * method logs the event and then starts a new thread that makes one call into NativeInterface.
 * Every purchase outcome goes through nativeInAppPurchaseResult with a status word such as
 * "purchased", "cancelled" or "restore_failed", and null fills any slot that does not apply. Each
 * event gets its own thread, so native code may receive two separate events in either order.
 */
package com.lanmenix.RSEngine;

import android.util.Log;

import java.util.List;

public class NativeInterfaceHelper {
	private static String TAG = "NativeInterfaceHelper";

	public static void onAvailableProductsFailed(final String error, final String description) {
		Log.i(TAG, String.format("onAvailableProductsFailed: %s %s", error, description));
		// The native call runs on a fresh thread, not on the caller's thread, and this method
		// returns before that call starts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeAvailableProductsFailed(error, description);
			}
		}).start();
	}

	public static void onAvailableProductsFinished(final List<RSEngineInAppProductInfo> products, final List<String> invalidProducts) {
		Log.i(TAG, "onAvailableProductsFinished");
		// Both lists are copied to arrays on the calling thread, before the worker starts. A null
		// list reaches native code as a null array.
		final RSEngineInAppProductInfo[] _availableProducts = ((products == null) ? null : products.toArray(new RSEngineInAppProductInfo[0]));
		final String[] _invalidProducts = ((invalidProducts == null) ? null : invalidProducts.toArray(new String[0]));

		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeAvailableProductsFinished(_availableProducts, _invalidProducts);
			}
		}).start();

	}

	public static void onGameCenterRank(final boolean success, final String category, final String player, final long score, final int rank) {
		Log.i(TAG, "onGameCenterRank. success=" + success + " category=" + category + " player=" + player + " score=" + score + " rank=" + rank);
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeGameCenterRankCallback(success, category, player, score, rank);
			}
		}).start();
	}

	public static void onInventoryRestored(final List<InAppPurchaseTransaction> inventory) {
		// inventory must be non-null, because size() is called here on the caller's thread before
		// any worker exists.
		Log.i(TAG, String.format("onInventoryRestored (%d items)", inventory.size()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Restored items and the closing marker share one thread, so native code sees
				// every "restored" call before "restore_finished".
				for (InAppPurchaseTransaction inAppPurchaseTransaction : inventory) {
					Log.i(TAG, String.format("onInventoryRestored product %s", inAppPurchaseTransaction.getProductId()));
					NativeInterface.nativeInAppPurchaseResult(inAppPurchaseTransaction.getProductId(), "restored", inAppPurchaseTransaction.getTransactionId(), inAppPurchaseTransaction.getTransactionReceipt());
				}
				// The marker has no product, transaction or receipt, so native code can tell the
				// end of the batch from the items in it.
				NativeInterface.nativeInAppPurchaseResult(null, "restore_finished", null, null);
			}
		}).start();
	}

	public static void onPurchaseCancelled(final String product) {
		Log.i(TAG, "onPurchaseCancelled. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(product, "cancelled", null, null);
			}
		}).start();
	}

	public static void onPurchaseConsumed(final InAppPurchaseTransaction tr) {
		Log.i(TAG, "onPurchaseConsumed. product=" + tr.getProductId());
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "consumed", tr.getTransactionId(), tr.getTransactionReceipt());
			}
		}).start();
	}

	public static void onPurchaseFailed(final String product, final String result) {
		Log.i(TAG, "onPurchaseFailed. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Failure text goes in the fourth slot, which holds the receipt for successful
				// results.
				NativeInterface.nativeInAppPurchaseResult(product, "failed", null, result);
			}
		}).start();
	}

	public static void onPurchaseFraud(final String product, final String transactionId) {
		Log.i(TAG, "onPurchaseFraud. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The fourth slot stays null here because only the transaction id is known for
				// this result.
				NativeInterface.nativeInAppPurchaseResult(product, "fraud", transactionId, null);
			}
		}).start();
	}

	public static void onPurchaseRestored(final InAppPurchaseTransaction tr) {
		Log.i(TAG, "onPurchaseRestored. product=" + tr.getProductId());
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "restored", tr.getTransactionId(), tr.getTransactionReceipt());
			}
		}).start();
	}

	public static void onPurchaseSucceded(final InAppPurchaseTransaction tr) {
		Log.i(TAG, "onPurchaseSucceded. product=" + tr.getProductId());
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "purchased", tr.getTransactionId(), tr.getTransactionReceipt());
			}
		}).start();
	}

	public static void onRestoreInventoryFailed(final String result) {
		Log.i(TAG, "onRestoreInventoryFailed. result=" + result);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no product, the failure text is the only data passed in the fourth slot.
				NativeInterface.nativeInAppPurchaseResult(null, "restore_failed", null, result);
			}
		}).start();
	}
}
