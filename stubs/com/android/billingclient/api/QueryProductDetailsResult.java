/* Stand-in for Google Play Billing 8's QueryProductDetailsResult: the products found and the ids not found. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<String> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<String> unfetchedProductList) {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    /** The ids of the asked products the store does not hold. */
    public List<String> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
