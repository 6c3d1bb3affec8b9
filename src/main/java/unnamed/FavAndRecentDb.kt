package unnamed

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quaverel.pdfscanner.database.FavouriteTable
import com.quaverel.pdfscanner.database.FoldersTable
import com.quaverel.pdfscanner.database.RecentTable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's database of favourites, recents and folders (Room; _Impl classes hand-written). */
@Database(entities = [FavouriteTable::class, RecentTable::class, FoldersTable::class], version = 1, exportSchema = false)
abstract class FavAndRecentDatabase : RoomDatabase() {
    abstract fun favAndRecentDao(): FavAndRecentDb
    abstract fun folderDao(): FolderDao

    companion object {
        @Volatile
        private var instance: FavAndRecentDatabase? = null

        fun getInstance(context: Context): FavAndRecentDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, FavAndRecentDatabase::class.java, "fav_and_recent.db")
                .allowMainThreadQueries().build().also { instance = it }
        }
    }
}

/** Favourites and recents. */
@Dao
abstract class FavAndRecentDb {
    @Query("SELECT EXISTS(SELECT 1 FROM FavouriteTable WHERE filePath = :path)")
    abstract fun isFavourite(path: String): Boolean

    @Insert
    abstract fun insertFav(fav: FavouriteTable)

    @Query("DELETE FROM FavouriteTable WHERE filePath = :path")
    abstract fun deleteFavourite(path: String)

    @Query("SELECT * FROM FavouriteTable ORDER BY id DESC")
    abstract fun getAllFavourites(): List<FavouriteTable>

    @Query("SELECT * FROM RecentTable ORDER BY id DESC")
    abstract fun getRecentFiles(): List<RecentTable>

    fun getAllRecent() = getRecentFiles()

    @Query("DELETE FROM RecentTable WHERE filePath = :path")
    abstract fun deleteRecent(path: String)

    // lists: a file opened or renamed goes on the recents; the view-all list reads them with dates
    @Insert
    abstract fun insertRecent(recent: RecentTable)

    /** Puts [path] first on the recents, once. */
    fun addRecent(path: String) {
        deleteRecent(path)
        insertRecent(RecentTable(filePath = path))
    }

    fun getRecent() = getRecentFiles().map {
        RecentEntry(it.filePath, SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date(File(it.filePath).lastModified())))
    }

    /** Drops the recents among [paths] whose file is gone. */
    fun refreshRecentFiles(context: Context, paths: Set<String>) = paths.filterNot { File(it).exists() }.forEach { deleteRecent(it) }

    companion object {
        fun getInstance(context: Context) = FavAndRecentDatabase.getInstance(context).favAndRecentDao()
    }
}

/** Folders; the root row is folder 0, "parent". */
@Dao
interface FolderDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(folder: FoldersTable): Long

    /** The folders other than the root whose name contains [word]. */
    @Query("SELECT * FROM FoldersTable WHERE folderId != 0 AND folderName LIKE '%' || :word || '%'")
    fun searchFolders(word: String): List<FoldersTable>
}
