/*
 * Base for the older screens. Camera and gallery results arrive in onActivityResult, which copies
 * or checks the files in docsDir and hands their paths to the abstract getCameraPhoto and
 * getImagesPaths. Group and page rows go through MyDatabase's DAOs, and deleting a row also
 * deletes its files. Saving reads EditingDocs.editingList: each page is flattened with its placed
 * stickers and written as JPEG pages of a group, as a new PDF, or appended to an existing PDF. The
 * pending camera path is kept in instance state, and the companion counter keeps new file names
 * apart.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsLogger
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.config.AdPlacements
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.MyDatabase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ui_models.EditingModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppPreferences
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.UUID
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppState
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.FileUtils
import java.io.File

/** Base of the older screens: sources (camera, gallery), group storage, sharing, loading, analytics. */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Created once on the first showLoading and reused afterwards.
     */
    private var loading: Dialog? = null
    /**
     * Saved in instance state, so the camera result can still find its file if the activity was
     * recreated while the camera app was open.
     */
    private var photoPath: String? = null
    val exitHandler = ExitHandler()
    /**
     * Looked up through getInstance on every access rather than held.
     */
    private val db: MyDatabase get() = MyDatabase.getInstance(this)

    /** Back from the PDF viewer: the back interstitial when switched on, then finish. */
    inner class ExitHandler {
        fun finishAll() {
            // The interstitial is shown only when this placement is 1. finish() runs right after,
            // whether or not an ad was shown.
            if (AdPlacements.onShowBackPDFInterstitial == 1) Ads.showAd()
            finish()
        }
    }

    abstract fun getCameraPhoto(path: String)
    abstract fun getImagesPaths(list: ArrayList<String>)
    open fun getCroppedPhoto(imagePath: String) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger(this)
        // Ads.load returns at once while an ad is already held or ads are disabled, so each
        // activity's onCreate reuses one load.
        Ads.load(this)
    }

    /**
     * Every event goes to AnalyticsLogger. The logcat line and the toast of the event name are
     * each added only when their flag is set.
     */
    fun trackEvent(event: AnalyticsEvent, showToastOn: Boolean, forceLog: Boolean) {
        AnalyticsLogger.logEvent(event)
        if (forceLog) Log.d("trackEvent", event.name)
        if (showToastOn) showToast(event.name)
    }

    fun showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    fun showLoading() {
        // Not cancellable, so it stays up until hideLoading.
        if (loading == null) loading = Dialog(this).apply { setContentView(ProgressBar(context)); setCancelable(false) }
        loading!!.show()
    }

    fun hideLoading() {
        loading?.dismiss()
    }

    fun hasCameraPermission() = granted(Manifest.permission.CAMERA)
    /**
     * On API 29 and later, the storage check counts as granted without asking.
     */
    fun hasStoragePermission() = Build.VERSION.SDK_INT >= 29 || granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
    /**
     * These requests use the same codes as the activity requests, REQ_CAMERA and REQ_GALLERY.
     */
    fun requestCameraPermission() = ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
    fun requestStoragePermission() =
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_GALLERY)

    /** Camera photo into a new file of the documents folder; the path reaches getCameraPhoto. */
    fun openCamera() {
        // The path is stored before the camera starts because the result Intent does not carry it.
        // The camera app writes through a content Uri with write permission granted. If no camera
        // app exists, a toast is shown and photoPath stays set.
        val file = newFile("jpg")
        photoPath = file.path
        FileUtils.tempPath = file.path
        val uri = uriOf(file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try { startActivityForResult(intent, REQ_CAMERA) } catch (e: ActivityNotFoundException) { showToast("No camera app found") }
    }

    /** Images from the system picker, copied into the documents folder; the paths reach getImagesPaths. */
    fun openGallery() {
        // Multiple selection is allowed; onActivityResult reads the choices from clipData, or from
        // data for a single image.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQ_GALLERY)
    }

    /** Request code of the editor started for a PDF; RESULT_OK means the file changed. */
    fun cameraRequestCode() = REQ_EDIT

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoPath", photoPath)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        photoPath = savedInstanceState.getString("photoPath")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return
        // length() is 0 both for a missing file and for an empty one, so getCameraPhoto is only
        // called when the camera actually wrote something.
        if (requestCode == REQ_CAMERA) photoPath?.let { if (File(it).length() > 0) getCameraPhoto(it) }
        if (requestCode == REQ_GALLERY && data != null) {
            // clipData takes precedence; a single pick that comes without clipData uses data.data.
            val uris = data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
            val paths = ArrayList<String>()
            for (uri in uris) {
                // Each picked Uri is copied into its own new file in docsDir, and the copies, not
                // the Uris, are passed to getImagesPaths.
                val file = newFile("jpg")
                contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                paths.add(file.path)
            }
            if (paths.isNotEmpty()) getImagesPaths(paths)
        }
    }

    /** Opens the editor on the picked images: a new document, or pages added to a group or to a PDF. */
    fun processFiles(paths: Array<String>, isAddMore: Boolean, idGroup: String?, filePath: String?, isPdf: Boolean) {
        val intent = Intent(this, EditingDocs::class.java).putExtra("paths", paths).putExtra("isAddMore", isAddMore)
            .putExtra("idGroup", idGroup).putExtra("filePath", filePath).putExtra("isPdf", isPdf)
        // Only the PDF case is started for a result, so REQ_EDIT comes back here when pages were
        // added to a PDF.
        if (isPdf) startActivityForResult(intent, REQ_EDIT) else startActivity(intent)
    }

    fun renameGroup(idGroup: String, newName: String) = db.groupDao().rename(idGroup, newName)

    fun getGroupImagePaths(idGroup: String): List<String>? = db.groupFileDao().getPaths(idGroup)

    /** Deletes pages (rows and image files) by file id. */
    fun deleteSelected(ids: MutableList<String>) {
        for (id in ArrayList(ids)) deleteDocument(id)
    }

    /** Deletes one page (row and image file); returns the rows deleted. */
    fun deleteDocument(fileId: String): Int {
        // The path is read before the row is deleted. The file is removed only when a row was
        // actually deleted.
        val path = db.groupFileDao().getPath(fileId)
        val rows = db.groupFileDao().delete(fileId)
        if (rows != 0 && path != null) File(path).delete()
        return rows
    }

    /** Deletes a group row (its pages cascade), its swiped mark, its page files and its PDF. */
    fun deleteGroup(idGroup: String, files: List<String>?) = Companion.deleteGroup(this, idGroup, files)

    /** The group of this screen (extra "idGroup") lost its icon file: the first remaining page becomes the icon. */
    fun clearMissingFile() {
        val id = intent.getStringExtra("idGroup") ?: return
        // If the group has no pages left, the icon is set to null.
        db.groupDao().updateIcon(id, db.groupFileDao().getPaths(id).firstOrNull())
    }

    /** The group of this screen has no pages left: it is deleted and the screen closed. */
    fun closeEmptyDocument() {
        intent.getStringExtra("idGroup")?.let { deleteGroup(it, null) }
        // finish is posted to the UI thread, so this can be called from a background thread.
        runOnUiThread { finish() }
    }

    /**
     * The authority is the package name plus ".provider". getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths.
     */
    private fun uriOf(file: File): Uri = FileProvider.getUriForFile(this, "$packageName.provider", file)

    fun shareFile(file: File, name: String = file.name) {
        // The MIME type comes only from the extension: .pdf is a PDF, and anything else is sent as
        // JPEG.
        val type = if (file.name.endsWith(".pdf")) "application/pdf" else "image/jpeg"
        val intent = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uriOf(file))
            .putExtra(Intent.EXTRA_SUBJECT, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, name))
    }

    /** Content Uris of the existing files among paths; null when none exists. */
    fun toPathList(paths: List<String>?): ArrayList<Uri>? =
        paths?.map { File(it) }?.filter { it.exists() }?.map { uriOf(it) }?.takeIf { it.isNotEmpty() }?.let { ArrayList(it) }

    fun sharePaths(list: ArrayList<Uri>) {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, list).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share"))
    }

    fun shareImages(paths: ArrayList<String>) {
        // Nothing is shared when none of the paths exists.
        toPathList(paths)?.let { sharePaths(it) }
    }

    fun openDocument(fileId: String, path: String?) =
        startActivity(Intent(this, ActivityShowSingleDoc::class.java).putExtra("ids", fileId).putExtra("paths", path))

    fun openGroup(idGroup: String, icon: String, name: String, requestCode: Int) = startActivityForResult(
        Intent(this, ActivityShowFiles::class.java).putExtra("idGroup", idGroup).putExtra("icon", icon).putExtra("names", name),
        requestCode
    )

    fun openPdf(idGroup: String, filePath: String, name: String) = startActivity(
        Intent(this, ActivityPdfViewer::class.java).putExtra("filePath", filePath).putExtra("idGroup", idGroup).putExtra("names", name)
    )

    /**
     * Uses the market: scheme. If no app handles it, openUrl shows the URL in a toast.
     */
    fun openStoreListing(packageName: String) = openUrl("market://details?id=$packageName")

    fun shareApp() = startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName"), "Share"
        )
    )

    fun openUrl(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) { showToast(url) }
    }

    /** Decodes an image no larger than about twice the document area of the screen. */
    fun loadBitmap(path: String): Bitmap? {
        // The first decode reads only the size. The sample size then doubles until the longer side
        // fits within twice the largest of the two doc sizes and 1024. For example, a required
        // 1080x1920 gives a limit of 3840, and an 8000 px image gets sample 4, decoding at 2000
        // px. An unreadable file reports -1, so the loop ends and the final decode returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val max = maxOf(AppState.docRequiredWidth, AppState.docRequiredHeight, 1024) * 2
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > max) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun getBitmapFromView(view: View): Bitmap? {
        // createBitmap rejects a zero size, so an unlaid-out view gives null.
        if (view.width <= 0 || view.height <= 0) return null
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun getScreenSize(width: Boolean): Int = resources.displayMetrics.let { if (width) it.widthPixels else it.heightPixels }

    /** Selection mode hides the gift-ad button. */
    fun hideAds() {
        // The nullable lookup lets this run on layouts that lack the button.
        findViewById<View?>(R.id.show_ad)?.visibility = View.GONE
    }

    fun onPremiumPurchased() {
        AppState.isPremium = true
        // Premium hides all three ad and purchase buttons; each lookup is nullable for layouts
        // that lack a button.
        for (id in intArrayOf(R.id.show_ad, R.id.purchase_fab, R.id.purchase)) findViewById<View?>(id)?.visibility = View.GONE
    }

    fun startOcr(imagePath: String) {
        // An image that fails to decode starts no recognition.
        loadBitmap(imagePath)?.let { runOcr(it) }
    }

    /** Recognises the text of a page and shows it. */
    fun runOcr(bitmap: Bitmap) {
        // The bitmap is treated as upright (rotation 0). The dialog or toast comes from the task's
        // listeners once recognition finishes.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { AlertDialog.Builder(this).setTitle("Text").setMessage(it.text).setPositiveButton("OK", null).show() }
            .addOnFailureListener { showToast("Text recognition failed: ${it.message}") }
    }

    /** The page with its positioned stickers drawn in, in page pixels. */
    private fun flatten(model: EditingModel): Bitmap {
        // Only stickers with a recorded position and a non-zero view size are drawn. With none,
        // the original bitmap itself is returned, not a copy.
        val placed = model.stickers.filter { it.hasPosition && it.widthView > 0 && it.heightView > 0 }
        if (placed.isEmpty()) return model.bitmap
        val page = model.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(page)
        for (s in placed) {
            // Sticker values are in view space, where the page was fitted at scale k and centred.
            // Scaling by 1/k and then shifting by the letterbox offset maps them back. For
            // example, view 1080x1920 and page 2160x2880 give k 0.5, a shift of 0 and -240, so the
            // view point (100, 400) lands at page (200, 320).
            val k = minOf(s.widthView / page.width.toFloat(), s.heightView / page.height.toFloat())
            canvas.save()
            canvas.scale(1 / k, 1 / k)
            canvas.translate(-(s.widthView - page.width * k) / 2, -(s.heightView - page.height * k) / 2)
            // The sticker's matrix is rebuilt from its stored scale, angle and translation in that
            // order, so the scale and rotation apply before the move.
            s.sticker.matrix.set(Matrix().apply { setScale(s.scaleX, s.scaleY); postRotate(s.currentAngle); postTranslate(s.tX, s.tY) })
            s.sticker.draw(canvas)
            canvas.restore()
        }
        return page
    }

    /**
     * JPEG at quality 95, used both for PDF page images and for page files.
     */
    private fun jpeg(b: Bitmap) = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

    private fun writeJpeg(b: Bitmap): String = newFile("jpg").also { it.writeBytes(jpeg(b)) }.path

    /** Adds the edited pages to a PDF document, one image page each. */
    private fun addPages(doc: Document) {
        for (model in EditingDocs.editingList) {
            val page = flatten(model)
            // The page size has to be set before open or newPage, because it applies to the page
            // about to start. Each page is sized to its own bitmap, with the image drawn at the
            // origin.
            doc.setPageSize(Rectangle(page.width.toFloat(), page.height.toFloat()))
            if (doc.isOpen) doc.newPage() else doc.open()
            doc.add(Image.getInstance(jpeg(page)).apply { setAbsolutePosition(0f, 0f) })
        }
    }

    /** Appends the edited pages to the PDF at filePath. */
    fun updatePdf(filePath: String) {
        // The existing pages are copied, in order and with their rotated sizes, into a temp file
        // next to the PDF. The edited pages are appended, and the temp file is then renamed over
        // the original. The reader is closed only after the new document is finished.
        val reader = PdfReader(filePath)
        val tmp = File("$filePath.tmp")
        val doc = Document().apply { setMargins(0f, 0f, 0f, 0f) }
        val writer = PdfWriter.getInstance(doc, FileOutputStream(tmp))
        for (i in 1..reader.numberOfPages) {
            doc.setPageSize(reader.getPageSizeWithRotation(i))
            if (doc.isOpen) doc.newPage() else doc.open()
            writer.directContent.addTemplate(writer.getImportedPage(reader, i), 0f, 0f)
        }
        addPages(doc)
        doc.close()
        reader.close()
        tmp.renameTo(File(filePath))
    }

    /** Adds the edited pages to an image group. */
    fun addToGroup(idGroup: String) {
        // Each edited page becomes a new JPEG file and a row with a random id in the given group.
        for (model in EditingDocs.editingList) db.groupFileDao().insert(GroupFiles(UUID.randomUUID().toString(), writeJpeg(flatten(model)), idGroup))
    }

    /** Saves the edited pages as a new PDF group. */
    fun savePdf(name: String) {
        // The time suffix keeps two saves with the same name apart.
        val file = File(docsDir(this), "${name}_${System.currentTimeMillis()}.pdf")
        val doc = Document().apply { setMargins(0f, 0f, 0f, 0f) }
        PdfWriter.getInstance(doc, FileOutputStream(file))
        addPages(doc)
        doc.close()
        // The group row gets a random id, the name, the current time and the PDF's path, and the
        // default-name counter then moves on.
        db.groupDao().insert(Groups(UUID.randomUUID().toString(), name, null, System.currentTimeMillis().toString(), true, file.path))
        nextName()
    }

    /** Saves the edited pages as a new image group. */
    fun saveJpeg(name: String) {
        val id = UUID.randomUUID().toString()
        val paths = EditingDocs.editingList.map { writeJpeg(flatten(it)) }
        // The first page's path goes in the same position that clearMissingFile fills with the
        // group's first remaining page.
        db.groupDao().insert(Groups(id, name, paths.firstOrNull(), System.currentTimeMillis().toString(), false, null))
        for (p in paths) db.groupFileDao().insert(GroupFiles(UUID.randomUUID().toString(), p, id))
        nextName()
    }

    /** Counter of the default names "MyGroup<n>". */
    private fun nextName() {
        val prefs = AppPreferences.getInstance(this)
        // Adds one to the stored counter; a missing value counts as 0.
        prefs.edit().putInt("preVal", prefs.getInt("preVal", 0) + 1).apply()
    }

    /** New file in the app's documents folder. */
    fun newFile(ext: String): File = File(docsDir(this), "${System.currentTimeMillis()}_${counter++}.$ext")

    companion object {
        const val REQ_CAMERA = 1001
        const val REQ_GALLERY = 1002
        const val REQ_EDIT = 1003
        // Process-wide, so files made in the same millisecond T still get distinct names, T_0 and
        // T_1.
        private var counter = 0

        // mkdirs runs on every call, so the folder exists before any file is made in it.
        fun docsDir(context: Context) = File(context.filesDir, "docs").apply { mkdirs() }

        fun deleteGroup(context: Context, idGroup: String, files: List<String>? = null) {
            val db = MyDatabase.getInstance(context)
            // The group and its page paths are read before the row is deleted, because the page
            // rows cascade away with it and pdfPath would no longer be readable.
            val group = db.groupDao().getGroup(idGroup)
            val paths = files ?: db.groupFileDao().getPaths(idGroup)
            db.groupDao().delete(idGroup)
            db.swipingGroupDao().delete(idGroup)
            for (p in paths) File(p).delete()
            group?.pdfPath?.let { File(it).delete() }
        }
    }
}
