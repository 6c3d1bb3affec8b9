package unnamed

import com.quaverel.pdfscanner.model.GrandModel
import java.io.File

/** Orders file rows as RecentFragment.sortFiles picks: size 3 up / 6 down, name 4 / 7, date 8 / 5. */
class FileComparator(private val code: Int) : Comparator<GrandModel> {
    override fun compare(a: GrandModel, b: GrandModel): Int {
        val (x, y) = if (code in 3..4 || code == 8) File(a.pdfPath.toString()) to File(b.pdfPath.toString())
        else File(b.pdfPath.toString()) to File(a.pdfPath.toString())
        return when (code) {
            3, 6 -> x.length().compareTo(y.length())
            4, 7 -> x.name.lowercase().compareTo(y.name.lowercase())
            else -> x.lastModified().compareTo(y.lastModified())
        }
    }
}

/** The row's file name, which the favourites list sorts by. */
val GrandModel.pdfName get() = File(pdfPath.toString()).name

/** The row's file time, which the favourites list sorts by. */
val GrandModel.dateModified get() = File(pdfPath.toString()).lastModified()
