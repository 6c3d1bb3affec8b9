/*
 * Supplies the concrete Room database behind FavAndRecentDatabase. It builds the open helper that
 * creates, checks and drops the three tables, registers them with the invalidation tracker, and
 * lazily hands out one DAO object of each kind. When the file is opened, RoomOpenHelper compares
 * the hash stored in room_master_table with IDENTITY_HASH; for a new file it runs createAllTables
 * and then onCreate. Every open ends in onOpen, which records the connection and starts change
 * tracking before app callbacks run. The table names and columns in createAllTables,
 * onValidateSchema and the invalidation tracker must agree, or checking fails on open.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Written by hand in the shape room-compiler 2.6.1 generates. */
public final class FavAndRecentDatabase_Impl extends FavAndRecentDatabase {
    /**
     * Stored in room_master_table when the tables are created. If a stored value differs from this
     * one and from the legacy form passed to RoomOpenHelper, Room refuses to open the file, so
     * this value must change whenever the schema does.
     */
    private static final String IDENTITY_HASH = "7c1e4b2a9d0f3e5a6b8c1d2e3f4a5b6c";
    /**
     * DAO instances are built on first use. The fields are volatile so that a thread reading a
     * non-null value outside the lock sees a fully built object.
     */
    private volatile FavAndRecentDb _favAndRecentDb;
    private volatile FolderDao _folderDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The delegate is given schema version 1, which must match the @Database version.
        // RoomOpenHelper calls these hooks as SQLite creates, upgrades or opens the file.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // FavouriteTable and RecentTable have the same shape: an autoincrement id and a
                // non-null path. There is no UNIQUE constraint on filePath, so the same path can
                // be stored more than once.
                db.execSQL("CREATE TABLE IF NOT EXISTS `FavouriteTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filePath` TEXT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `RecentTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filePath` TEXT NOT NULL)");
                // FoldersTable is keyed on folderId itself, without AUTOINCREMENT.
                db.execSQL("CREATE TABLE IF NOT EXISTS `FoldersTable` (`folderId` INTEGER NOT NULL, `parentId` INTEGER NOT NULL, `folderName` TEXT NOT NULL, `lastModified` INTEGER NOT NULL, `encryption` INTEGER NOT NULL, `password` TEXT NOT NULL, PRIMARY KEY(`folderId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row at that fixed key, so running creation
                // again overwrites the stored hash rather than adding a second row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Room's destructive fallback runs this when no migration path exists. After the
                // drops, registered callbacks are told through onDestructiveMigration.
                db.execSQL("DROP TABLE IF EXISTS `FavouriteTable`");
                db.execSQL("DROP TABLE IF EXISTS `RecentTable`");
                db.execSQL("DROP TABLE IF EXISTS `FoldersTable`");
                final List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The open connection is recorded and change tracking is set up before app
                // callbacks run, so those callbacks work against a ready database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Room's standard step before a migration removes full-text-search sync triggers;
                // this schema defines none.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // One column map serves both FavouriteTable and RecentTable because their declared
                // shapes are identical. The fourth Column argument is the primary-key position: 1
                // for id and 0 for filePath.
                final HashMap<String, TableInfo.Column> columns = new HashMap<>(2);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                for (String table : new String[] {"FavouriteTable", "RecentTable"}) {
                    final TableInfo expected = new TableInfo(table, columns, new HashSet<>(0), new HashSet<>(0));
                    final TableInfo existing = TableInfo.read(db, table);
                    // TableInfo.read describes the live table. Any difference in columns, types,
                    // nullability or key position gives an invalid result, whose message shows
                    // what was expected and what was found, and Room then will not open the
                    // database.
                    if (!expected.equals(existing)) {
                        return new RoomOpenHelper.ValidationResult(false, table + ".\n Expected:\n" + expected + "\n Found:\n" + existing);
                    }
                }
                final HashMap<String, TableInfo.Column> folders = new HashMap<>(6);
                folders.put("folderId", new TableInfo.Column("folderId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                folders.put("parentId", new TableInfo.Column("parentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                folders.put("folderName", new TableInfo.Column("folderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                folders.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                folders.put("encryption", new TableInfo.Column("encryption", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                folders.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Both empty sets mean the table is expected to have no foreign keys and no
                // indices.
                final TableInfo expected = new TableInfo("FoldersTable", folders, new HashSet<>(0), new HashSet<>(0));
                final TableInfo existing = TableInfo.read(db, "FoldersTable");
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "FoldersTable.\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, "legacy-" + IDENTITY_HASH);
        // config.name is the file name given to the builder. The helper factory taken from the
        // builder supplies the actual SQLite open helper.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig =
                SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openCallback).build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views. The three table names
        // are the tables whose writes notify observers.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0),
                "FavouriteTable", "RecentTable", "FoldersTable");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // All rows are deleted in one transaction, so no reader sees some tables emptied while
            // others are still full.
            super.beginTransaction();
            db.execSQL("DELETE FROM `FavouriteTable`");
            db.execSQL("DELETE FROM `RecentTable`");
            db.execSQL("DELETE FROM `FoldersTable`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves the deletions into the main
            // file, and VACUUM then shrinks that file. VACUUM is skipped while an outer
            // transaction is still open, because SQLite cannot vacuum inside a transaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO is mapped to an empty list: neither one needs a type converter.
        final HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(FavAndRecentDb.class, Collections.<Class<?>>emptyList());
        map.put(FolderDao.class, Collections.<Class<?>>emptyList());
        return map;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // There are no auto-migrations at version 1, so this set and the list below are both
        // empty.
        return new HashSet<>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specs) {
        return new ArrayList<>();
    }

    @Override
    public FavAndRecentDb favAndRecentDao() {
        // Double-checked locking: once the DAO is built, the fast path skips the lock, and the
        // second check inside the lock stops two threads from each creating one. Every caller then
        // shares one FavAndRecentDbImpl per database instance.
        if (_favAndRecentDb != null) {
            return _favAndRecentDb;
        }
        synchronized (this) {
            if (_favAndRecentDb == null) {
                _favAndRecentDb = new FavAndRecentDbImpl(this);
            }
            return _favAndRecentDb;
        }
    }

    @Override
    public FolderDao folderDao() {
        // The folder DAO uses the same lazy, locked creation.
        if (_folderDao != null) {
            return _folderDao;
        }
        synchronized (this) {
            if (_folderDao == null) {
                _folderDao = new FolderDao_Impl(this);
            }
            return _folderDao;
        }
    }
}
