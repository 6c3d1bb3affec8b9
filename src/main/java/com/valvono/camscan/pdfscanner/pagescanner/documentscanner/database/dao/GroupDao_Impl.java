/*
 * Implements the group queries over Room's RoomDatabase. The constructor prepares one insertion
 * adapter and three reusable UPDATE/DELETE statements. The static update helper runs any of them
 * with string arguments inside a transaction. bindOrNull and update are package-level helpers that
 * the page and swipe DAOs call too. getGroups returns LiveData that Room re-queries on table
 * changes, while getGroup reads once on the calling thread; both map rows through read.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups;
import java.util.ArrayList;
import java.util.List;

/** Room-shaped implementation of GroupDao (written by hand, no annotation processing). */
public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<Groups> __insertionAdapterOfGroups;
  private final SharedSQLiteStatement __preparedStmtOfRename;
  private final SharedSQLiteStatement __preparedStmtOfUpdateIcon;
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With OR REPLACE, a row that conflicts on a unique constraint is removed and the new one
    // written, so insert does not fail on a repeated key.
    this.__insertionAdapterOfGroups = new EntityInsertionAdapter<Groups>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `groups` (`group_id`,`group_name`,`icon_group`,`date`,`is_pdf`,`pdf_file_path`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Groups entity) {
        statement.bindString(1, entity.getId());
        bindOrNull(statement, 2, entity.getName());
        bindOrNull(statement, 3, entity.getIcon());
        bindOrNull(statement, 4, entity.getDate());
        // is_pdf is stored as 1 or 0; read turns any nonzero value back into true.
        statement.bindLong(5, entity.isPdf() ? 1 : 0);
        bindOrNull(statement, 6, entity.getPdfPath());
      }
    };
    this.__preparedStmtOfRename = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE groups SET group_name = ? WHERE group_id = ?";
      }
    };
    this.__preparedStmtOfUpdateIcon = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE groups SET icon_group = ? WHERE group_id = ?";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM groups WHERE group_id = ?";
      }
    };
  }

  /**
   * Binds SQL NULL for a null string, so nullable entity fields and arguments can go through one
   * call.
   */
  static void bindOrNull(SupportSQLiteStatement statement, int index, String value) {
    if (value == null) statement.bindNull(index); else statement.bindString(index, value);
  }

  /** Runs an UPDATE/DELETE statement with string arguments in a transaction, as Room does. */
  static int update(RoomDatabase db, SharedSQLiteStatement shared, String... args) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = shared.acquire();
    // Arguments bind to placeholders in the order given. That is why rename and updateIcon pass
    // the new value before the id: their SQL names the column first and the WHERE id second.
    for (int i = 0; i < args.length; i++) bindOrNull(_stmt, i + 1, args[i]);
    try {
      db.beginTransaction();
      try {
        // Returns the number of rows changed, so 0 tells the caller no group had that id.
        final int _result = _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
        return _result;
      } finally {
        db.endTransaction();
      }
    } finally {
      shared.release(_stmt);
    }
  }

  @Override
  public void insert(final Groups group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroups.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int rename(final String id, final String name) {
    return update(__db, __preparedStmtOfRename, name, id);
  }

  @Override
  public int updateIcon(final String id, final String icon) {
    return update(__db, __preparedStmtOfUpdateIcon, icon, id);
  }

  @Override
  public int delete(final String id) {
    return update(__db, __preparedStmtOfDelete, id);
  }

  @Override
  public LiveData<List<Groups>> getGroups(final int order, final boolean hideSwiped) {
    // Parameter 1 is the hide flag: bound 0, the first test is true and every row passes; bound 1,
    // rows whose id is in swiping_groups drop out. Each CASE yields NULL for all rows unless order
    // matches, so only the chosen key sorts and the final date DESC term breaks ties. For order 3,
    // names sort A-Z and equal names fall back to newest first. For order 1 no CASE applies and
    // only date DESC sorts.
    final String _sql = "SELECT * FROM groups WHERE ? = 0 OR group_id NOT IN (SELECT g_id FROM swiping_groups) ORDER BY "
        + "CASE WHEN ? = 3 THEN group_name END ASC, CASE WHEN ? = 4 THEN group_name END DESC, "
        + "CASE WHEN ? = 2 THEN CAST(date AS INTEGER) END ASC, CAST(date AS INTEGER) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, hideSwiped ? 1 : 0);
    for (int i = 2; i <= 4; i++) _statement.bindLong(i, order);
    // Watching both tables makes the list refresh when a group is swiped into or out of
    // swiping_groups, not only when groups changes.
    return __db.getInvalidationTracker().createLiveData(new String[] {"groups", "swiping_groups"}, false, () -> {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final List<Groups> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) _result.add(read(_cursor));
        return _result;
      } finally {
        _cursor.close();
      }
    });
  }

  @Override
  public Groups getGroup(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM groups WHERE group_id = ?", 1);
    _statement.bindString(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? read(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static Groups read(Cursor c) {
    // Columns are looked up by name, so the SELECT * column order does not matter; a missing
    // column throws.
    return new Groups(c.getString(CursorUtil.getColumnIndexOrThrow(c, "group_id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "group_name")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "icon_group")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "date")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "is_pdf")) != 0,
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "pdf_file_path")));
  }
}
