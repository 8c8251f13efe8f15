// Stand-in for the anjlab in-app billing library's PurchaseData (see BillingProcessor).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {
    public final Date purchaseTime;
    public final boolean autoRenewing;

    public PurchaseData(Date purchaseTime, boolean autoRenewing) {
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }
}
