package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.drawToBitmap
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.quaverel.pdfscanner.canvasPad.AmbCanvasView
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.StickerImageModel
import com.quaverel.pdfscanner.model.BottomEditModel
import com.quaverel.pdfscanner.model.FilterModel
import com.quaverel.pdfscanner.presentation.fragments.EditingFragment
import com.quaverel.pdfscanner.presentation.fragments.SignatureFragment
import com.quaverel.pdfscanner.presentation.fragments.SmudgeFragment
import com.quaverel.pdfscanner.stickerView.StickerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Colour chosen on a colour bar. */
interface OnColorChangeListener {
    fun onColorChangeListener(color: Int)
}

/** Colour chosen on the multi-colour picker. */
interface OnSelectListener {
    fun onSelect(selector: Selector)
}

/** A pick on the multi-colour picker. */
class Selector

/** Taps on the edit tool bar. */
interface BottomEditClickListener {
    fun itemClickedForFilter(position: Int, clicked: Boolean, item: BottomEditModel)
}

/** Sticker events: removed by its delete corner, or tapped. */
interface StickerClickListener {
    fun onStickerRemoved()
    fun onSingleClick()
}

/** Marks the sticker frame. */
interface StickerListener

/** A tool on the edit bar: icon over name. */
class BottomEditViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val ivIconAdj: ImageView = view.findViewById(R.id.ivIconAdj)
    val tvIconText: TextView = view.findViewById(R.id.tvIconText)
}

/** Filter thumbnails; a tap marks the filter chosen and hands its index to [onPick]. */
class FilterThumbAdapter(private val items: List<FilterModel>, private val onPick: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter_thumb, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<ImageView>(R.id.thumb).setImageBitmap(item.bitmap?.takeUnless { it.isRecycled })
        holder.itemView.findViewById<TextView>(R.id.name).text = item.name
        holder.itemView.setBackgroundColor(if (item.isSelected) Color.LTGRAY else Color.TRANSPARENT)
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos < 0) return@setOnClickListener
            items.forEachIndexed { i, m -> m.isSelected = i == pos }
            notifyDataSetChanged()
            onPick(pos)
        }
    }
}

/** Text view whose text shrinks to fit, down to a minimum size. */
class AutoSizeTextView(context: Context) : AppCompatTextView(context) {
    fun setMinTextSize(size: Int) = setAutoSizeTextTypeUniformWithConfiguration(size, maxOf(size + 1, 200), 1, TypedValue.COMPLEX_UNIT_PX)
}

/** Sticker frame: a rectangle outline. */
class BorderView(context: Context) : View(context) {
    @JvmField var strokeWidth = 0
    @JvmField var borderColor = 0
    @JvmField var bounds = Rect()
    @JvmField var paint = Paint()

    override fun onDraw(canvas: Canvas) {
        getDrawingRect(bounds)
        paint.style = Paint.Style.STROKE
        paint.color = borderColor
        paint.strokeWidth = strokeWidth.toFloat()
        canvas.drawRect(bounds, paint)
    }
}

/** The sticker's delete corner. */
class StickerDeleteClickListener(private val sticker: StickerView, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) = StickerView.handleDeleteClick(sticker, v)
}

/** A tap on a sticker is its single click. */
class StickerGestureListener(private val sticker: StickerView) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent) = true
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        sticker.stickerImageSingleClick()
        return true
    }
}

object BitmapRotator {
    /** [bmp] turned by [degrees] clockwise; 0 gives [bmp] itself. */
    fun rotate(bmp: Bitmap, degrees: Int): Bitmap =
        if (degrees % 360 == 0) bmp else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
}

/** System back on the smudge screen. */
class BackPressHelper(private val fragment: SmudgeFragment) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = fragment.handleBackPress()
}

/** The page image, upright and turned back by its rotation, shown in [view] and kept as the smudge screen's original. */
private suspend fun loadSmudgePage(fragment: SmudgeFragment, view: ImageView?, crop: Boolean) {
    val page = ScanState.pages.getOrNull(fragment.currentPosition) ?: return
    val path = if (crop) page.cropFilePath else page.filePath
    val ctx = fragment.context ?: return
    val bmp = Documentfunction.makeBitmaps(ctx, File(path))?.let { Documentfunction.rotateImg(path, it) } ?: return
    val page0 = BitmapRotator.rotate(bmp, -page.rotationDegree)
    fragment.originalBitmap = page0
    withContext(Dispatchers.Main) { (view ?: fragment.binding?.mainImg)?.setImageBitmap(page0) }
}

/** Loads the cropped page that has a rotation. */
class RotatedImageLoadTask(private val fragment: SmudgeFragment, private val view: ImageView, c: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadSmudgePage(fragment, view, true)
}

/** Loads the uncropped page. */
class SmudgeImageTask(private val fragment: SmudgeFragment, c: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadSmudgePage(fragment, null, false)
}

/** Stroke width from the thickness bar. */
class SeekBarChangeListener(private val fragment: SmudgeFragment, private val code: Int) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        fragment.binding?.freeStyleCanvasPad?.setPaintStrokeWidth(maxOf(1, progress).toFloat())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/** Long press on undo: everything painted is cleared. */
class LongClickListener(private val fragment: SmudgeFragment, private val code: Int) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val b = fragment.binding ?: return false
        b.freeStyleCanvasPad.clear()
        b.undoClick.imageTintList = fragment.setAndResetIconTint(false)
        b.redoClick.imageTintList = fragment.setAndResetIconTint(false)
        return true
    }
}

/** Colour chosen in the colour dialog goes to the pen. */
class ColorPickerListener(private val fragment: SmudgeFragment, private val code: Int) : ColorPickerDialogListener {
    override fun onColorSelected(dialogId: Int, color: Int) = fragment.onColorChangeListener(color)
    override fun onDialogDismissed(dialogId: Int) {}
}

/**
 * The smudge screen's actions: 0/2 back, 1 colour picker shown or hidden, 3 eraser, 4 filled rectangle, 5 pen,
 * 6 undo, 7 redo, 8 done (page and paint saved as a JPEG that becomes the page image).
 */
class SmudgeClickAction(private val fragment: SmudgeFragment, private val code: Int) : () -> Unit {
    override fun invoke() {
        val b = fragment.binding ?: return
        val pad = b.freeStyleCanvasPad
        when (code) {
            0, 2 -> fragment.handleBackPress()
            1 -> {
                fragment.isColorPickerShown = b.myMultiColorView.visibility != View.VISIBLE
                b.myMultiColorView.visibility = if (fragment.isColorPickerShown) View.VISIBLE else View.GONE
            }
            3, 4, 5 -> {
                pad.mode = when (code) { 3 -> AmbCanvasView.Mode.ERASER; 4 -> AmbCanvasView.Mode.RECT; else -> AmbCanvasView.Mode.PEN }
                b.eraser.imageTintList = fragment.setAndResetIconTint(code == 3)
                b.drawRect.imageTintList = fragment.setAndResetIconTint(code == 4)
                b.pen.imageTintList = fragment.setAndResetIconTint(code == 5)
            }
            6 -> {
                pad.undo()
                b.undoClick.imageTintList = fragment.setAndResetIconTint(pad.undoRedoSize() > 0)
                b.redoClick.imageTintList = fragment.setAndResetIconTint(true)
            }
            7 -> {
                pad.redo()
                b.redoClick.imageTintList = fragment.setAndResetIconTint(pad.size() > pad.undoRedoSize())
                b.undoClick.imageTintList = fragment.setAndResetIconTint(pad.undoRedoSize() > 0)
            }
            8 -> save(fragment, pad)
        }
    }

    private fun save(fragment: SmudgeFragment, pad: AmbCanvasView) {
        val page = ScanState.pages.getOrNull(fragment.currentPosition) ?: return
        val ctx = fragment.requireContext()
        val source = fragment.originalBitmap
            ?: Documentfunction.makeBitmaps(ctx, File(page.cropFilePath.ifEmpty { page.filePath })) ?: return
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        if (pad.width > 0 && pad.height > 0) {
            // The page is shown fitted and centred in the pad's area; that part of the paint covers the page.
            val s = minOf(pad.width.toFloat() / out.width, pad.height.toFloat() / out.height)
            val ox = (pad.width - out.width * s) / 2
            val oy = (pad.height - out.height * s) / 2
            Canvas(out).drawBitmap(pad.drawToBitmap(), Rect(ox.toInt(), oy.toInt(), (ox + out.width * s).toInt(), (oy + out.height * s).toInt()),
                Rect(0, 0, out.width, out.height), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        fragment.isEdited = true
        CoroutineScope(Dispatchers.IO).launch {
            val file = Documentfunction.createJpeg(ctx, out, "${Documentfunction.name}_${System.nanoTime()}.jpg", "smudge", "")
            withContext(Dispatchers.Main) {
                if (file != null) {
                    page.cropFilePath = file.path
                    page.rotationDegree = 0
                }
                if (fragment.isAdded) fragment.handleBackPress()
            }
        }
    }
}

/** The signature file becomes an image sticker on the page being edited; then the signature screen closes. */
class AddStickerTask(private val fragment: SignatureFragment, private val file: File, c: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val page = ScanState.pages.getOrNull(EditingFragment.pagePosition)
        if (page != null) {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, o)
            val h = if (o.outWidth > 0) 300 * o.outHeight / o.outWidth else 300
            val n = page.stickerImageView.size
            page.stickerImageView = page.stickerImageView + StickerImageModel(n, n, file.path, height = h, width = 300)
        }
        withContext(Dispatchers.Main) {
            val nav = fragment.findNavController()
            if (nav.currentBackStackEntry?.destination?.id == R.id.signatureFragment) nav.navigateUp()
        }
    }
}
