/*
 * Feeds a ViewPager with one page per WholeProjectModel, each page a ConstraintLayout holding one
 * image. Pages render from newList, which is copied from the constructor list and replaced by
 * setNewData. instantiateItem picks the most processed file for each page. It then passes that
 * file and the model's filterPosition to loadImageCoil on a background coroutine.
 */
package com.quaverel.pdfscanner.presentation.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.model.WholeProjectModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.viewpager.widget.PagerAdapter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ViewpageritemBinding

@Keep
class ImageViewPagerAdapter(
    val context: Context,
    private val list: List<WholeProjectModel>,
    private val checker: String
) : PagerAdapter() {

    @JvmField
    val newList: MutableList<WholeProjectModel> = mutableListOf()

    init {
        newList.clear()
        newList.addAll(list)
    }

    override fun getCount(): Int {
        return newList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as ConstraintLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: ConstraintLayout = LayoutInflater.from(container.context)
            .inflate(R.layout.viewpageritem, container, false) as ConstraintLayout
        // The tag makes a page's view findable with findViewWithTag, for example "view2" for the
        // third page.
        view.tag = "view$position"
        val binding = ViewpageritemBinding.bind(view)
        if (position < newList.size && position >= 0) {
            // Path priority is filter, then crop, then original. For example, a model with an
            // empty filterFilePath and a set cropFilePath loads the cropped file.
            val imagePath: String = if (newList[position].filterFilePath.isNotEmpty()) {
                newList[position].filterFilePath
            } else if (newList[position].cropFilePath.isNotEmpty()) {
                newList[position].cropFilePath
            } else {
                newList[position].filePath
            }
            // Each page starts a coroutine in a new scope, and destroyItem does not cancel it.
            CoroutineScope(Dispatchers.Default).launch {
                loadImageCoil(imagePath, binding.mainImage, newList[position].filterPosition)
            }
            binding.mainImage.clipToOutline = true
            container.addView(view)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ConstraintLayout)
    }

    /**
     * This only swaps the data; the pager redraws after the caller calls notifyDataSetChanged.
     */
    fun setNewData(newList: List<WholeProjectModel>) {
        this.newList.clear()
        this.newList.addAll(newList)
    }
}
