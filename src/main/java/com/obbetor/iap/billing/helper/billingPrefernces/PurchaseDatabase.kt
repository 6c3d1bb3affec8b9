package com.obbetor.iap.billing.helper.billingPrefernces

import unnamed.BaseDatabase
import com.obbetor.iap.billing.helper.billingPrefernces.PurchaseDao as NativeAdCallbackAdapter

abstract class PurchaseDatabase : BaseDatabase() {

    abstract fun purchaseDao(): NativeAdCallbackAdapter

    companion object {
        @JvmField
        @Volatile
        var INSTANCE: PurchaseDatabase? = null
    }
}
