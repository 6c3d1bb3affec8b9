// The view accessors that the removed Kotlin Android Extensions plugin made for layout_show_files_in_group.
package kotlinx.android.synthetic.main.layout_show_files_in_group

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/**
 * Like the edit-screen accessors, each read searches again by id, and a view of another class
 * under the id fails the cast.
 */
val Activity.delete_multiple: View get() = findViewById(R.id.delete_multiple)
val Activity.selection_par: View get() = findViewById(R.id.selection_par)
val Activity.rename: View get() = findViewById(R.id.rename)
val Activity.titile_t: TextView get() = findViewById(R.id.titile_t)
/**
 * The view under this id must be a CheckBox.
 */
val Activity.selection: CheckBox get() = findViewById(R.id.selection)
val Activity.recyclerview: RecyclerView get() = findViewById(R.id.recyclerview)
val Activity.camera: View get() = findViewById(R.id.camera)
val Activity.gallery: View get() = findViewById(R.id.gallery)
val Activity.share: View get() = findViewById(R.id.share)
/**
 * Also declared in layout_edit_doc; the import decides which is used.
 */
val Activity.back: View get() = findViewById(R.id.back)
