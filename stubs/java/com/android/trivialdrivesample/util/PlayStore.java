/*
 * Stand-in for the Google Play store behind the in-app billing helper com.android.trivialdrivesample.util,
 * which no registry serves: the store's catalogue (products with title, description and price) and
 * the purchases the user owns. Owned purchases come only from purchase flows that the store screen
 * completed (IabHelper.handleActivityResult) and leave by a consume; nothing here sets them.
 */
package com.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private PlayStore() {
    }

    /** Puts a product on sale. */
    public static synchronized void addProduct(String sku, String title, String description, String price) {
        catalogue.put(sku, new SkuDetails(sku, title, description, price));
    }

    /** Empties the catalogue and forgets the owned purchases. */
    public static synchronized void clear() {
        catalogue.clear();
        owned.clear();
    }

    static synchronized SkuDetails product(String sku) {
        return catalogue.get(sku);
    }

    static synchronized boolean isOwned(String sku) {
        return owned.containsKey(sku);
    }

    static synchronized void addOwned(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    /** Removes the owned purchase if it is this one (same product and order); false otherwise. */
    static synchronized boolean consume(Purchase purchase) {
        Purchase p = owned.get(purchase.getSku());
        if (p == null || !p.getOrderId().equals(purchase.getOrderId())) {
            return false;
        }
        owned.remove(purchase.getSku());
        return true;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<Purchase>(owned.values());
    }
}
