/*
 * Stores and searches folder rows in SQLite through Room. The insertion adapter is built once in
 * the constructor and binds a row's six fields into its insert statement. insert runs that
 * statement in a transaction and returns the row id. searchFolders fills a pooled one-argument
 * query and reads each matching row back into a folder object.
 */
package unnamed;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.quaverel.pdfscanner.database.FoldersTable;
import java.util.ArrayList;
import java.util.List;

/** Written by hand in the shape room-compiler 2.6.1 generates. */
public final class FolderDao_Impl implements FolderDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<FoldersTable> __insertionAdapterOfFoldersTable;

    public FolderDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFoldersTable = new EntityInsertionAdapter<FoldersTable>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // With OR IGNORE, a row that breaks a key or constraint is dropped without error,
                // and the returned id is then -1.
                return "INSERT OR IGNORE INTO `FoldersTable` (`folderId`,`parentId`,`folderName`,`lastModified`,`encryption`,`password`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final FoldersTable entity) {
                // The placeholders are filled in the order of the column list above, so the two
                // must change together.
                statement.bindLong(1, entity.getFolderId());
                statement.bindLong(2, entity.getParentId());
                statement.bindString(3, entity.getFolderName());
                statement.bindLong(4, entity.getLastModified());
                // The boolean is stored as 1 or 0, and searchFolders reads any non-zero value back
                // as true.
                statement.bindLong(5, entity.getEncryption() ? 1 : 0);
                statement.bindString(6, entity.getPassword());
            }
        };
    }

    @Override
    public long insert(final FoldersTable folder) {
        __db.assertNotSuspendingTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        __db.beginTransaction();
        try {
            final long id = __insertionAdapterOfFoldersTable.insertAndReturnId(folder);
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    @NonNull
    public List<FoldersTable> searchFolders(final String word) {
        // LIKE with % on both sides matches word anywhere in the name, so "tax" finds "My Tax
        // Forms". SQLite's LIKE ignores ASCII case. Rows with folderId 0 are left out.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(
                "SELECT * FROM FoldersTable WHERE folderId != 0 AND folderName LIKE '%' || ? || '%'", 1);
        statement.bindString(1, word);
        __db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(__db, statement, false, null);
        try {
            // The row count sizes the list up front. getColumnIndexOrThrow fails if the result
            // lacks one of the columns.
            final List<FoldersTable> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new FoldersTable(
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "folderId")),
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "parentId")),
                        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "folderName")),
                        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "lastModified")),
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "encryption")) != 0,
                        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "password"))));
            }
            return result;
        } finally {
            // The cursor is closed and the pooled statement released even when reading fails.
            cursor.close();
            statement.release();
        }
    }
}
