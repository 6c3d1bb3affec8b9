package com.quaverel.pdfscanner.presentation.fragments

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
import com.quaverel.pdfscanner.database.StickerImageModel
import com.quaverel.pdfscanner.model.BottomEditModel
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.adapter.BottomEditHorizontalAdapter
import com.quaverel.pdfscanner.presentation.adapter.ImageViewPagerAdapter
import com.quaverel.pdfscanner.stickerView.StickerImageView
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
    companion object {
        /** Set when the editor has written a new PDF; the home screen resets it. */
        var newPdfCreated = false
        /** The page being edited. */
        var pagePosition = 0
    }

    private var binding: FragmentEditingBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentEditingBinding.inflate(inflater, container, false)
        binding = b
        if (pagePosition >= ScanState.pages.size) pagePosition = 0
        b.viewPager.adapter = ImageViewPagerAdapter(requireContext(), ScanState.pages, "editing")
        b.viewPager.currentItem = pagePosition
        b.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                keepStickers()
                pagePosition = position
                showPage()
            }
        })
        val tools = listOf(
            BottomEditModel(R.drawable.edit_crop, getString(R.string.crop)), BottomEditModel(R.drawable.edit_filter, getString(R.string.filter)),
            BottomEditModel(R.drawable.edit_smudge, getString(R.string.smudge)), BottomEditModel(R.drawable.edit_signature, getString(R.string.signature)),
            BottomEditModel(R.drawable.edit_ocr, getString(R.string.ocr))
        )
        b.bottomRecycler.adapter = BottomEditHorizontalAdapter(requireContext(), tools, this)
        b.backBtn.setOnClickListener { goBack() }
        b.saveBtn.setOnSafeClickListener { savePdf() }
        showPage()
        postFragNameAnalytic("editing_fragment")
        return b.root
    }

    override fun onResume() {
        super.onResume()
        configureBackPress { goBack() }
    }

    override fun onDestroyView() {
        keepStickers()
        binding = null
        super.onDestroyView()
    }

    override fun itemClickedForFilter(position: Int, clicked: Boolean, item: BottomEditModel) {
        keepStickers()
        val nav = findNavController()
        when (position) {
            0 -> nav.navigate(R.id.imageCropFragment)
            1 -> nav.navigate(R.id.filterFragment, bundleOf("position" to pagePosition))
            2 -> nav.navigate(R.id.smudgeFragment, bundleOf("currentPosition" to pagePosition))
            3 -> nav.navigate(R.id.signatureFragment)
            4 -> nav.navigate(R.id.ocrFragment, bundleOf("ocrPos" to pagePosition))
        }
    }

    override fun onStickerRemoved() {
        binding?.stickerHolder?.post { keepStickers() }
    }

    override fun onSingleClick() {}

    /** The current page's counter and its image stickers. */
    private fun showPage() {
        val b = binding ?: return
        b.pageCount.text = "${pagePosition + 1} / ${ScanState.pages.size}"
        b.stickerHolder.removeAllViews()
        val page = ScanState.pages.getOrNull(pagePosition) ?: return
        for (model in page.stickerImageView.filter { !it.isDeleted }) {
            val sticker = StickerImageView(requireContext())
            sticker.setImageBitmap(BitmapFactory.decodeFile(model.ImgPath))
            sticker.setFilepath(model.ImgPath)
            sticker.tag = model
            sticker.setStickerClickListner(this)
            b.stickerHolder.addView(sticker, FrameLayout.LayoutParams(model.width, model.height))
            sticker.x = model.x
            sticker.y = model.y
            sticker.rotation = model.rotation
        }
    }

    /** Writes the shown stickers' places back to the page; a sticker no longer shown is marked deleted. */
    private fun keepStickers() {
        val holder = binding?.stickerHolder ?: return
        val page = ScanState.pages.getOrNull(pagePosition) ?: return
        val shown = (0 until holder.childCount).map { holder.getChildAt(it) }
        for (model in page.stickerImageView) {
            val view = shown.firstOrNull { it.tag === model }
            if (view == null) {
                model.isDeleted = true
                continue
            }
            model.x = view.x
            model.y = view.y
            model.width = view.width
            model.height = view.height
            model.rotation = view.rotation
        }
    }

    /** The page as it will be saved: cropped or original image upright, its filter, and its stickers. */
    private fun pageBitmap(page: WholeProjectModel, holderWidth: Int, holderHeight: Int, inset: Int): Bitmap? {
        val path = page.cropFilePath.ifEmpty { page.filePath }
        val ctx = context ?: return null
        var bmp = Documentfunction.makeBitmaps(ctx, File(path))?.let { Documentfunction.rotateImg(path, it) } ?: return null
        bmp = BitmapRotator.rotate(bmp, -page.rotationDegree)
        bmp = (Documentfunction.setFilter(page.filterPosition, bmp) ?: bmp).copy(Bitmap.Config.ARGB_8888, true)
        val stickers = page.stickerImageView.filter { !it.isDeleted }
        if (stickers.isEmpty() || holderWidth <= 0 || holderHeight <= 0) return bmp
        // The pager shows the page fitted and centred; sticker places are mapped from there into the page's pixels.
        val s = minOf(holderWidth.toFloat() / bmp.width, holderHeight.toFloat() / bmp.height)
        val ox = (holderWidth - bmp.width * s) / 2
        val oy = (holderHeight - bmp.height * s) / 2
        val canvas = Canvas(bmp)
        // Multiply: the sticker's white background leaves the page as it is.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY) }
        for (m in stickers) {
            val image = BitmapFactory.decodeFile(m.ImgPath) ?: continue
            val dst = RectF((m.x + inset - ox) / s, (m.y + inset - oy) / s, (m.x + m.width - inset - ox) / s, (m.y + m.height - inset - oy) / s)
            canvas.save()
            canvas.rotate(m.rotation, dst.centerX(), dst.centerY())
            canvas.drawBitmap(image, null, dst, paint)
            canvas.restore()
        }
        return bmp
    }

    /** Writes every page, one PDF page each, to a new PDF named after the scan. */
    private fun savePdf() {
        keepStickers()
        val b = binding ?: return
        val ctx = requireContext()
        val pages = ArrayList(ScanState.pages)
        if (pages.isEmpty()) return
        val w = b.stickerHolder.width
        val h = b.stickerHolder.height
        // Sticker frames keep half a control button around the image.
        val inset = (30 * resources.displayMetrics.densityDpi / 160) / 2
        val name = ScanState.folderName.ifEmpty { Documentfunction.name }
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val file = File(File(ctx.filesDir, "PDF").apply { mkdirs() }, "$name.pdf")
            val document = Document()
            document.setMargins(0f, 0f, 0f, 0f)
            PdfWriter.getInstance(document, file.outputStream())
            for (page in pages) {
                val bmp = pageBitmap(page, w, h, inset) ?: continue
                val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                val image = Image.getInstance(bytes)
                document.setPageSize(Rectangle(image.plainWidth, image.plainHeight))
                if (document.isOpen) document.newPage() else document.open()
                image.setAbsolutePosition(0f, 0f)
                document.add(image)
            }
            if (document.isOpen) document.close()
            newPdfCreated = true
            withContext(Dispatchers.Main) {
                Documentfunction.showToast(ctx, ctx.getString(R.string.pdf_saved))
                if (isAdded && !findNavController().popBackStack(R.id.homeFragment, false)) findNavController().popBackStack()
            }
        }
    }
}
