/*
 * Stores which groups were swiped away. insert marks a group id, delete unmarks it and returns the
 * count removed, and getGroupNames lists every marked id for the purge. strings is a shared
 * one-column reader that the page DAO also uses.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.SwipingGroups;
import java.util.ArrayList;
import java.util.List;

/** Room-shaped implementation of SwipingGroupDao (written by hand, no annotation processing). */
public final class SwipingGroupDao_Impl implements SwipingGroupDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<SwipingGroups> __insertionAdapterOfSwipingGroups;
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SwipingGroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSwipingGroups = new EntityInsertionAdapter<SwipingGroups>(__db) {
      @Override
      protected String createQuery() {
        // Marking an id again, if it conflicts on a unique key, replaces the existing row instead
        // of failing.
        return "INSERT OR REPLACE INTO `swiping_groups` (`g_id`) VALUES (?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, SwipingGroups entity) {
        statement.bindString(1, entity.getGId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM swiping_groups WHERE g_id = ?";
      }
    };
  }

  @Override
  public void insert(final SwipingGroups group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSwipingGroups.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final String gId) {
    return GroupDao_Impl.update(__db, __preparedStmtOfDelete, gId);
  }

  @Override
  public List<String> getGroupNames() {
    // The query takes no arguments, so the statement is acquired with 0 bindings; strings releases
    // it.
    return strings(__db, RoomSQLiteQuery.acquire("SELECT g_id FROM swiping_groups", 0));
  }

  /** Runs a one-column query and releases it. */
  static List<String> strings(RoomDatabase db, RoomSQLiteQuery statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, statement, false, null);
    try {
      // getCount sizes the list up front to the row count.
      final List<String> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
      return _result;
    } finally {
      _cursor.close();
      // Because the statement is released here, callers must not reuse it after this returns.
      statement.release();
    }
  }
}
