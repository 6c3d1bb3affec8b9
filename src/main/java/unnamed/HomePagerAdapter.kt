/*
 * Supplies Home's ViewPager2 with its four tab fragments, one factory per position.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.AllPdfFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.FavouriteFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.MyDocumentFragment

/** Home's tab pages in tab order: All, My files, Fav, Recent. */
class HomePagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {

    /**
     * Each entry is a factory, because FragmentStateAdapter needs a new fragment every time it
     * asks.
     */
    private val pages = listOf<() -> Fragment>({ AllPdfFragment() }, { MyDocumentFragment() }, { FavouriteFragment() }, { RecentFragment() })

    override fun getItemCount() = pages.size

    /**
     * A position outside 0..3 throws.
     */
    override fun createFragment(position: Int) = pages[position]()
}
