/*
 * Room's concrete database class. createOpenHelper supplies a schema-version-1 delegate that
 * creates, drops, validates and opens three tables: groups, group_files (children of groups
 * through parent_id, deleted with their group) and swiping_groups. It then wraps that delegate in
 * an open helper from the configured factory. createInvalidationTracker registers the same three
 * tables for change notification. Each DAO getter builds its implementation once under the
 * instance lock and caches it. clearAllTables empties all three tables in a single transaction.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db;

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.GroupDao;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.GroupDao_Impl;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.GroupFileDao;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.GroupFileDao_Impl;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.SwipingGroupDao;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.SwipingGroupDao_Impl;

import android.content.Context;
import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MyDatabase_Impl extends MyDatabase {
  /**
   * Each cached DAO is null until first requested; volatile so the unlocked read in the getter
   * sees a fully built object.
   */
  public volatile GroupDao _groupDao;

  public volatile GroupFileDao _groupFileDao;

  public volatile SwipingGroupDao _swipingGroupDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1; the two strings after the delegate are the identity
    // hash, which createAllTables also writes to room_master_table, and a legacy hash.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // statements go straight to the wrapped SQLiteDatabase
        final FrameworkSQLiteDatabase _frameworkDb = (FrameworkSQLiteDatabase) _db;
        _frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`group_id` TEXT NOT NULL, `group_name` TEXT, `icon_group` TEXT, `date` TEXT, `is_pdf` INTEGER NOT NULL, `pdf_file_path` TEXT, PRIMARY KEY(`group_id`))");
        // Deleting a groups row also deletes its group_files rows, but only while foreign keys are
        // enabled, which onOpen does.
        _frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS `group_files` (`file_id` TEXT NOT NULL, `file_path` TEXT, `parent_id` TEXT, PRIMARY KEY(`file_id`), FOREIGN KEY(`parent_id`) REFERENCES `groups`(`group_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The parent_id index lets the cascade find child rows without scanning the whole table.
        _frameworkDb.execSQL("CREATE INDEX IF NOT EXISTS `index_group_files_parent_id` ON `group_files` (`parent_id`)");
        _frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS `swiping_groups` (`g_id` TEXT NOT NULL, PRIMARY KEY(`g_id`))");
        _frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE at one fixed id keeps a single hash row, however many times the tables
        // are created.
        _frameworkDb.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '76438a4399ea660338508300bfd126c0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        final FrameworkSQLiteDatabase _frameworkDb = (FrameworkSQLiteDatabase) _db;
        _frameworkDb.execSQL("DROP TABLE IF EXISTS `groups`");
        _frameworkDb.execSQL("DROP TABLE IF EXISTS `group_files`");
        _frameworkDb.execSQL("DROP TABLE IF EXISTS `swiping_groups`");
        // With fallbackToDestructiveMigration set in MyDatabase, a missing migration goes through
        // this drop, so registered callbacks are told after the tables are gone.
        if (MyDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MyDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MyDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is stored on the database before the invalidation tracker is set up
        // with it.
        mDatabase = _db;
        // SQLite leaves foreign keys off for each new connection, so without this the ON DELETE
        // CASCADE on group_files would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // drop leftover FTS content sync triggers
        final List<String> _triggers = new ArrayList<>();
        final FrameworkSQLiteDatabase _frameworkDb = (FrameworkSQLiteDatabase) _db;
        final Cursor _cursor = _frameworkDb.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
          // All names are collected and the cursor is closed before any DROP runs, so
          // sqlite_master is not altered while it is still being read.
          while (_cursor.moveToNext()) {
            _triggers.add(_cursor.getString(0));
          }
        } finally {
          _cursor.close();
        }
        for (String _trigger : _triggers) {
          // Only triggers with Room's FTS sync prefix are dropped, and other triggers stay; the
          // tables created here include no FTS tables.
          if (_trigger.startsWith("room_fts_content_sync_")) {
            _frameworkDb.execSQL("DROP TRIGGER IF EXISTS " + _trigger);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table's expected shape is compared with what TableInfo.read finds. The first
        // mismatch returns a failure naming the entity class with both descriptions, and later
        // tables are not checked.
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(6);
        // true and 1 mark group_id as NOT NULL and as the first primary key column; the 0 on the
        // other columns means they are not part of the key.
        _columnsGroups.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 1, null, 1));
        _columnsGroups.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
        _columnsGroups.put("icon_group", new TableInfo.Column("icon_group", "TEXT", false, 0, null, 1));
        _columnsGroups.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsGroups.put("is_pdf", new TableInfo.Column("is_pdf", "INTEGER", true, 0, null, 1));
        _columnsGroups.put("pdf_file_path", new TableInfo.Column("pdf_file_path", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
        final TableInfo _existingGroups = TableInfo.read(_db, "groups");
        if (! _infoGroups.equals(_existingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "groups(com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupFiles = new HashMap<String, TableInfo.Column>(3);
        _columnsGroupFiles.put("file_id", new TableInfo.Column("file_id", "TEXT", true, 1, null, 1));
        _columnsGroupFiles.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        _columnsGroupFiles.put("parent_id", new TableInfo.Column("parent_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupFiles = new HashSet<TableInfo.ForeignKey>(1);
        // The delete action comes before the update action here, matching ON DELETE CASCADE and ON
        // UPDATE NO ACTION in the CREATE statement.
        _foreignKeysGroupFiles.add(new TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION", Arrays.asList("parent_id"), Arrays.asList("group_id")));
        final HashSet<TableInfo.Index> _indicesGroupFiles = new HashSet<TableInfo.Index>(1);
        // false marks the index as non-unique, as it is created in createAllTables.
        _indicesGroupFiles.add(new TableInfo.Index("index_group_files_parent_id", false, Arrays.asList("parent_id")));
        final TableInfo _infoGroupFiles = new TableInfo("group_files", _columnsGroupFiles, _foreignKeysGroupFiles, _indicesGroupFiles);
        final TableInfo _existingGroupFiles = TableInfo.read(_db, "group_files");
        if (! _infoGroupFiles.equals(_existingGroupFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "group_files(com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles).\n"
                  + " Expected:\n" + _infoGroupFiles + "\n"
                  + " Found:\n" + _existingGroupFiles);
        }
        final HashMap<String, TableInfo.Column> _columnsSwipingGroups = new HashMap<String, TableInfo.Column>(1);
        _columnsSwipingGroups.put("g_id", new TableInfo.Column("g_id", "TEXT", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSwipingGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSwipingGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSwipingGroups = new TableInfo("swiping_groups", _columnsSwipingGroups, _foreignKeysSwipingGroups, _indicesSwipingGroups);
        final TableInfo _existingSwipingGroups = TableInfo.read(_db, "swiping_groups");
        if (! _infoSwipingGroups.equals(_existingSwipingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "swiping_groups(com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.SwipingGroups).\n"
                  + " Expected:\n" + _infoSwipingGroups + "\n"
                  + " Found:\n" + _existingSwipingGroups);
        }
        // Reached only when all three tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "76438a4399ea660338508300bfd126c0", "19e477900415e02d944e281d667c7800");
    final Context _context = config.context;
    // The name comes from the configuration; through MyDatabase.getInstance it is "docs".
    final String _name = config.name;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openCallback, false, false);
    // The factory chosen on the builder decides which SQLite open-helper implementation wraps the
    // callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only the three named
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "groups","group_files","swiping_groups");
  }

  @Override
  public void clearAllTables() {
    // Room's thread check; it honours the main-thread permission set on MyDatabase's builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign-key checks are deferred to commit, so the order of the DELETE statements cannot
      // trip a constraint partway through.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `group_files`");
      _db.execSQL("DELETE FROM `swiping_groups`");
      // Without this call, endTransaction in the finally block rolls back every delete, so a
      // failure leaves all tables as they were.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public GroupDao groupDao() {
    // The read is unlocked first; the null check is repeated under the lock because another thread
    // may have built the DAO while this one waited, so only one instance is created.
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public GroupFileDao groupFileDao() {
    // The same once-only creation as groupDao, under the same lock.
    if (_groupFileDao != null) {
      return _groupFileDao;
    } else {
      synchronized(this) {
        if(_groupFileDao == null) {
          _groupFileDao = new GroupFileDao_Impl(this);
        }
        return _groupFileDao;
      }
    }
  }

  @Override
  public SwipingGroupDao swipingGroupDao() {
    // The same once-only creation as groupDao, so the three getters share one lock on this
    // database.
    if (_swipingGroupDao != null) {
      return _swipingGroupDao;
    } else {
      synchronized(this) {
        if(_swipingGroupDao == null) {
          _swipingGroupDao = new SwipingGroupDao_Impl(this);
        }
        return _swipingGroupDao;
      }
    }
  }
}
