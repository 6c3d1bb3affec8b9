/*
 * Helpers shared by the screen tests reach the app context and the Room database, seed groups and
 * page files, wait for background work, and search view trees. Seeding writes real files into
 * BaseActivity.docsDir and rows through the DAOs, so the screens read them as ordinary data.
 * dialog is always the most recently shown dialog, so type and the button presses in the tests act
 * on whatever opened last. Tests call close in tearDown to drop the database singleton.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.MyDatabase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Shared steps of the older screens' tests. */
object Old {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val db: MyDatabase get() = MyDatabase.getInstance(context)

    /** Idles the main looper until cond holds (Room and IO coroutines run on other threads). */
    fun waitFor(what: String, cond: () -> Boolean) {
        // Polls for up to 10 seconds. Each round runs pending main-looper work, checks cond, and
        // sleeps 20 ms so other threads can progress. After the deadline cond is checked once
        // more, and false fails with the given name.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", cond())
    }

    /**
     * The default single byte keeps each file non-empty. Files land in the docs directory and
     * overwrite any file of the same name.
     */
    fun file(name: String, bytes: ByteArray = byteArrayOf(1)) = File(BaseActivity.docsDir(context), name).apply { writeBytes(bytes) }

    fun imageGroup(id: String, name: String, date: Long, pages: Int): List<File> {
        // Pages are named id-1.jpg, id-2.jpg and so on, with file ids id-f0, id-f1 and so on. The
        // first page is the group icon, or null when pages is 0.
        val files = (1..pages).map { file("$id-$it.jpg") }
        db.groupDao().insert(Groups(id, name, files.firstOrNull()?.path, date.toString(), false, null))
        files.forEachIndexed { i, f -> db.groupFileDao().insert(GroupFiles("$id-f$i", f.path, id)) }
        return files
    }

    fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    fun find(v: View, text: String): View? =
        if (v is TextView && v.text.toString() == text) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) } else null

    fun editText(v: View): android.widget.EditText? =
        v as? android.widget.EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** Types into the latest dialog's field. */
    fun type(text: String) = editText(dialog.window!!.decorView)!!.setText(text)

    /**
     * Casts the latest dialog, so it fails when that dialog is not an appcompat AlertDialog, for
     * example a DatePickerDialog.
     */
    val dialog: androidx.appcompat.app.AlertDialog get() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    fun close() {
        // Closing and then nulling INSTANCE stops db from handing out this closed database.
        MyDatabase.INSTANCE?.close()
        MyDatabase.INSTANCE = null
    }
}
