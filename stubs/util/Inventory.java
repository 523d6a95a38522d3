/*
 * Stand-in for the app store's in-app billing helper (not the real service): see IabHelper.
 * The stand-in's inventory holds no purchase.
 */
package util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
