/*
 * Collects what one inventory query found, keyed by SKU in insertion order. IabHelper fills it
 * through the package-private adders; callers only read it.
 */
package com.aldelia.plugin.util.iap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public Purchase getPurchaseByOrderId(String orderId) {
        for (Purchase p : mPurchaseMap.values()) {
            // A linear scan. getOrderId is never null, because optString gives "" when the field
            // is absent, so a null argument just finds nothing.
            if (p.getOrderId().equals(orderId)) {
                return p;
            }
        }
        return null;
    }

    public List<SkuDetails> getSkuList() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        // A later entry with the same SKU replaces the earlier one but keeps its place in the
        // order.
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
