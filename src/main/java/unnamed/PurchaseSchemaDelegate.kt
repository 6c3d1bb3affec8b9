/*
 * Builds the Room schema for a version-1 database with a single table, purchased_products, keyed
 * by productId. It creates the table and Room's master row, drops the table on a destructive
 * rebuild, and on open hands the connection to the RoomDatabase through reflection.
 */
package unnamed

import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase

/** The schema of PurchaseDatabase (version 1) in Room's generated shape. */
class PurchaseSchemaDelegate(private val db: RoomDatabase) : RoomOpenHelper.Delegate(1) {
    override fun createAllTables(db: SupportSQLiteDatabase) {
        // The productId primary key allows one row per product, and neither column takes null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `purchased_products` (`productId` TEXT NOT NULL, `productType` TEXT NOT NULL, PRIMARY KEY(`productId`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single master row however often the tables are created.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af808770a8f0d84acb1c2962c8dbd2f1')")
    }

    /**
     * Drops only purchased_products; room_master_table is kept.
     */
    override fun dropAllTables(db: SupportSQLiteDatabase) = db.execSQL("DROP TABLE IF EXISTS `purchased_products`")
    override fun onCreate(db: SupportSQLiteDatabase) {}
    /** As Room's generated onOpen: mDatabase = db; internalInitInvalidationTracker(db) (protected, so by reflection). */
    override fun onOpen(db: SupportSQLiteDatabase) {
        val c = RoomDatabase::class.java
        // mDatabase is set before the tracker starts. getDeclaredField and getDeclaredMethod throw
        // if RoomDatabase lacks these names.
        c.getDeclaredField("mDatabase").apply { isAccessible = true }.set(this.db, db)
        c.getDeclaredMethod("internalInitInvalidationTracker", SupportSQLiteDatabase::class.java).apply { isAccessible = true }.invoke(this.db, db)
    }
}
