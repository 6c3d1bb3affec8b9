/*
 * Checks the favourites-and-folders Room database across a close and reopen of one file. It builds
 * the database twice through open(), writes rows in the first instance and reads them back in the
 * second. The root folder row is inserted twice but must exist once. Favourites must come back
 * newest first and be removable by path, while the recent list stays empty.
 */
package com.quaverel.pdfscanner

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.quaverel.pdfscanner.database.FavouriteTable
import com.quaverel.pdfscanner.database.FoldersTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.FavAndRecentDatabase

@RunWith(RobolectricTestRunner::class)
class FavAndRecentDbTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every call builds a database on the same file name, "t.db", so the second call reopens what
     * the first wrote. allowMainThreadQueries lets the DAO calls run directly on the test thread.
     */
    private fun open() = Room.databaseBuilder(app, FavAndRecentDatabase::class.java, "t.db").allowMainThreadQueries().build()

    @Test
    fun rootFolderRowStaysSingleAndFavouritesSurviveReopening() {
        open().apply {
            // The same root row (0, 0, "parent") is inserted twice; the count query below expects
            // the second insert to leave exactly one row.
            folderDao().insert(FoldersTable(0, 0, "parent"))
            folderDao().insert(FoldersTable(0, 0, "parent"))
            favAndRecentDao().insertFav(FavouriteTable(filePath = "/a.pdf"))
            favAndRecentDao().insertFav(FavouriteTable(filePath = "/b.pdf"))
            close()
        }
        // reopening validates the hand-written schema against the file
        val db = open()
        val dao = db.favAndRecentDao()
        // Counts rows with raw SQL on the helper's database, going past the DAO, so the check
        // holds whatever the DAO's own queries filter.
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM FoldersTable").use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        // Insertion order was /a.pdf then /b.pdf, so the expected list shows getAllFavourites
        // returning the latest favourite first.
        assertEquals(listOf("/b.pdf", "/a.pdf"), dao.getAllFavourites().map { it.filePath })
        assertTrue(dao.isFavourite("/a.pdf"))
        dao.deleteFavourite("/a.pdf")
        assertFalse(dao.isFavourite("/a.pdf"))
        assertTrue(dao.getAllRecent().isEmpty())
        db.close()
    }
}
