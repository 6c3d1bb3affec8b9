/*
 * Implements the page queries. insert and delete run in transactions in the same pattern as the
 * group DAO, reusing GroupDao_Impl.bindOrNull and update. Path lookups go through
 * SwipingGroupDao_Impl.strings, which also releases the statement. getFiles instead returns
 * LiveData that Room re-runs whenever group_files changes.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles;
import java.util.ArrayList;
import java.util.List;

/** Room-shaped implementation of GroupFileDao (written by hand, no annotation processing). */
public final class GroupFileDao_Impl implements GroupFileDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<GroupFiles> __insertionAdapterOfGroupFiles;
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public GroupFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupFiles = new EntityInsertionAdapter<GroupFiles>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, re-inserting a page with an existing file_id overwrites it. SQLite
        // deletes the old row first, so the rewritten row gets a fresh rowid and the rowid
        // ordering below lists it last.
        return "INSERT OR REPLACE INTO `group_files` (`file_id`,`file_path`,`parent_id`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, GroupFiles entity) {
        statement.bindString(1, entity.getId());
        GroupDao_Impl.bindOrNull(statement, 2, entity.getFilePath());
        GroupDao_Impl.bindOrNull(statement, 3, entity.getParentId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM group_files WHERE file_id = ?";
      }
    };
  }

  @Override
  public void insert(final GroupFiles file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupFiles.insert(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final String fileId) {
    return GroupDao_Impl.update(__db, __preparedStmtOfDelete, fileId);
  }

  @Override
  public LiveData<List<GroupFiles>> getFiles(final String parentId) {
    // ORDER BY rowid lists pages in insertion order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM group_files WHERE parent_id = ? ORDER BY rowid", 1);
    _statement.bindString(1, parentId);
    return __db.getInvalidationTracker().createLiveData(new String[] {"group_files"}, false, () -> {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final List<GroupFiles> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          // Columns are read by position, relying on SELECT * returning file_id, file_path and
          // parent_id in the order the constructor takes them.
          _result.add(new GroupFiles(_cursor.getString(0), _cursor.getString(1), _cursor.getString(2)));
        }
        return _result;
      } finally {
        _cursor.close();
      }
    });
  }

  @Override
  public List<String> getPaths(final String parentId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT file_path FROM group_files WHERE parent_id = ? ORDER BY rowid", 1);
    _statement.bindString(1, parentId);
    // A group with no pages yields an empty list, never null.
    return SwipingGroupDao_Impl.strings(__db, _statement);
  }

  @Override
  public String getPath(final String fileId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT file_path FROM group_files WHERE file_id = ?", 1);
    _statement.bindString(1, fileId);
    final List<String> _list = SwipingGroupDao_Impl.strings(__db, _statement);
    // Both an unknown id and a stored NULL path give null, so callers cannot tell them apart.
    return _list.isEmpty() ? null : _list.get(0);
  }
}
