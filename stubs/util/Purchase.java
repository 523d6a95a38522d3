/*
 * Stand-in for the app store's in-app billing helper (not the real service): see IabHelper.
 */
package util;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
