// Stand-in for the Google Play in-app billing inventory: the purchases the store holds.
package com.velvovia.billing.google.iab.util;

import java.util.List;

public class Inventory {

    private final List<PurchaseInfo> purchases;

    Inventory(List<PurchaseInfo> purchases) {
        this.purchases = purchases;
    }

    public List<PurchaseInfo> getAllPurchases() {
        return purchases;
    }
}
