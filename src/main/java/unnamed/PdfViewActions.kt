package unnamed

import android.content.DialogInterface
import android.os.Environment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.model.ListPopUpMenu
import com.quaverel.pdfscanner.presentation.fragments.PdfViewFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.AllPdfFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Screens that handle their own back press. */
interface BackNavigable {
    fun goBack()
}

/** The viewer's clicks: 0-2 back, 3 share, 4 mode menu, 5 Next in split mode (chosen pages to a new PDF). */
class PdfClickListener(private val f: PdfViewFragment, private val code: Int) : () -> Unit {
    override fun invoke() {
        when (code) {
            3 -> f.pdfFile?.let { Documentfunction.sharePdfFile(f.requireActivity(), it.absolutePath) }
            4 -> f.popUpWindow.apply { anchorView = f.binding?.menu; show() }
            5 -> {
                val src = f.pdfFile ?: return
                val pages = f.pageItems.map { it as Int }.sorted()
                if (pages.isEmpty()) return Toast.makeText(f.context, R.string.select_pages_pdf, Toast.LENGTH_SHORT).show()
                f.resetViews()
                f.lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) { Documentfunction.splitPdfByPages(src, {}, pages) }
                    Toast.makeText(f.context, if (ok) R.string.splitedsuccessfully else R.string.splitingfailled, Toast.LENGTH_SHORT).show()
                }
            }
            else -> f.myBackPress()
        }
    }
}

/** Runs the protection check once the loading dialog is up. */
class DelayedProgressTask(private val code: Int, private val f: PdfViewFragment, private val model: DialogeModel) : Runnable {
    override fun run() = f.handlePdfProtection(model)
}

/** After the interstitial: shows the pages and the native ad. */
class NavigateAction(private val f: PdfViewFragment, private val activity: FragmentActivity?, private val code: Int) : () -> Unit {
    override fun invoke() {
        f.loadPdfViewer()
        f.setupNativeAd()
    }
}

/**
 * The unlock dialog's callback: opens the file with [password]. A wrong one is refused and the dialog
 * asked again; the right one shows a decrypted copy kept in the cache.
 */
class PdfUnlockAction(private val task: DialogeModel, private val f: PdfViewFragment) : (String) -> Unit {
    override fun invoke(password: String) {
        val src = f.pdfFile ?: return
        val copy = File(f.requireContext().cacheDir, "unlocked_" + src.name)
        if (!Documentfunction.unlockPdf(src, password, copy)) {
            Toast.makeText(f.context, R.string.wrong_password_pdf, Toast.LENGTH_SHORT).show()
            return f.handlePdfProtection(task)
        }
        task.dialog?.dismiss()
        Documentfunction.pdf = copy
        f.pdfFile = copy
        f.loadPdfViewer()
        f.pdfFile = src
    }
}

/** Back on the unlock dialog closes it and leaves the viewer. */
class PdfUnlockKeyListener(
    private val dialog: DialogInterface, private val task: DialogeModel, private val f: PdfViewFragment,
) : DialogInterface.OnKeyListener {
    override fun onKey(d: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP) {
            dialog.dismiss()
            task.dialog?.dismiss()
            f.myBackPress()
        }
        return true
    }
}

/** Per-open set-up: the file's name in the toolbar; an existing file goes first on the recents. */
fun PdfLoadTask(f: PdfViewFragment, path: String, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    f.loadJob = coroutineContext.job
    f.binding?.pdfName?.text = File(path).name
    if (File(path).exists()) FavAndRecentDb.getInstance(f.requireContext()).addRecent(path)
}

/** When the check cannot tell whether the file is locked: opens it if it can be read, else leaves. */
fun ProtectedPdfTask(f: PdfViewFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    val readable = withContext(Dispatchers.IO) { f.pdfFile?.let { Documentfunction.checkPdfProtectedOrNot(it.absolutePath) } == false }
    if (readable) f.loadPdfViewer() else {
        Toast.makeText(f.context, R.string.open_failed_pdf, Toast.LENGTH_SHORT).show()
        f.myBackPress()
    }
}

/** Rows of the viewer's mode menu; a tap hands the row's title to [listener]. */
class PopupMenuAdapter : BaseAdapter() {
    var items: List<ListPopUpMenu> = emptyList()
    lateinit var inflater: LayoutInflater
    var listener: ((String) -> Unit)? = null
    var isChecked = false

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = (convertView ?: inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
        row.text = items[position].title
        row.setOnClickListener { listener?.invoke(items[position].title) }
        return row
    }
}

/** The viewer's mode menu: split (page choice), continuous / page by page, print, edit. */
class PdfMenuAction(private val checked: Boolean, private val f: PdfViewFragment, private val act: FragmentActivity) : (String) -> Unit {
    override fun invoke(title: String) {
        f.popUpWindow.dismiss()
        when (title) {
            f.getString(R.string.split) -> f.binding?.let { b ->
                listOf(b.topBar, b.btnNext, b.emptyHeading, b.emptyIcon, b.emptySubTxt).forEach { it.visibility = View.VISIBLE }
                b.menu.visibility = View.GONE
                b.share.visibility = View.GONE
                f.pdfView?.setOnPageClickListener { page ->
                    if (b.topBar.visibility == View.VISIBLE && !f.pageItems.remove(page)) f.pageItems.add(page)
                    b.topBar.text = act.getString(R.string.pages_chosen_pdf, f.pageItems.size)
                }
            }
            f.getString(R.string.contpage) -> f.switchToContinuousScroll()
            f.getString(R.string.pagebypage) -> f.switchToPageByPage()
            f.getString(R.string.print) -> f.pdfFile?.let { Documentfunction.printPdf(act, it) }
        }
    }
}

/** Refills the shared list of the device's PDFs (over 2 KiB), walking storage off the main thread, while it is empty. */
fun PdfListLoadTask(code: Int, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    val found = withContext(Dispatchers.IO) {
        Environment.getExternalStorageDirectory().walkTopDown()
            .filter { it.isFile && it.name.endsWith(".pdf") && it.length() / 1024 > 2 }
            .map { GrandModel(-1, 0, it.absolutePath, "", false, 0, 0, 0L, "", 0L, false, true) }.toList()
    }
    if (AllPdfFragment.allPdfFiles.isEmpty()) AllPdfFragment.allPdfFiles.addAll(found)
}
