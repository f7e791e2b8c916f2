/*
 * Parses one product's store listing from JSON. The display price stays a formatted string, while
 * the amount is kept as a whole number of micros.
 */
package com.aldelia.plugin.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // A missing or non-numeric amount reads as 0, so getPriceAmount then returns 0.0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    /** The price as a number, in units of its currency. */
    public double getPriceAmount() {
        // Micros are millionths of the currency unit, so 1990000 becomes 1.99.
        return mPriceAmountMicros / 1000000.0;
    }
}
