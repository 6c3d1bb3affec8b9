/*
 * Two background jobs for the editing screens. Each does its bitmap work on the thread that runs
 * it, then posts view updates through runOnUiThread, since Glide's into call and RecyclerView
 * setup belong on the main thread. PhotoTask overwrites a page file and reloads it into the image
 * view. FilterSampleTask renders small filtered copies of the current page and hands them to
 * AdapterSampleFilters, whose clicks report back to EditingDocs.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterSampleFilters
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ui_models.FilterSamplesModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.FilterRepository
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.TouchImageView
import java.io.File
import java.io.FileOutputStream

/** Replaces the shown page's image file with the picked image, then reloads it. */
class PhotoTask(private val activity: ActivityShowSingleDoc, private val newPath: String) : Runnable {
    override fun run() {
        // The page file path comes from the "paths" extra; without it, or when loadBitmap returns
        // null, the task ends without touching anything.
        val target = activity.intent.getStringExtra("paths") ?: return
        val bitmap = activity.loadBitmap(newPath) ?: return
        // Overwrites the page file in place as JPEG at quality 100; the flags below are set only
        // after this write has finished.
        FileOutputStream(File(target)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        activity.shouldReplace = true
        ActivityShowSingleDoc.shouldUpdate = true
        activity.runOnUiThread {
            // Caching is off and the signature is the current time because the path stays the
            // same, so a cached copy of the old image would otherwise be shown.
            Glide.with(activity).load(target).diskCacheStrategy(DiskCacheStrategy.NONE).signature(ObjectKey(System.currentTimeMillis()))
                .into(activity.findViewById<TouchImageView>(R.id.image))
        }
    }
}

/** Builds the filter previews of the current page, sampleWidth x 100, and shows them. */
class FilterSampleTask(private val activity: EditingDocs, private val sampleWidth: Float) : Runnable {
    override fun run() {
        val page = EditingDocs.originalList.getOrNull(activity.findViewById<ViewPager2>(R.id.viewpager_2).currentItem) ?: return
        val repository = FilterRepository(activity)
        // Width is truncated and kept at least 1, since createScaledBitmap rejects a zero width: a
        // sampleWidth of 0.7 gives 0, which becomes 1.
        val thumb = Bitmap.createScaledBitmap(page, sampleWidth.toInt().coerceAtLeast(1), 100, true)
        val list = ArrayList<FilterSamplesModel>()
        for (i in repository.names.indices) {
            // Index 0 keeps the unfiltered thumbnail and every other entry is filter i applied to
            // it, so list positions match the repository's filter indices.
            list.add(FilterSamplesModel(if (i == 0) thumb else repository.applyFilter(i, thumb, thumb.width, thumb.height), repository.names[i]))
        }
        activity.runOnUiThread {
            val recycler = activity.findViewById<RecyclerView>(R.id.recycler_filters)
            recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            // The activity is also the click listener, so a tapped position reaches it as a filter
            // index.
            recycler.adapter = AdapterSampleFilters(activity, list, activity)
            recycler.visibility = View.VISIBLE
        }
    }
}
