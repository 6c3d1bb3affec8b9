/*
 * Implements the favourites and recents DAO on Room's runtime classes. Inserts go through
 * insertion adapters, deletes through reusable shared statements, and reads through pooled
 * RoomSQLiteQuery objects and cursors. Each write runs in its own transaction, and each method
 * first asserts that it is not inside a suspending transaction. Both list queries share one
 * cursor-reading helper that turns each row into an id and a path; the callers wrap these into
 * their entity types, with the highest id first.
 */
package unnamed;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.quaverel.pdfscanner.database.FavouriteTable;
import com.quaverel.pdfscanner.database.RecentTable;
import java.util.ArrayList;
import java.util.List;

/** Written by hand in the shape room-compiler 2.6.1 generates (FavAndRecentDb_Impl). */
public final class FavAndRecentDbImpl extends FavAndRecentDb {
    /**
     * Each statement is built once per DAO. The shared statements are borrowed with acquire and
     * must be returned with release after every use.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<FavouriteTable> __insertionAdapterOfFavouriteTable;
    private final EntityInsertionAdapter<RecentTable> __insertionAdapterOfRecentTable;
    private final SharedSQLiteStatement __preparedStmtOfDeleteFavourite;
    private final SharedSQLiteStatement __preparedStmtOfDeleteRecent;

    public FavAndRecentDbImpl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFavouriteTable = new EntityInsertionAdapter<FavouriteTable>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT picks the next id. An
                // entity with id 0 gets a new key. One with id 7 is stored as 7, and if 7 already
                // exists, OR ABORT makes the insert throw.
                return "INSERT OR ABORT INTO `FavouriteTable` (`id`,`filePath`) VALUES (nullif(?, 0),?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final FavouriteTable entity) {
                // The bind order matches the placeholders: id first, then path.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getFilePath());
            }
        };
        this.__insertionAdapterOfRecentTable = new EntityInsertionAdapter<RecentTable>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR ABORT INTO `RecentTable` (`id`,`filePath`) VALUES (nullif(?, 0),?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final RecentTable entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getFilePath());
            }
        };
        this.__preparedStmtOfDeleteFavourite = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM FavouriteTable WHERE filePath = ?";
            }
        };
        this.__preparedStmtOfDeleteRecent = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM RecentTable WHERE filePath = ?";
            }
        };
    }

    @Override
    public void insertFav(final FavouriteTable fav) {
        __db.assertNotSuspendingTransaction();
        // The transaction makes the insert atomic, and its commit lets Room's invalidation tracker
        // notify observers of the table.
        __db.beginTransaction();
        try {
            __insertionAdapterOfFavouriteTable.insert(fav);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertRecent(final RecentTable recent) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfRecentTable.insert(recent);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteFavourite(final String path) {
        delete(__preparedStmtOfDeleteFavourite, path);
    }

    @Override
    public void deleteRecent(final String path) {
        delete(__preparedStmtOfDeleteRecent, path);
    }

    /**
     * The statement is borrowed and bound before the transaction starts, and release sits in the
     * outer finally, so the statement is returned even if the delete throws. A path that matches
     * no row deletes nothing and is not an error.
     */
    private void delete(final SharedSQLiteStatement prepared, final String path) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = prepared.acquire();
        stmt.bindString(1, path);
        try {
            __db.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            prepared.release(stmt);
        }
    }

    @Override
    public boolean isFavourite(final String path) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM FavouriteTable WHERE filePath = ?)", 1);
        statement.bindString(1, path);
        __db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(__db, statement, false, null);
        try {
            // EXISTS yields a single row holding 1 or 0. An empty cursor counts as not a
            // favourite.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    @NonNull
    public List<FavouriteTable> getAllFavourites() {
        final List<FavouriteTable> result = new ArrayList<>();
        // Each row from rows holds the id (an Integer) and then the path (a String), always in
        // that order.
        for (Object[] row : rows("SELECT * FROM FavouriteTable ORDER BY id DESC")) {
            result.add(new FavouriteTable((Integer) row[0], (String) row[1]));
        }
        return result;
    }

    @Override
    @NonNull
    public List<RecentTable> getRecentFiles() {
        final List<RecentTable> result = new ArrayList<>();
        for (Object[] row : rows("SELECT * FROM RecentTable ORDER BY id DESC")) {
            result.add(new RecentTable((Integer) row[0], (String) row[1]));
        }
        return result;
    }

    /**
     * Column indexes are looked up by name, so SELECT * works whatever the column order, and a
     * missing column throws. The cursor and the pooled query are released even on failure, and an
     * empty table gives an empty list.
     */
    private List<Object[]> rows(final String sql) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(__db, statement, false, null);
        try {
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int pathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "filePath");
            final List<Object[]> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new Object[] {cursor.getInt(idIndex), cursor.getString(pathIndex)});
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
