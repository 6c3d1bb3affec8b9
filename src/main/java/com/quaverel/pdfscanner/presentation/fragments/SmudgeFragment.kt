/*
 * Shows a scanned page in a zoomable image view next to a drawing canvas, and lets the user draw
 * on it with a chosen color and tool. onCreateView builds the view binding once and reads the page
 * index from the arguments. It then shows that page from ScanState.pages: a cropped file goes
 * through Glide, or through RotatedImageLoadTask when the page is rotated, and a page with no crop
 * path starts SmudgeImageTask instead. Each button's click goes to its own SmudgeClickAction, told
 * apart by an integer. The canvas calls back through pathSize to tint the undo icon, and through
 * goBack to run the back logic. That back logic closes an open multi-color picker first, and only
 * a later back press leaves the screen.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.bumptech.glide.Glide
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.jsibbold.zoomage.ZoomageView
import com.quaverel.pdfscanner.canvasPad.AmbCanvasView
import com.quaverel.pdfscanner.multicolorpicker.MultiColorPickerView
import com.quaverel.pdfscanner.utils.ColorSeekBar
import unnamed.BackPressHelper
import unnamed.BaseFragment
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import unnamed.ColorPickerListener
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentSmudgeBinding
import unnamed.LongClickListener
import unnamed.OnColorChangeListener
import unnamed.OnSelectListener
import unnamed.RotatedImageLoadTask
import unnamed.ScanState
import unnamed.SeekBarChangeListener
import unnamed.Selector
import unnamed.SmudgeClickAction
import unnamed.SmudgeImageTask
import unnamed.setOnClick
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives colors from the color seek bar, callbacks from the canvas (goBack and pathSize), and
 * selector events, which it only logs.
 */
class SmudgeFragment : BaseFragment(), OnColorChangeListener, AmbCanvasView.myInterFace, OnSelectListener {

    /**
     * Kept for the fragment's whole life: onCreateView builds it only while it is null, so a view
     * that is created again reuses the same views and listeners.
     */
    var binding: FragmentSmudgeBinding? = null

    /**
     * Index into ScanState.pages of the page being edited. It comes from the "currentPosition"
     * argument and stays 0 when the fragment has no arguments.
     */
    var currentPosition = 0
    var originalBitmap: Bitmap? = null
    var isColorPickerShown: Boolean = false
    var isEdited: Boolean = false
    val backPressHelper = BackPressHelper(this)
    override fun onSelect(selector: Selector) {
        Log.i("sleector", "onSelect: ")
    }

    /**
     * Called by the canvas through its interface, and takes the same path as a system back press.
     */
    override fun goBack() {
        handleBackPress()
    }


    /**
     * Sets the canvas stroke and the view14 swatch to the same color, so the swatch always shows
     * the current stroke color.
     */
    override fun onColorChangeListener(newColor: Int) {
        binding?.freeStyleCanvasPad?.setPaintStrokeColor(newColor)
        binding?.view14?.setBackgroundColor(newColor)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Everything in this block runs only on the first call. Later calls return the existing
        // root, whose listeners are already attached.
        if (binding == null) {
            // Inflated without a parent, so no container layout params are applied. The root must
            // be a ConstraintLayout for the cast passed to the binding.
            val view = inflater.inflate(R.layout.fragment_smudge, null, false)
            // id of the view being looked up, reported when it is missing
            var missingId = R.id.backBtn
            // Each lookup writes its id into missingId before it searches. When a lookup returns
            // null the block ends with null, and the exception names that first missing view. All
            // 22 child views must exist in the layout.
            binding = run lookup@{
                val backBtn = ViewBindings.findChildViewById<ImageView>(view, R.id.backBtn)
                    ?: return@lookup null
                missingId = R.id.colorPicker
                val colorPicker = ViewBindings.findChildViewById<ImageView>(view, R.id.colorPicker)
                    ?: return@lookup null
                missingId = R.id.colorSeekBar2
                val colorSeekBar2 = ViewBindings.findChildViewById<ColorSeekBar>(view, R.id.colorSeekBar2)
                    ?: return@lookup null
                missingId = R.id.constraintLayout2
                val constraintLayout2 = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintLayout2)
                    ?: return@lookup null
                missingId = R.id.constraintLayout3
                val constraintLayout3 = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintLayout3)
                    ?: return@lookup null
                missingId = R.id.doneBtn
                val doneBtn = ViewBindings.findChildViewById<TextView>(view, R.id.doneBtn)
                    ?: return@lookup null
                missingId = R.id.drawRect
                val drawRect = ViewBindings.findChildViewById<ImageView>(view, R.id.drawRect)
                    ?: return@lookup null
                missingId = R.id.eraser
                val eraser = ViewBindings.findChildViewById<ImageView>(view, R.id.eraser)
                    ?: return@lookup null
                missingId = R.id.freeStyleCanvasPad
                val freeStyleCanvasPad = ViewBindings.findChildViewById<AmbCanvasView>(view, R.id.freeStyleCanvasPad)
                    ?: return@lookup null
                missingId = R.id.guideline3
                val guideline3 = ViewBindings.findChildViewById<Guideline>(view, R.id.guideline3)
                    ?: return@lookup null
                missingId = R.id.linearLayout2
                val linearLayout2 = ViewBindings.findChildViewById<LinearLayout>(view, R.id.linearLayout2)
                    ?: return@lookup null
                missingId = R.id.mainImg
                val mainImg = ViewBindings.findChildViewById<ZoomageView>(view, R.id.mainImg)
                    ?: return@lookup null
                missingId = R.id.myMultiColorView
                val myMultiColorView = ViewBindings.findChildViewById<MultiColorPickerView>(view, R.id.myMultiColorView)
                    ?: return@lookup null
                missingId = R.id.pen
                val pen = ViewBindings.findChildViewById<ImageView>(view, R.id.pen)
                    ?: return@lookup null
                missingId = R.id.redoClick
                val redoClick = ViewBindings.findChildViewById<ImageView>(view, R.id.redoClick)
                    ?: return@lookup null
                missingId = R.id.textView14
                val textView14 = ViewBindings.findChildViewById<TextView>(view, R.id.textView14)
                    ?: return@lookup null
                missingId = R.id.textView2
                val textView2 = ViewBindings.findChildViewById<TextView>(view, R.id.textView2)
                    ?: return@lookup null
                missingId = R.id.textView8
                val textView8 = ViewBindings.findChildViewById<TextView>(view, R.id.textView8)
                    ?: return@lookup null
                missingId = R.id.thicknessSeekBar
                val thicknessSeekBar = ViewBindings.findChildViewById<SeekBar>(view, R.id.thicknessSeekBar)
                    ?: return@lookup null
                missingId = R.id.undoClick
                val undoClick = ViewBindings.findChildViewById<ImageView>(view, R.id.undoClick)
                    ?: return@lookup null
                missingId = R.id.view
                // Named view0 so that it does not hide the inflated root, which is still needed as
                // view.
                val view0 = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.view)
                    ?: return@lookup null
                missingId = R.id.view14
                val view14 = ViewBindings.findChildViewById<ImageFilterView>(view, R.id.view14)
                    ?: return@lookup null
                FragmentSmudgeBinding(
                    view as ConstraintLayout,
                    backBtn, colorPicker, colorSeekBar2, constraintLayout2, constraintLayout3, doneBtn, drawRect, eraser,
                    freeStyleCanvasPad, guideline3, linearLayout2, mainImg, myMultiColorView, pen, redoClick,
                    textView14, textView2, textView8, thicknessSeekBar, undoClick, view0, view14
                )
            } ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(missingId)
            )


            val presets: IntArray = ColorPickerDialog.MATERIAL_COLORS

            // The dialog is set up only through its argument bundle and a ColorPickerListener
            // built from this fragment, and nothing in this method shows it.
            val colorPickerDialog = ColorPickerDialog()
            val dialogArgs = Bundle()
            dialogArgs.putInt("id", 0)
            dialogArgs.putInt("dialogType", 0)
            dialogArgs.putInt("color", -16777216)
            dialogArgs.putIntArray("presets", presets)
            dialogArgs.putBoolean("alpha", true)
            dialogArgs.putBoolean("allowCustom", true)
            dialogArgs.putBoolean("allowPresets", false)
            dialogArgs.putBoolean("showColorShades", true)
            dialogArgs.putInt("colorShape", 1)
            dialogArgs.putInt("presetsButtonText", R.string.cpv_presets)
            dialogArgs.putInt("customButtonText", R.string.cpv_custom)
            dialogArgs.putInt("selectedButtonText", R.string.cpv_select)
            colorPickerDialog.arguments = dialogArgs
            colorPickerDialog.setColorPickerDialogListener(ColorPickerListener(this, 4))
            Log.i(
                "back_press_checker", "inside SmudgeFragment initialization"
            )

            // LinearLayout.LayoutParams takes raw pixels, so this 20 by 20 swatch changes physical
            // size with screen density.
            binding?.view14?.layoutParams = LinearLayout.LayoutParams(20, 20)

            // Null only when the fragment has no arguments bundle. A bundle without the key yields
            // the default 0.
            val arg = arguments?.getInt("currentPosition", 0)




            binding?.colorSeekBar2?.setOnColorChangeListener(this)
            if (arg != null) {
                currentPosition = arg

            }
            binding?.colorPicker?.setOnClick(SmudgeClickAction(this, 1))
            binding?.freeStyleCanvasPad?.myInterFace(this)

            // Range check on the index, so an out-of-range index loads nothing and does not throw.
            // With 3 pages, positions 0 to 2 load, while -1 or 3 skip all loading.
            if (currentPosition < ScanState.pages.size && currentPosition >= 0) {
                val item = ScanState.pages

                // A non-empty crop path means the cropped file is shown. Otherwise SmudgeImageTask
                // is started with this fragment.
                if (item[currentPosition].cropFilePath.isNotEmpty()) {

                    binding?.let {
                        val mainImg = it.mainImg
                        // A nonzero rotation sends loading through RotatedImageLoadTask on the IO
                        // dispatcher. A page with no rotation is handed to Glide straight from its
                        // file path.
                        if (item[currentPosition].rotationDegree != 0) {
                            // The scope is created for this call and is not tied to the fragment's
                            // lifecycle, so it is not cancelled when the view goes away.
                            CoroutineScope(Dispatchers.IO)
                                .launch(
                                    block = RotatedImageLoadTask(this, mainImg, null)
                                )


                        } else {

                            Glide.with(requireContext()).load(item[currentPosition].cropFilePath).into(mainImg)

                        }

                    }
                } else {
                    CoroutineScope(Dispatchers.IO)
                        .launch(block = SmudgeImageTask(this, null))
                }
            }


            // Every tool button gets its own SmudgeClickAction with a different integer. onResume
            // uses 0 for the back-press action.
            binding?.backBtn?.setOnClick(SmudgeClickAction(this, 2))

            binding?.eraser?.setOnClick(SmudgeClickAction(this, 3))
            binding?.drawRect?.setOnClick(SmudgeClickAction(this, 4))

            binding?.pen?.setOnClick(SmudgeClickAction(this, 5))

            binding?.thicknessSeekBar?.setOnSeekBarChangeListener(SeekBarChangeListener(this, 1))
            binding?.undoClick?.setOnClick(SmudgeClickAction(this, 6))
            // Besides its click action, the undo button also reacts to a long press through
            // LongClickListener.
            binding?.undoClick?.setOnLongClickListener(LongClickListener(this, 2))

            binding?.redoClick?.setOnClick(SmudgeClickAction(this, 7))
            binding?.doneBtn?.setOnClick(SmudgeClickAction(this, 8))

        }
        // Runs on every onCreateView, including calls that reuse the existing binding.
        postFragNameAnalytic("smudge_fragment")
        // After the first run the binding is set or the throw above has fired, so this returns the
        // cached root.
        return binding?.root
    }

    /**
     * Runs again on every resume, even when the binding is reused, so the back-press action is set
     * up each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        configureBackPress(SmudgeClickAction(this, 0))

    }



    /**
     * The canvas reports its path count here. Any count of 0 or more gives the undo icon the black
     * tint from setAndResetIconTint(true), and only a negative count leaves it unchanged.
     */
    override fun pathSize(size: Int) {
        if (size >= 0) {
            binding?.undoClick?.imageTintList =
                setAndResetIconTint(true)
        }
    }


    /**
     * Back works in two stages. If the multi-color picker is visible, it is hidden and the
     * color-picker icon is restored, and nothing else happens. Only when the picker is not visible
     * does the fragment leave the screen.
     */
    fun handleBackPress() {
        val multiColorView = binding?.myMultiColorView
        if (multiColorView != null && multiColorView.visibility == View.VISIBLE) {
            Log.i("color_picker_vis", "backPress: gone")
            binding?.myMultiColorView?.visibility = View.GONE
            binding?.colorPicker?.setImageResource(
                R.drawable.ic_color_picker
            )
            return
        }

        // Pops only while the top back-stack entry is this fragment, so a late or repeated back
        // call cannot pop some other screen.
        val currentDestination = NavHostFragment.findNavController(this).currentBackStackEntry

        if (currentDestination != null && currentDestination.destination.id == R.id.smudgeFragment) {

            NavHostFragment.findNavController(this).popBackStack()
        }
    }
    /**
     * Turns a flag into a tint: true gives the black color resource and false gives the subtext
     * color. It uses requireContext, so it may only be called while the fragment is attached.
     */
    fun setAndResetIconTint(condition: Boolean): ColorStateList {
        return if (!condition) {
            (ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.subtext)))
        } else {
            (ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.black)))

        }
    }
}
