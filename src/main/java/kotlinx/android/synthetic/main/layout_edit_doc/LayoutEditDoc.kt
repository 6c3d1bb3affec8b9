// The view accessors that the removed Kotlin Android Extensions plugin made for layout_edit_doc.
package kotlinx.android.synthetic.main.layout_edit_doc

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/**
 * Each read calls findViewById again on the activity's content, so nothing is cached. The found
 * view is cast to the declared type, and a view of another class under that id throws
 * ClassCastException.
 */
val Activity.viewpager_2: ViewPager2 get() = findViewById(R.id.viewpager_2)
val Activity.recycler_filters: RecyclerView get() = findViewById(R.id.recycler_filters)
val Activity.page_indicator: TextView get() = findViewById(R.id.page_indicator)
val Activity.add_more: View get() = findViewById(R.id.add_more)
val Activity.delete: View get() = findViewById(R.id.delete)
val Activity.text: View get() = findViewById(R.id.text)
val Activity.sign: View get() = findViewById(R.id.sign)
val Activity.filter: View get() = findViewById(R.id.filter)
/**
 * Declared as ImageView, so the layout's view with this id must be an ImageView or a subclass.
 */
val Activity.filter_indicator: ImageView get() = findViewById(R.id.filter_indicator)
val Activity.t_filter: TextView get() = findViewById(R.id.t_filter)
val Activity.retake: View get() = findViewById(R.id.retake)
val Activity.done: View get() = findViewById(R.id.done)
val Activity.ocr: View get() = findViewById(R.id.ocr)
/**
 * The same name exists in layout_show_files_in_group; which one a file reads depends on its
 * import.
 */
val Activity.back: View get() = findViewById(R.id.back)
