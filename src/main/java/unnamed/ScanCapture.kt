package unnamed

import android.content.Context
import android.graphics.Bitmap
import com.quaverel.pdfscanner.model.WholeProjectModel
import java.io.File

/** The scan in progress: its name, mode flags, chosen picture size and its pages. */
object ScanState {
    var folderName = ""
    var isIdCardMode = false
    var isDocumentMode = false
    /** Largest picture kept, in pixels; 0 keeps the camera's size. */
    var maxPixels = 0
    val pages = ArrayList<WholeProjectModel>()

    /** A new JPEG file for a page of this scan. */
    fun newPageFile(context: Context): File =
        File(context.filesDir, "pages").apply { mkdirs() }.let { File(it, "IMG_${System.nanoTime()}.jpg") }

    /** Writes [bitmap] as a new page file and adds the page. */
    fun addPage(context: Context, bitmap: Bitmap): WholeProjectModel {
        val file = newPageFile(context)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return WholeProjectModel(filePath = file.path).also { pages.add(it) }
    }
}
