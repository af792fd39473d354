package com.fenlerel.msdict.viewer.catalog;

/** Product and site id of the app's dictionaries, from the catalogue (dictionary.xml) */
public class ProductInfo {
    final int productId;
    final int siteId;

    public ProductInfo(int productId, int siteId) {
        this.productId = productId;
        this.siteId = siteId;
    }

    public int getProductId() {
        return productId;
    }

    public int getSiteId() {
        return siteId;
    }
}
