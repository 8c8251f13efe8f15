// Stand-in for the anjlab in-app billing library's SkuDetails (see BillingProcessor).
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public String priceText;
}
