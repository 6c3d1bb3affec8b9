/*
 * Shows the scan's pages from ScanState.pages in a ViewPager, with each page's stickers drawn as
 * views in stickerHolder over it. The tool row opens the crop, filter and other editor screens,
 * and the Save button renders every page, with its stickers, into a new PDF. The page models hold
 * the sticker data, and the views are rebuilt from them by showPage. For that reason keepStickers
 * must copy the views' places back into the models before the page changes, before navigation,
 * before the view is destroyed and before saving; if it doesn't, sticker moves are lost.
 * pagePosition is shared through the companion, so it keeps the current page across navigation to
 * the other editors and back.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfWriter
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.StickerTextTable
import com.quaverel.pdfscanner.model.BottomEditModel
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.adapter.BottomEditHorizontalAdapter
import com.quaverel.pdfscanner.presentation.adapter.ImageViewPagerAdapter
import com.quaverel.pdfscanner.stickerView.StickerImageView
import com.quaverel.pdfscanner.stickerView.StickerTextView
import com.quaverel.pdfscanner.stickerView.StickerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentEditingBinding
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BaseFragment
import unnamed.BitmapRotator
import unnamed.BottomEditClickListener
import unnamed.ScanState
import unnamed.StickerClickListener
import unnamed.setOnSafeClickListener

/** The page editor: the scan's pages in a pager, the edit tools, the page's stickers, and saving the pages as a PDF. */
class EditingFragment : BaseFragment(), BottomEditClickListener, StickerClickListener {
    /**
     * These fields live in the companion object, so they outlast any one fragment instance, and
     * other screens can read or reset them.
     */
    companion object {
        /** Set when the editor has written a new PDF; the home screen resets it. */
        var newPdfCreated = false
        /** The page being edited. */
        var pagePosition = 0
    }

    /**
     * Set to null in onDestroyView, so every method that can run later reads it through a null
     * check.
     */
    private var binding: FragmentEditingBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentEditingBinding.inflate(inflater, container, false)
        binding = b
        // If pagePosition is left over from a longer page list, it falls back to the first page,
        // so currentItem and showPage never point past the end. For example, pagePosition 5 with 3
        // pages becomes 0.
        if (pagePosition >= ScanState.pages.size) pagePosition = 0
        b.viewPager.adapter = ImageViewPagerAdapter(requireContext(), ScanState.pages, "editing")
        b.viewPager.currentItem = pagePosition
        // The order matters. keepStickers runs while pagePosition still names the page being left,
        // so the stickers are saved to that page before the position moves and showPage rebuilds
        // the holder for the new page.
        b.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                keepStickers()
                pagePosition = position
                showPage()
            }
        })
        // The list order must match the branches of itemClickedForFilter, from 0 for crop to 6 for
        // text, so adding or moving a tool means changing both.
        val tools = listOf(
            BottomEditModel(R.drawable.edit_crop, getString(R.string.crop)), BottomEditModel(R.drawable.edit_filter, getString(R.string.filter)),
            BottomEditModel(R.drawable.edit_smudge, getString(R.string.smudge)), BottomEditModel(R.drawable.edit_signature, getString(R.string.signature)),
            BottomEditModel(R.drawable.edit_ocr, getString(R.string.ocr)), BottomEditModel(R.drawable.lists_sort, getString(R.string.sort)),
            BottomEditModel(R.drawable.edit_text, getString(R.string.text))
        )
        b.bottomRecycler.adapter = BottomEditHorizontalAdapter(requireContext(), tools, this)
        b.backBtn.setOnClickListener { goBack() }
        b.saveBtn.setOnSafeClickListener { savePdf() }
        // Draws the stickers of the starting page; the pager listener only fires on later page
        // changes.
        showPage()
        postFragNameAnalytic("editing_fragment")
        return b.root
    }

    override fun onResume() {
        super.onResume()
        configureBackPress { goBack() }
    }

    override fun onDestroyView() {
        // This must run before binding is cleared, because keepStickers reads stickerHolder
        // through binding and returns early once binding is null.
        keepStickers()
        binding = null
        super.onDestroyView()
    }

    override fun itemClickedForFilter(position: Int, clicked: Boolean, item: BottomEditModel) {
        // Saves the on-screen sticker places before another screen may change the page list or the
        // page itself. Each destination gets the page index under its own argument key.
        keepStickers()
        val nav = findNavController()
        when (position) {
            0 -> nav.navigate(R.id.imageCropFragment)
            1 -> nav.navigate(R.id.filterFragment, bundleOf("position" to pagePosition))
            2 -> nav.navigate(R.id.smudgeFragment, bundleOf("currentPosition" to pagePosition))
            3 -> nav.navigate(R.id.signatureFragment)
            4 -> nav.navigate(R.id.ocrFragment, bundleOf("ocrPos" to pagePosition))
            5 -> nav.navigate(R.id.sortingFragment)
            // Text is the only tool that stays on this screen; it opens a dialog instead of
            // navigating.
            6 -> askText()
        }
    }

    override fun onStickerRemoved() {
        // The call is posted, so keepStickers runs after the current callback returns. By then the
        // removed sticker is no longer a child of the holder, so its model is marked deleted.
        binding?.stickerHolder?.post { keepStickers() }
    }

    override fun onSingleClick() {}

    /** Asks for a text and adds it to the current page as a text sticker. */
    private fun askText() {
        // Blank input adds nothing. A new text sticker gets the current count of text entries for
        // both of its first two arguments (for example 2 on a page that has two texts) and a width
        // of 400.
        val input = EditText(requireContext())
        AlertDialog.Builder(requireContext()).setTitle(R.string.text).setView(input)
            .setPositiveButton(R.string.add) { _, _ ->
                val page = ScanState.pages.getOrNull(pagePosition) ?: return@setPositiveButton
                if (input.text.isBlank()) return@setPositiveButton
                val n = page.stickerTextView.size
                // The page's list is replaced with a longer copy rather than changed in place;
                // showPage then rebuilds the holder so the new sticker appears.
                page.stickerTextView = page.stickerTextView + StickerTextTable(n, n, input.text.toString(), width = 400)
                showPage()
            }.show()
    }

    /** The current page's counter and its image and text stickers. */
    private fun showPage() {
        val b = binding ?: return
        // The counter is 1-based, so the first of three pages reads "1 / 3". The holder is cleared
        // before the page lookup, so an out-of-range position leaves it empty.
        b.pageCount.text = "${pagePosition + 1} / ${ScanState.pages.size}"
        b.stickerHolder.removeAllViews()
        val page = ScanState.pages.getOrNull(pagePosition) ?: return
        // Deleted models stay in the page's lists but are skipped, both here and when saving.
        // Image stickers are decoded again from ImgPath on every rebuild.
        for (model in page.stickerImageView.filter { !it.isDeleted }) {
            val sticker = StickerImageView(requireContext())
            sticker.setImageBitmap(BitmapFactory.decodeFile(model.ImgPath))
            sticker.setFilepath(model.ImgPath)
            addSticker(sticker, model, model.width, model.height, model.x, model.y, model.rotation)
        }
        for (model in page.stickerTextView.filter { !it.isDeleted }) {
            val sticker = StickerTextView(requireContext())
            sticker.setText(model.text)
            sticker.setTextSize(8) // the text shrinks to fit its frame, down to 8 px
            addSticker(sticker, model, model.width, model.height, model.x, model.y, model.rotation)
        }
    }

    private fun addSticker(sticker: StickerView, model: Any, width: Int, height: Int, x: Float, y: Float, rotation: Float) {
        // The model object itself is the tag. keepStickers finds each model's view by identity
        // (===), so the tag must be the very instance held in the page's list.
        sticker.tag = model
        sticker.setStickerClickListner(this)
        // Width and height come from the layout params. The position and rotation are set after
        // the view is added, in holder pixels, which are the same values keepStickers later reads
        // back.
        binding?.stickerHolder?.addView(sticker, FrameLayout.LayoutParams(width, height))
        sticker.x = x
        sticker.y = y
        sticker.rotation = rotation
    }

    /** Writes the shown stickers' places back to the page; a sticker no longer shown is marked deleted. */
    private fun keepStickers() {
        val holder = binding?.stickerHolder ?: return
        val page = ScanState.pages.getOrNull(pagePosition) ?: return
        // Each model that still has a view gets that view's position, size and rotation. A model
        // without a view is marked deleted, and since showPage skips deleted models, a deletion is
        // never undone here.
        val shown = (0 until holder.childCount).map { holder.getChildAt(it) }
        fun viewOf(model: Any) = shown.firstOrNull { it.tag === model }
        for (m in page.stickerImageView) viewOf(m)?.let { m.x = it.x; m.y = it.y; m.width = it.width; m.height = it.height; m.rotation = it.rotation } ?: run { m.isDeleted = true }
        for (m in page.stickerTextView) viewOf(m)?.let { m.x = it.x; m.y = it.y; m.width = it.width; m.height = it.height; m.rotation = it.rotation } ?: run { m.isDeleted = true }
    }

    /** The page as it will be saved: cropped or original image upright, its filter, and its image and text stickers. */
    private fun pageBitmap(page: WholeProjectModel, holderWidth: Int, holderHeight: Int, inset: Int): Bitmap? {
        // The cropped file is used when cropFilePath is set; an empty cropFilePath falls back to
        // the original file.
        val path = page.cropFilePath.ifEmpty { page.filePath }
        val ctx = context ?: return null
        // rotateImg is applied to the decoded file first. Then the page's own rotationDegree is
        // turned back by the negative angle.
        var bmp = Documentfunction.makeBitmaps(ctx, File(path))?.let { Documentfunction.rotateImg(path, it) } ?: return null
        bmp = BitmapRotator.rotate(bmp, -page.rotationDegree)
        // If setFilter returns null, the unfiltered bitmap is used. The copy is mutable ARGB_8888
        // because the Canvas below draws into it.
        bmp = (Documentfunction.setFilter(page.filterPosition, bmp) ?: bmp).copy(Bitmap.Config.ARGB_8888, true)
        val stickers = page.stickerImageView.filter { !it.isDeleted }
        val texts = page.stickerTextView.filter { !it.isDeleted }
        // With no live stickers, or a holder that has not been laid out yet, the page is returned
        // without stickers, since the mapping below needs the holder's size.
        if (stickers.isEmpty() && texts.isEmpty() || holderWidth <= 0 || holderHeight <= 0) return bmp
        // The pager shows the page fitted and centred; sticker places are mapped from there into the page's pixels.
        val s = minOf(holderWidth.toFloat() / bmp.width, holderHeight.toFloat() / bmp.height)
        val ox = (holderWidth - bmp.width * s) / 2
        val oy = (holderHeight - bmp.height * s) / 2
        val canvas = Canvas(bmp)
        // Multiply: the sticker's white background leaves the page as it is.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY) }
        fun onPage(x: Float, y: Float, width: Int, height: Int, rotation: Float, draw: (RectF) -> Unit) {
            // The frame is shrunk by the inset on each side, shifted by the letterbox offset and
            // divided by s. Continuing the example with inset 45, a sticker at (100, 280) of size
            // 400x200 lands at left 290, top 490, right 910 and bottom 710 in page pixels.
            val dst = RectF((x + inset - ox) / s, (y + inset - oy) / s, (x + width - inset - ox) / s, (y + height - inset - oy) / s)
            canvas.save()
            // The rotation is about the frame's centre, matching a View's default pivot at the
            // middle of its bounds.
            canvas.rotate(rotation, dst.centerX(), dst.centerY())
            draw(dst)
            canvas.restore()
        }
        for (m in stickers) {
            // A sticker file that fails to decode is skipped, and the rest of the page is still
            // saved.
            val image = BitmapFactory.decodeFile(m.ImgPath) ?: continue
            onPage(m.x, m.y, m.width, m.height, m.rotation) { canvas.drawBitmap(image, null, it, paint) }
        }
        // Text in black, one line centred in its frame, as large as the frame takes it.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        // The size is first set to the frame height so that measureText measures at that size.
        // Width scales linearly with size, so height × width / measured fits the width exactly.
        // For example, a frame of 300x60 with a measured width of 600 gives min(48, 30) = 30.
        for (t in texts) onPage(t.x, t.y, t.width, t.height, t.rotation) { dst ->
            textPaint.textSize = dst.height()
            textPaint.textSize = minOf(dst.height() * 0.8f, dst.height() * dst.width() / textPaint.measureText(t.text))
            // ascent is negative, so subtracting half of (ascent + descent) from centreY puts the
            // middle of the glyphs on the frame's centre line.
            canvas.drawText(t.text, dst.centerX(), dst.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        }
        return bmp
    }

    /** Writes every page, one PDF page each, to a new PDF named after the scan. */
    private fun savePdf() {
        // Writes the current page's on-screen edits into its model before the snapshot below is
        // taken.
        keepStickers()
        val b = binding ?: return
        val ctx = requireContext()
        // The coroutine works on a copy of the list, so changes to ScanState.pages made while it
        // runs don't affect the pages being written.
        val pages = ArrayList(ScanState.pages)
        if (pages.isEmpty()) return
        // The holder size is read on the main thread before launching; pageBitmap needs it to map
        // sticker places.
        val w = b.stickerHolder.width
        val h = b.stickerHolder.height
        // Sticker frames keep half a control button around the image.
        val inset = (30 * resources.displayMetrics.densityDpi / 160) / 2
        val name = ScanState.folderName.ifEmpty { Documentfunction.name }
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The file goes in the PDF folder under filesDir. A file that already has this name is
            // overwritten.
            val file = File(File(ctx.filesDir, "PDF").apply { mkdirs() }, "$name.pdf")
            val document = Document()
            document.setMargins(0f, 0f, 0f, 0f)
            // The writer has to be attached before the document is opened.
            PdfWriter.getInstance(document, file.outputStream())
            for (page in pages) {
                val bmp = pageBitmap(page, w, h, inset) ?: continue
                val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                val image = Image.getInstance(bytes)
                // The page size set here applies to the next page, so it has to be set before open
                // or newPage. The first page opens the document, and each later page starts a new
                // one, sized to its image.
                document.setPageSize(Rectangle(image.plainWidth, image.plainHeight))
                if (document.isOpen) document.newPage() else document.open()
                image.setAbsolutePosition(0f, 0f)
                document.add(image)
            }
            // If every page failed to render, the document was never opened, so it is closed only
            // when open.
            if (document.isOpen) document.close()
            newPdfCreated = true
            withContext(Dispatchers.Main) {
                Documentfunction.showToast(ctx, ctx.getString(R.string.pdf_saved))
                // The fragment may be gone by the time the PDF is written, so navigation is
                // guarded by isAdded. The back stack goes back to home if home is on it; otherwise
                // only this screen is popped.
                if (isAdded && !findNavController().popBackStack(R.id.homeFragment, false)) findNavController().popBackStack()
            }
        }
    }
}
