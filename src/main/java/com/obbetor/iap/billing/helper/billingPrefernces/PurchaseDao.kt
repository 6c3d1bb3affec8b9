/*
 * Caches bought products in a Room table. PurchaseDao declares an insert and a read-all, and
 * PurchaseDao_Impl carries them out in Room's generated form. insert binds both fields into one
 * INSERT OR REPLACE statement inside a transaction. getAll reads every row by column position into
 * a new list.
 */
package com.obbetor.iap.billing.helper.billingPrefernces

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

/** A bought product, cached in `purchased_products`. */
data class PurchasedProduct(val productId: String, val productType: String)

/** The purchase cache DAO. */
interface PurchaseDao {
    fun insert(product: PurchasedProduct)
    fun getAll(): List<PurchasedProduct>
}

/** PurchaseDao in Room's generated shape. */
class PurchaseDao_Impl(private val __db: RoomDatabase) : PurchaseDao {
    private val __insertionAdapter = object : EntityInsertionAdapter<PurchasedProduct>(__db) {
        // On a conflict with a table constraint, the old row is replaced rather than the insert
        // failing.
        override fun createQuery() = "INSERT OR REPLACE INTO `purchased_products` (`productId`,`productType`) VALUES (?,?)"
        override fun bind(statement: SupportSQLiteStatement, entity: PurchasedProduct) {
            statement.bindString(1, entity.productId)
            statement.bindString(2, entity.productType)
        }
    }

    override fun insert(product: PurchasedProduct) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __insertionAdapter.insert(product)
            // If insert throws, this line is skipped, so endTransaction rolls the write back.
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    override fun getAll(): List<PurchasedProduct> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM purchased_products", 0)
        __db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
            val _result = ArrayList<PurchasedProduct>(_cursor.count)
            // SELECT * is read by position: column 0 must be productId and column 1 productType.
            while (_cursor.moveToNext()) _result.add(PurchasedProduct(_cursor.getString(0), _cursor.getString(1)))
            return _result
        } finally {
            // The finally block closes the cursor and releases the pooled statement even when
            // reading a row throws.
            _cursor.close()
            _statement.release()
        }
    }
}
