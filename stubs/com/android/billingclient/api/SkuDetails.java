// Stand-in for Google Play's billing library, which no registry here serves. It answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
