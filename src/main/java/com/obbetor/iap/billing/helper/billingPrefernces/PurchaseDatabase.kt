/*
 * Room database base class exposing the purchase DAO and a shared, volatile nullable INSTANCE
 * field.
 */
package com.obbetor.iap.billing.helper.billingPrefernces

import androidx.room.RoomDatabase

abstract class PurchaseDatabase : RoomDatabase() {

    abstract fun purchaseDao(): PurchaseDao

    companion object {
        @JvmField
        @Volatile
        var INSTANCE: PurchaseDatabase? = null
    }
}
