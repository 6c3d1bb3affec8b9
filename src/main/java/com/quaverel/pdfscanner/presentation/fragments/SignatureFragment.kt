/*
 * Lets the user draw a signature on a canvas view, choose the stroke colour from a colour seek
 * bar, undo, redo or clear strokes, and save the drawing as a JPEG that is handed to
 * AddStickerTask on a background coroutine. onCreateView inflates and binds the layout only while
 * binding is null, then calls initialization, which wires the canvas callback, the colour listener
 * and the buttons. The undo and redo icons are tinted white when active and subtext colour when
 * dimmed. Undo, redo, clear and the canvas's pathSize callback each reset that tint.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.canvasPad.AmbCanvasView
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.utils.ColorSeekBar
import unnamed.AddStickerTask
import unnamed.BaseFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentSignatureBinding
import androidx.core.view.drawToBitmap
import kotlinx.coroutines.launch
import unnamed.OnColorChangeListener
import unnamed.ViewExtensions
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Keep
class SignatureFragment : BaseFragment(), AmbCanvasView.myInterFace, OnColorChangeListener {
    /**
     * Kept for the fragment's lifetime and tested in onCreateView, so the layout is inflated and
     * wired once and later calls return the same root; every access goes through safe calls.
     */
    private var binding: FragmentSignatureBinding? = null

        /**
         * Needs binding to be set already, since every step reads through it. Registers this
         * fragment with the canvas so pathSize calls arrive here, sets a stroke width of 10, sends
         * seek bar colour changes to onColorChangeListener, and clears the canvas before attaching
         * the button handlers.
         */
        private fun initialization() {
        Log.i("back_press_checker", "inside SignatureFragment initialization in onCreateView")
        binding?.signatureCanvas?.let { it.myInterFace(this) }
        binding?.signatureCanvas?.setPaintStrokeWidth(10f)
        binding?.colorSeekBar2?.setOnColorChangeListener(this)

        binding?.signatureCanvas?.clear()

        binding?.backBtn?.let { ViewExtensions.setSafeClickListener(it) { handleBackPress() } }
        binding?.undoClick?.setOnClickListener { onUndoClick() }
        binding?.undoClick?.setOnLongClickListener { onClearLongClick() }
        binding?.redoClick?.setOnClickListener { onRedoClick() }
        binding?.addBtn?.let { ViewExtensions.setSafeClickListener(it) { onAddClick() } }

    }

        /**
         * Navigates up only while this fragment is the current back stack destination, so a tap
         * that arrives after navigation has moved on does not pop another screen.
         */
        private fun handleBackPress() {
        postAnalytic("signature_back")
        if (findNavController().currentBackStackEntry?.destination?.id == R.id.signatureFragment) {
            findNavController().navigateUp()
        }
    }

        /**
         * Undo runs only when the canvas reports an undoRedoSize above zero.
         */
        private fun onUndoClick() {
        if(binding?.signatureCanvas?.undoRedoSize()!! > 0) {
            undo()
        }
    }

        /**
         * A long press on undo wipes the whole canvas, dims the undo icon and turns the redo icon
         * white. Returning true consumes the long press.
         */
        private fun onClearLongClick(): Boolean {
        binding?.signatureCanvas?.clear()
        binding?.undoClick?.imageTintList = setAndResetIconTint(false)
        binding?.redoClick?.imageTintList = setAndResetIconTint(true)
        return true
    }

        /**
         * Redo is tried only when size is positive. Afterwards, if size equals undoRedoSize, the
         * redo icon dims and undo lights up. Otherwise only the undo tint is set and the redo tint
         * is left as it was.
         */
        private fun onRedoClick() {
        postAnalytic("signature_redo")
        if(binding?.signatureCanvas?.size()!! > 0) {
            binding?.signatureCanvas?.redo()
            if (binding?.signatureCanvas?.size() == binding?.signatureCanvas?.undoRedoSize()) {
                binding?.redoClick?.imageTintList = setAndResetIconTint(false)
                binding?.undoClick?.imageTintList = setAndResetIconTint(true)
            }else{
                binding?.undoClick?.imageTintList = setAndResetIconTint(true)
            }
        }
    }

    /**
     * The presence check uses undoRedoSize alone; canvasSize is only logged.
     */
    private fun onAddClick() {
        Log.d("SIGNATURE_FLOW", "Step 1: Add Button Clicked")
        postAnalytic("signature_add")
        Log.d("SIGNATURE_FLOW", "Step 2: Analytics Event Posted")

        val undoRedoSize = binding?.signatureCanvas?.undoRedoSize()
        val canvasSize = binding?.signatureCanvas?.size()
        Log.i("SIGNATURE_FLOW", "Step 3: undoRedoSize = $undoRedoSize")
        Log.i("SIGNATURE_FLOW", "Step 4: canvasSize = $canvasSize")

        if (undoRedoSize != null && undoRedoSize > 0) {
            Log.d("SIGNATURE_FLOW", "Step 5: Signature exists on canvas, proceeding")

            // Runs before drawToBitmap so the canvas background is transparent in the captured
            // bitmap.
            binding?.signatureCanvas?.setBackgroundColor(Color.TRANSPARENT)
            Log.d("SIGNATURE_FLOW", "Step 6: Canvas background set to transparent")

            val bitmap = binding?.signatureCanvas?.drawToBitmap()
            Log.d("SIGNATURE_FLOW", "Step 7: Bitmap created from signatureCanvas: ${bitmap?.width}x${bitmap?.height}")

            val name = "${Documentfunction.name}.jpg"
            Log.d("SIGNATURE_FLOW", "Step 8: Generated file name = $name")

            val returnPath = Documentfunction.createJpeg(requireContext(), bitmap, name, "forSignature", "")
            Log.d("SIGNATURE_FLOW", "Step 9: JPEG file created at path = ${returnPath?.absolutePath}")

            // The bitmap is recycled once createJpeg has returned, so it cannot be used after this
            // point.
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
                Log.d("SIGNATURE_FLOW", "Step 10: Bitmap recycled successfully")
            } else {
                Log.w("SIGNATURE_FLOW", "Step 10: Bitmap was already null or recycled")
            }

            if (returnPath != null) {
                Log.d("SIGNATURE_FLOW", "Step 11: returnPath is valid, proceeding with adding sticker")
                // The sticker task runs in a new CoroutineScope on Dispatchers.Default, off the
                // main thread, and receives the saved file together with this fragment.
                CoroutineScope(Dispatchers.Default).launch(block = AddStickerTask(this@SignatureFragment, returnPath, null))
            } else {
                Log.e("SIGNATURE_FLOW", "Step 11: returnPath is null. Signature image not saved.")
            }

        } else {
            Log.w("SIGNATURE_FLOW", "Step 5: No signature present, showing toast")
            Documentfunction.showToast(requireContext(), getString(R.string.pleaseaddsignature))
        }
    }

        /**
         * Maps the flag to a single-colour tint: false gives R.color.subtext for a dimmed icon and
         * true gives white.
         */
        private fun setAndResetIconTint(
        isTrue: Boolean
    ): ColorStateList {
        return if (!isTrue) {
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.subtext
                )
            )
        } else {
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
        }
    }

        /**
         * Calls the canvas undo, then sets the tints. When undoRedoSize falls below 1, for example
         * from 1 to 0, undo dims and redo turns white. Otherwise both icons are white.
         */
        private fun undo(){
        postAnalytic("signature_undo")
        binding?.signatureCanvas?.undo()
        if(binding?.signatureCanvas?.undoRedoSize()!! < 1) {
            binding?.undoClick?.imageTintList = setAndResetIconTint(false)
            binding?.redoClick?.imageTintList = setAndResetIconTint(true)
        }else {
            binding?.undoClick?.imageTintList = setAndResetIconTint(true)
            binding?.redoClick?.imageTintList = setAndResetIconTint(true)
        }
    }

    /**
     * Called by the colour seek bar; the new colour applies to the strokes drawn after it.
     */
    override fun onColorChangeListener(color: Int) {
        binding?.signatureCanvas?.setPaintStrokeColor(color)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null parent and attachToRoot false; the view is returned and the
        // fragment's container attaches it.
        if (binding == null) {
            val rootView = inflater.inflate(
                R.layout.fragment_signature,
                null,
                false
            )

            // Looks up every required child view; the id of the first missing one is reported
            var missingId = R.id.addBtn
            // Each lookup that fails leaves the labelled block through return@bind and leaves
            // binding null. The check below then throws with the id held in missingId. For
            // example, a layout without colorSeekBar2 stops at that lookup and the exception names
            // that resource.
            run bind@{
                val addBtn = ViewBindings.findChildViewById<TextView>(rootView, R.id.addBtn) ?: return@bind
                missingId = R.id.backBtn
                val backBtn = ViewBindings.findChildViewById<ImageView>(rootView, R.id.backBtn) ?: return@bind
                missingId = R.id.colorSeekBar2
                val colorSeekBar = ViewBindings.findChildViewById<ColorSeekBar>(rootView, R.id.colorSeekBar2) ?: return@bind
                missingId = R.id.redoClick
                val redoClick = ViewBindings.findChildViewById<ImageView>(rootView, R.id.redoClick) ?: return@bind
                missingId = R.id.signatureCanvas
                val signatureCanvas = ViewBindings.findChildViewById<AmbCanvasView>(rootView, R.id.signatureCanvas) ?: return@bind
                missingId = R.id.textView14
                val textView14 = ViewBindings.findChildViewById<TextView>(rootView, R.id.textView14) ?: return@bind
                missingId = R.id.textView2
                val textView2 = ViewBindings.findChildViewById<TextView>(rootView, R.id.textView2) ?: return@bind
                missingId = R.id.undoClick
                val undoClick = ViewBindings.findChildViewById<ImageView>(rootView, R.id.undoClick) ?: return@bind
                missingId = R.id.view
                val view = ViewBindings.findChildViewById<ConstraintLayout>(rootView, R.id.view) ?: return@bind
                missingId = R.id.view12
                val view12 = ViewBindings.findChildViewById<View>(rootView, R.id.view12) ?: return@bind
                missingId = R.id.whiteView
                val whiteView = ViewBindings.findChildViewById<View>(rootView, R.id.whiteView) ?: return@bind

                // The root is cast to ConstraintLayout, so the layout root must be of that type.
                binding = FragmentSignatureBinding(
                    rootView as ConstraintLayout,
                    addBtn,
                    backBtn,
                    colorSeekBar,
                    redoClick,
                    signatureCanvas,
                    textView14,
                    textView2,
                    undoClick,
                    view,
                    view12,
                    whiteView
                )

                // Called only after binding is assigned, because initialization reaches every view
                // through it.
                initialization()
            }
            if (binding == null) {
                val resourceName = rootView.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: " + resourceName)
            }
        }
        // Logged on every onCreateView call, including calls that reuse the existing binding.
        postFragNameAnalytic("signature_fragment")

        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // The back handler is registered again on each resume with goBack as its action.
        configureBackPress { goBack() }
    }

    /**
     * The canvas calls this through the interface registered in initialization. A size of zero or
     * more turns the undo icon white; the redo tint is not changed.
     */
    override fun pathSize(size: Int) {
        if (size >= 0){
            binding?.undoClick?.imageTintList = setAndResetIconTint(true)
        }

    }

}
