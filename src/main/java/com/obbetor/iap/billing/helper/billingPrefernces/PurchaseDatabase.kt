package com.obbetor.iap.billing.helper.billingPrefernces

import com.obbetor.iap.billing.helper.billingPrefernces.PurchaseDao as NativeAdCallbackAdapter
import androidx.room.RoomDatabase

abstract class PurchaseDatabase : RoomDatabase() {

    abstract fun purchaseDao(): NativeAdCallbackAdapter

    companion object {
        @JvmField
        @Volatile
        var INSTANCE: PurchaseDatabase? = null
    }
}
