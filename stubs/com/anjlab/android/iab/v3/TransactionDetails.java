// Stand-in for the anjlab in-app billing library's TransactionDetails (see BillingProcessor).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(Date purchaseTime, boolean autoRenewing) {
        purchaseInfo = new PurchaseInfo(new PurchaseData(purchaseTime, autoRenewing));
    }
}
