/*
 * Shows the picked screenshot URIs as a grid of thumbnails loaded with Glide.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/** Thumbnails of the screenshots picked on the feedback form. */
class ImagePreviewAdapter(private val context: Context, list: List<String>, private val fragment: Fragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Copies the given list. Code that changes items must notify the adapter.
     */
    val items = ArrayList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_image_preview, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each string is parsed as a URI. The layout's root view must be an ImageView for the cast
        // to succeed. Loading follows the fragment's lifecycle.
        Glide.with(fragment).load(Uri.parse(items[position])).into(holder.itemView as ImageView)
    }

    override fun getItemCount() = items.size
}
