/*
 * Stand-in for the in-app billing helper com.android.trivialdrivesample.util, which no registry
 * serves: what an inventory query found, the owned purchases and the details of the products asked
 * for that the store's catalogue holds.
 */
package com.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    /** The product's details, or null when the query did not ask for it or the store does not know it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The owned purchase of the product, or null. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }
}
