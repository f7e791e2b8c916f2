package com.aldelia.plugin;

import java.util.Map;

/**
 * What a store adapter offers the game: setup with info and a product list, then product requests,
 * purchases, restores and its version.
 */
public interface InterfaceIAP {

    void initIAP(Map<String, String> info, String productsStringDef);

    void requestProducts();

    void purchase(String productId, int type);

    String getVersion();

    void restorePurchase();
}
