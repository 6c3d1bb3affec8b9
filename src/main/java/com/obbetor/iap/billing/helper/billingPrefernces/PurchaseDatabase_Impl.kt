/*
 * Concrete PurchaseDatabase that builds the SQLite open helper, tracks changes to the
 * purchased_products table, and hands out one PurchaseDao per database instance. Room calls
 * createOpenHelper with its configuration, which wraps a schema delegate and two hash strings in a
 * RoomOpenHelper, and the configured factory then creates the helper. No auto-migrations or type
 * converters are declared. clearAllTables empties the single table inside a transaction.
 */
package com.obbetor.iap.billing.helper.billingPrefernces

import android.content.Context
import unnamed.PurchaseSchemaDelegate
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress("ktlint:standard:class-naming")
class PurchaseDatabase_Impl : PurchaseDatabase() {
  @JvmField
  @Volatile
  var _purchaseDao: PurchaseDao? = null

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap(0)
    // Only purchased_products is tracked, and the empty maps mean there are no shadow tables or
    // views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "purchased_products")
  }

  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback = RoomOpenHelper(config, PurchaseSchemaDelegate(this),
        "af808770a8f0d84acb1c2962c8dbd2f1", "7f76dabb16a5722c5b31388286638e25")
    val _context: Context = config.context
    val _helperConfig = SupportSQLiteOpenHelper.Configuration(_context, config.name, _openCallback, false, false)
    return config.sqliteOpenHelperFactory.create(_helperConfig)
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    return ArrayList()
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    return HashSet()
  }

  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap()
    // The DAO is registered with an empty list, so it needs no type converters.
    _typeConvertersMap.put(PurchaseDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  public override fun clearAllTables() {
    // Throws when called on the main thread, because the delete blocks on disk I/O.
    super.assertNotMainThread()
    val _db = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `purchased_products`")
      super.setTransactionSuccessful()
    } finally {
      // Running endTransaction in finally closes the transaction even if execSQL throws, and
      // without setTransactionSuccessful the delete is rolled back.
      super.endTransaction()
    }
  }

  // Creates the DAO once, using double-checked locking
  public override fun purchaseDao(): PurchaseDao {
    // Fast path without the lock: _purchaseDao is volatile, so a DAO set by another thread is
    // visible here.
    if (_purchaseDao != null) {
      return _purchaseDao!!
    }
    synchronized(this) {
      // Checked again under the lock, because another thread may have created the DAO between the
      // first check and taking the lock.
      if (_purchaseDao == null) {
        _purchaseDao = PurchaseDao_Impl(this)
      }
      return _purchaseDao!!
    }
  }
}
