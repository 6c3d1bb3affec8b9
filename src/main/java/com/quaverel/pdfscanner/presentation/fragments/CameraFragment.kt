/*
 * Runs the document camera screen. It inflates and binds the camera layout once, binds a
 * back-facing CameraX preview and capture use case to the view lifecycle, and wires the controls
 * for scan mode, flash, grid, spirit level and pop-up panels. The ID card or document mode lives
 * in the shared ScanState flags: onCreateView reads them to set the toggles, and the toggle
 * handlers and goBack write them. Captures go through flashUseCase, which exists only after the
 * provider listener in setupCameraProvider has run on the main thread. The level sensor listener
 * is built in onCreateView, registered in onStart and unregistered in onStop.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.viewbinding.ViewBindings

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import androidx.recyclerview.widget.RecyclerView

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentCameraBinding
import com.google.android.material.switchmaterial.SwitchMaterial
import com.quaverel.pdfscanner.bubble.LevelView
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.utils.CustomRectOverlay

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.opencv.android.OpenCVLoader

import unnamed.BaseFragment
import unnamed.CaptureCallback
import unnamed.CheckedHandler
import unnamed.LevelSensor
import unnamed.ScanState
import android.view.OrientationEventListener
import unnamed.TouchHandler
import unnamed.onClick

class CameraFragment : BaseFragment() {

    companion object {
        /**
         * Checks the first button and unchecks the other three. setFlashMode always passes the
         * chosen mode's button first and the remaining three after it, so exactly one flash option
         * shows as selected. Null buttons are skipped by the safe calls.
         */
        fun selectFlashRadio(
            radioButton: RadioButton?,
            firstOther: RadioButton?,
            secondOther: RadioButton?,
            thirdOther: RadioButton?
        ) {
            radioButton?.isChecked = true
            firstOther?.isChecked = false
            secondOther?.isChecked = false
            thirdOther?.isChecked = false
        }

        /**
         * Applies one SRC_IN filter to each of the four compound drawable slots, so every drawable
         * takes the colorRes color and keeps its own alpha shape. Empty slots are null and
         * skipped.
         */
        fun TextView.tintCompoundDrawables(colorRes: Int) {
            compoundDrawables.forEach { drawable ->
                drawable?.colorFilter = PorterDuffColorFilter(
                    ContextCompat.getColor(context, colorRes),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }
    /**
     * Kept across view recreation: onCreateView inflates only while this is null, and
     * onDestroyView does not clear it, so returning to the screen reuses the same view tree.
     */
    var binding: FragmentCameraBinding? = null

    /**
     * goBack reads only its emptiness, to decide whether leaving needs a discard confirmation
     * first.
     */
    val selectedPages = ArrayList<Any>()
    /**
     * Replaced by a new callback on each capture that actually starts.
     */
    var captureCallback: CaptureCallback? = null

    /**
     * Set just before takePicture. While it is true, capture taps only show the shutter view and
     * start no new capture.
     */
    var isCapturing = false
    /**
     * Set as soon as the provider listener is registered, before the camera is actually bound.
     * Reset in onDestroyView.
     */
    var isCameraBound = false
    /**
     * The Camera returned by bindToLifecycle. It stays null until the provider listener runs, so
     * torch calls made before then are skipped.
     */
    var cameraController: Camera? = null

    var isFocusHintShowing = false
    var orientationHelper: OrientationEventListener? = null
    var flashUseCase: ImageCapture? = null
    /**
     * A single thread runs capture callbacks off the main thread, one capture at a time.
     */
    val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Created in onCreateView with a lambda that reads binding when called, so it always updates
     * the current level view.
     */
    var levelSensorListener: LevelSensor? = null

    /**
     * Acts only while this fragment is the current destination, so a back press routed here after
     * navigating away does nothing. With selected pages, a delete dialog must confirm first. Both
     * paths clear both mode flags before popping, so the next camera screen starts in neither
     * mode.
     */
    override fun goBack() {
        if (findNavController().currentBackStackEntry?.destination?.id == R.id.cameraFragment) {
            val mSelectedPages = selectedPages
            if (mSelectedPages.isNotEmpty()) {
                Documentfunction.makeDeleteDialogue(
                    requireContext(), true, true
                ) {
                    ScanState.isIdCardMode = false
                    ScanState.isDocumentMode = false
                    findNavController().popBackStack()
                }.show()
            } else {
                ScanState.isIdCardMode = false
                ScanState.isDocumentMode = false
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Runs once per fragment instance, not once per view: it gives the session a new folder name
     * and empties the shared page list, then loads OpenCV before any later image work.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Documentfunction.changeStatusBarColor(activity, "#FFFFFF")
        ScanState.folderName = Documentfunction.getName()
        ScanState.pages.clear()
        OpenCVLoader.initDebug()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated and checked only on first creation. Each required child is looked
        // up by ID, and a missing one throws with its resource name, so a layout mismatch fails
        // here before bind.
        if (binding == null) {
            // With a null parent, the root keeps the layout params from the inflated XML rather
            // than from the container.
            val view = inflater.inflate(R.layout.fragment_camera, null, false)

            // Looks up a required child view; a missing one fails with its resource name
            fun requireChild(id: Int): View = ViewBindings.findChildViewById<View>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id)
                )

            val backImg = requireChild(R.id.backImg) as LinearLayout
            val backPageImg = requireChild(R.id.backPageImg) as ImageView
            val backPageText = requireChild(R.id.backPageText) as TextView
            val bottomView = requireChild(R.id.bottomView) as ConstraintLayout
            val captureBtn = requireChild(R.id.captureBtn) as ImageView
            val crdHD = requireChild(R.id.crd_HD) as CardView
            val document = requireChild(R.id.document) as TextView
            val flashOff = requireChild(R.id.flahsOff) as RadioButton
            val flashAuto = requireChild(R.id.flashAuto) as RadioButton
            val flashIcon = requireChild(R.id.flashIcon) as ImageView
            val flashOn = requireChild(R.id.flashOn) as RadioButton
            val flashView = requireChild(R.id.flashView) as CardView
            val frontPageImg = requireChild(R.id.frontPageImg) as ImageView
            val frontPageText = requireChild(R.id.frontPageText) as TextView
            val gridLines = requireChild(R.id.gridLines) as ImageView
            val gridSwitch = requireChild(R.id.gridSwitch) as SwitchMaterial
            val highDef = requireChild(R.id.highDef) as ImageView
            val idCard = requireChild(R.id.idCard) as TextView
            requireChild(R.id.idCardImageView) as ImageView
            val idCardTxtView = requireChild(R.id.idCardTxtView) as TextView
            requireChild(R.id.imageView9) as ImageView
            val level = requireChild(R.id.level) as LevelView
            val menu = requireChild(R.id.menu) as ImageView
            val menuView = requireChild(R.id.menuView) as CardView
            val myRecyclerView = requireChild(R.id.myRecyclerView) as RecyclerView
            val nextImg = requireChild(R.id.nextImg) as LinearLayout
            val previewView = requireChild(R.id.previewView) as PreviewView
            val progressBar = requireChild(R.id.progressBar) as ProgressBar
            requireChild(R.id.radio_12M) as RadioButton
            requireChild(R.id.radio_16M) as RadioButton
            requireChild(R.id.radio_1M) as RadioButton
            requireChild(R.id.radio_2M) as RadioButton
            requireChild(R.id.radio_5M) as RadioButton
            requireChild(R.id.radio_6M) as RadioButton
            requireChild(R.id.radio_8M) as RadioButton
            requireChild(R.id.radio_921K) as RadioButton
            val radioGroup = requireChild(R.id.radio_group) as RadioGroup
            val rectView = requireChild(R.id.rect_view) as CustomRectOverlay
            val shutterView = requireChild(R.id.shutter_view)
            val spiritLevelSwitch = requireChild(R.id.spiritLevelSwitch) as SwitchMaterial
            val topView = requireChild(R.id.topView) as ConstraintLayout
            val torch = requireChild(R.id.torch) as RadioButton
            val tvCurrentSel = requireChild(R.id.tv_current_sel) as TextView
            val tvProceed = requireChild(R.id.tv_proceed) as TextView
            val view22 = requireChild(R.id.view22)
            val view24 = requireChild(R.id.view24)
            val view25 = requireChild(R.id.view25)
            val view26 = requireChild(R.id.view26)
            val view8 = requireChild(R.id.view8)
            val viewForIdCard = requireChild(R.id.view_for_id_card) as ConstraintLayout

            binding = FragmentCameraBinding.bind(view)
        }
        activity?.let {
            postFragNameAnalytic("camera_fragment")
            levelSensorListener = LevelSensor(it) { binding?.level?.setHintVisible(it) }
        }

        // Called on every view creation. The actual camera binding happens later, in the provider
        // listener.
        setupCameraProvider()

        Log.i("on_create_of_camera_frg", "arguments: ${arguments?.getBoolean("fromSorting")}")
        // The visible toggle names the mode you would switch to, not the current one. In ID card
        // mode the document button shows, and tvCurrentSel names the current mode.
        if (ScanState.isIdCardMode) {
            binding?.document?.isVisible = true
            binding?.idCard?.isVisible = false
            binding?.tvCurrentSel?.text = getString(R.string.id_card)
            binding?.viewForIdCard?.isVisible = true
        } else {
            binding?.document?.isVisible = false
            binding?.idCard?.isVisible = true
            binding?.tvCurrentSel?.text = getString(R.string.document)
            binding?.viewForIdCard?.isVisible = false
        }
        // Runs after the mode block and overrides it: when opened from sorting, the ID card toggle
        // stays hidden even in document mode.
        arguments?.let { if (it.getBoolean("fromSorting", false)) binding?.idCard?.isVisible = false }

        // Switches to document mode. This mirrors the idCard handler below, so both must stay in
        // step with the initial-state block above.
        binding?.document?.onClick {
            ScanState.isIdCardMode = false
            ScanState.isDocumentMode = true
            binding?.document?.isVisible = false
            binding?.idCard?.isVisible = true
            binding?.tvCurrentSel?.text = getString(R.string.document)
            binding?.viewForIdCard?.isVisible = false
        }

        context?.let {
            binding?.view8?.setOnTouchListener(TouchHandler(it, this))
        }

        binding?.idCard?.onClick {
            ScanState.isIdCardMode = true
            ScanState.isDocumentMode = false
            binding?.document?.isVisible = true
            binding?.idCard?.isVisible = false
            binding?.tvCurrentSel?.text = getString(R.string.id_card)
            binding?.viewForIdCard?.isVisible = true
        }

        binding?.radioGroup?.setOnCheckedChangeListener(CheckedHandler(this))

        binding?.menu?.onClick { binding?.menuView?.isVisible = true }

        binding?.highDef?.onClick {
            binding?.crdHD?.isVisible = true
        }

        // Visibility follows the switch. Comparing with == true turns a missing switch into
        // hidden.
        binding?.spiritLevelSwitch?.setOnClickListener {
            binding?.level?.isVisible = binding?.spiritLevelSwitch?.isChecked == true
        }

        // The grid overlay image follows the grid switch in the same way.
        binding?.gridSwitch?.setOnClickListener {
            binding?.gridLines?.isVisible = binding?.gridSwitch?.isChecked == true
        }

        binding?.flashIcon?.onClick { binding?.flashView?.isVisible = true }
        // Each flash button calls setFlashMode with a mode string. The strings must match its when
        // branches exactly, or the tap changes nothing.
        binding?.flashAuto?.onClick { setFlashMode("auto") }
        binding?.flashOn?.onClick { setFlashMode("on") }
        binding?.flahsOff?.onClick { setFlashMode("off") }
        binding?.torch?.onClick { setFlashMode("torch") }
        // The shutter view shows on every tap, even when no capture starts. No capture starts
        // before the camera is bound (imageCapture is null) or while isCapturing is true. The new
        // callback is stored and receives the result on cameraExecutor.
        binding?.captureBtn?.onClick {
            binding?.shutterView?.isVisible = true
            val imageCapture = flashUseCase
            if (imageCapture != null && !isCapturing) {
                isCapturing = true
                imageCapture.takePicture(cameraExecutor, CaptureCallback(this).also { captureCallback = it })
            }
        }
        // Taps on these surrounding areas close at most one open panel per tap, in the order
        // hideOverlayIfVisible checks them.
        binding?.bottomView?.onClick { hideOverlayIfVisible() }
        binding?.topView?.onClick { hideOverlayIfVisible() }
        binding?.rectView?.onClick { }
        binding?.viewForIdCard?.onClick { hideOverlayIfVisible() }
        binding?.gridLines?.onClick { hideOverlayIfVisible() }
        binding?.previewView?.onClick { hideOverlayIfVisible() }
        binding?.backImg?.onClick { goBack() }

        // Opens the crop screen with fromCamera set. launchSingleTop stops a crop screen already
        // on top from being stacked again, and restoreState brings back its saved state.
        binding?.nextImg?.onClick {
            findNavController().navigate(
                    R.id.imageCropFragment,
                    Bundle().apply { putBoolean("fromCamera", true) },
                    navOptions { launchSingleTop = true; restoreState = true }
                )
        }

        return binding?.root
    }

    /**
     * Only the bound flag is reset here. The binding itself survives for reuse by the next
     * onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isCameraBound = false
    }

    /**
     * The camera permission is rechecked on every resume. When the host is MainActivity and
     * permission is missing, a toast shows and the screen is popped. The back handler is set again
     * on each resume so that it routes to goBack.
     */
    override fun onResume() {
        super.onResume()
        activity?.let {
            if (it is MainActivity) {
                if (ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(it, "Permission not found.", Toast.LENGTH_SHORT).show()
                    findNavController().popBackStack()
                }
            }
        }
        configureBackPress { goBack() }
    }

    /**
     * Looks up the gravity sensor once and caches it on the listener. On devices without one it
     * stays null and no listener is registered. SENSOR_DELAY_FASTEST delivers events as fast as
     * the hardware allows.
     */
    override fun onStart() {
        super.onStart()
        levelSensorListener?.let {
            it.sensorManager()?.also { sensorManager ->
                if (it.gravitySensor == null) it.gravitySensor =
                    it.sensorManager()?.getDefaultSensor(Sensor.TYPE_GRAVITY)
                it.gravitySensor?.also { accel ->
                    sensorManager.registerListener(
                        it, accel,
                        SensorManager.SENSOR_DELAY_FASTEST
                    )
                }
            }
        }
    }

    /**
     * Pairs with onStart, so the sensor stops delivering events while the screen is stopped.
     */
    override fun onStop() {
        super.onStop()
        levelSensorListener?.let {
            it.sensorManager()?.unregisterListener(it)
        }
    }

    /**
     * Each mode sets the torch, the capture flash mode, the icon and the radio selection together.
     * Torch mode turns the torch on and also sets capture flash to ON. Every other mode turns the
     * torch off first. Unknown strings change nothing.
     */
    fun setFlashMode(mode: String) {
        when (mode) {
            "on" -> {
                cameraController?.cameraControl?.enableTorch(false)
                flashUseCase?.setFlashMode(ImageCapture.FLASH_MODE_ON)
                binding?.flashIcon?.setImageResource(R.drawable.flashon)
                selectFlashRadio(binding?.flashOn, binding?.flahsOff, binding?.flashAuto, binding?.torch)
            }

            "off" -> {
                cameraController?.cameraControl?.enableTorch(false)
                flashUseCase?.setFlashMode(ImageCapture.FLASH_MODE_OFF)
                binding?.flashIcon?.setImageResource(R.drawable.flashoff)
                selectFlashRadio(binding?.flahsOff, binding?.flashOn, binding?.flashAuto, binding?.torch)
            }

            "auto" -> {
                cameraController?.cameraControl?.enableTorch(false)
                flashUseCase?.setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                binding?.flashIcon?.setImageResource(R.drawable.flashauto)
                selectFlashRadio(binding?.flashAuto, binding?.flahsOff, binding?.flashOn, binding?.torch)
            }

            "torch" -> {
                cameraController?.cameraControl?.enableTorch(true)
                flashUseCase?.setFlashMode(ImageCapture.FLASH_MODE_ON)
                binding?.flashIcon?.setImageResource(R.drawable.torch)
                selectFlashRadio(binding?.torch, binding?.flahsOff, binding?.flashAuto, binding?.flashOn)
            }
        }
    }

    /**
     * Checks the flash, menu and HD panels in that order, hides the first visible one and returns
     * true. For example, with both the flash and menu panels open, the first tap closes only the
     * flash panel and a second tap closes the menu. It returns false when nothing is open.
     */
    fun hideOverlayIfVisible(): Boolean {
        if (binding?.flashView?.isVisible == true) {
            binding?.flashView?.isVisible = false
            return true
        }
        if (binding?.menuView?.isVisible == true) {
            binding?.menuView?.isVisible = false
            return true
        }
        if (binding?.crdHD?.isVisible == true) {
            binding?.crdHD?.isVisible = false
            return true
        }
        return false
    }

    /**
     * Hides the same crdHD card that the HD button opens, and clears the hint flag.
     */
    fun hideFocusHint() {
        binding?.crdHD?.isVisible = false
        isFocusHintShowing = false
    }

    /**
     * getInstance returns a future. The listener binds the camera on the main thread once the
     * provider is ready, and the selector requires the back lens.
     */
    fun setupCameraProvider() {
        activity?.let { act ->
            try {
                val cameraProviderFuture = ProcessCameraProvider.getInstance(act)
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build()
                cameraProviderFuture.addListener({
                    // The view may be gone by now (the permission guard pops the screen).
                    val owner = viewLifecycleOwnerLiveData.value ?: return@addListener
                    val cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build()
                    // With a null binding the surface provider is null, and no preview frames are
                    // drawn.
                    preview.setSurfaceProvider(binding?.previewView?.surfaceProvider)
                    val imageCapture = ImageCapture.Builder().build()
                    flashUseCase = imageCapture
                    // Unbinding first means that repeated calls, one per view creation, replace
                    // the earlier use cases instead of adding to them.
                    cameraProvider.unbindAll()
                    // Binding to the view lifecycle opens the camera while the view is started and
                    // releases it when the view is destroyed.
                    cameraController = cameraProvider.bindToLifecycle(
                        owner, cameraSelector, preview, imageCapture
                    )
                }, ContextCompat.getMainExecutor(act))
                // Set synchronously, before the listener above has run.
                isCameraBound = true
                val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
                CoroutineScope(Dispatchers.Main + exceptionHandler).launch {
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Shows or hides the ID card hint text. Taking a flag lets one method cover both cases.
     */
    fun showIdCardText(show: Boolean) {
        binding?.idCardTxtView?.isVisible = show
    }
}
