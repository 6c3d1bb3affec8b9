/*
 * Shows one PDF file, taken from the "pdfPath" navigation argument, inside a
 * PdfViewerRecyclerView, along with a page counter, a popup menu, a choice of scroll mode,
 * handling for password-protected files, back navigation and a native ad slot. onCreateView builds
 * the binding only once and reads the arguments. It then checks the file's size and the storage
 * access before it starts the loading dialog and the menu. The menu's contents depend on
 * isPageByPage, which the two scroll-mode switches change and save to preferences. Back handling
 * goes through myBackPress from several entry points, and onDestroyView cancels the jobs and the
 * timer but keeps the binding.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.fragment.app.FragmentActivity
import unnamed.NativeAdLoadCallback

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.model.ListPopUpMenu
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.AllPdfFragment

import java.io.File
import java.io.IOException

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.AdPlacement
import unnamed.BackNavigable
import unnamed.BaseFragment
import unnamed.CreateFileCallback
import unnamed.DelayedProgressTask
import unnamed.FavAndRecentDb
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentPdfViewBinding
import unnamed.InterstitialAdHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdContainerBinding
import unnamed.NativeAdManager
import unnamed.NavigateAction
import unnamed.PdfClickListener
import unnamed.PdfListLoadTask
import unnamed.PdfLoadTask
import com.danjdt.pdfviewer.interfaces.OnPageChangedListener
import unnamed.PdfUnlockAction
import unnamed.PdfUnlockKeyListener
import com.danjdt.pdfviewer.view.PdfViewerRecyclerView
import unnamed.PopupMenuAdapter
import unnamed.PrefsFlags
import android.app.ProgressDialog
import unnamed.ProtectedPdfTask
import unnamed.PdfMenuAction
import unnamed.ViewExtensions
import unnamed.WindowUtils

/**
 * Acts as the back handler through goBack and as the viewer's page listener through onPageChanged,
 * so the viewer and the activity both call back into this fragment.
 */
class PdfViewFragment : BaseFragment(), BackNavigable, OnPageChangedListener {

    var pdfFile: File? = null
    var handler: Handler? = null
    var isReady = false


    /**
     * Chooses which scroll-mode item the popup menu offers. Only the two switch methods change it,
     * and each of them also saves the value under the "page" preference.
     */
    var isPageByPage = false

    /**
     * Assigned only by setupPopupMenu. Because of that, myBackPress checks isInitialized before it
     * dismisses the window.
     */
    lateinit var popUpWindow: ListPopupWindow


    /**
     * Set to true once onCreateView has built the binding. onResume runs its own setup only while
     * this is still false.
     */
    var initialized = false

    /**
     * Replaced by a new instance on every loadPdfViewer call. switchToPageByPage attaches the snap
     * helper to whichever instance is current.
     */
    var pdfView: PdfViewerRecyclerView? = null


    var progressDialog: ProgressDialog? = null
    /**
     * This job and the two below are cancelled in onDestroyView, but only if they are still
     * active.
     */
    var loadJob: Job? = null

    var renderJob: Job? = null
    var pageJob: Job? = null

    var countDownTimer: CountDownTimer? = null

    var pendingAction: CreateFileCallback? = null
    var pendingTask: FavAndRecentDb? = null

    /**
     * Holds -1 when the "id" argument is absent and null when there are no arguments at all.
     * myBackPress treats null like any id other than -1.
     */
    var documentId: Int? = null
    /**
     * Holds null only when there are no arguments. Otherwise getBoolean returns false by default,
     * so it is non-null whenever arguments exist.
     */
    var fromAllPdf: Boolean? = null

    // Suppresses the "page by page" toast while the initial scroll mode is applied
    var scrollToastShown = true

    /**
     * onDestroyView does not clear this field. A recreated view therefore returns the same root
     * and skips the argument handling in onCreateView.
     */
    var _binding: FragmentPdfViewBinding? = null
    val binding get() = _binding

    /**
     * Builds the view once and then decides whether the file can be shown. If it can, the loading
     * dialog and menu are started. If it cannot, the fragment pops itself, and for a missing file
     * or path it also opens home. The back button listener, the name selection and the analytics
     * call run on every call.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        Log.i("Intent_values_checker", "onCreateView: of Pdf Preview Fragment")

        if (_binding == null) {

            documentId = arguments?.getInt("id", -1)
            fromAllPdf = arguments?.getBoolean("fromAllpdf", false)
            arguments?.getInt("folderId", -1)


            // Binds the inflated layout, failing on the first missing view
            val view = layoutInflater.inflate(R.layout.fragment_pdf_view, null, false)
            // Turns a view id into an exception that names the resource. Every lookup below throws
            // this, so the first missing view stops the inflation.
            val missingView = { id: Int ->
                NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            }
            val backBtn = ViewBindings.findChildViewById<ImageView>(view, R.id.backBtn)
                ?: throw missingView(R.id.backBtn)
            val btnGoBack = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.btnGoBack)
                ?: throw missingView(R.id.btnGoBack)
            val btnNext = ViewBindings.findChildViewById<TextView>(view, R.id.btnNext)
                ?: throw missingView(R.id.btnNext)
            val emptyHeading = ViewBindings.findChildViewById<TextView>(view, R.id.emptyHeading)
                ?: throw missingView(R.id.emptyHeading)
            val emptyIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.emptyIcon)
                ?: throw missingView(R.id.emptyIcon)
            val emptySubTxt = ViewBindings.findChildViewById<TextView>(view, R.id.emptySubTxt)
                ?: throw missingView(R.id.emptySubTxt)
            val linear = ViewBindings.findChildViewById<LinearLayout>(view, R.id.linear)
                ?: throw missingView(R.id.linear)
            val menu = ViewBindings.findChildViewById<ImageView>(view, R.id.menu)
                ?: throw missingView(R.id.menu)
            val nativeAdView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container)
                ?: throw missingView(R.id.native_ad_container)
            val nativeAdBinding = NativeAdContainerBinding.bind(nativeAdView)
            val pdfName = ViewBindings.findChildViewById<TextView>(view, R.id.pdf_name)
                ?: throw missingView(R.id.pdf_name)
            val pdfViewer = ViewBindings.findChildViewById<FrameLayout>(view, R.id.pdfViewer)
                ?: throw missingView(R.id.pdfViewer)
            val placeholder = ViewBindings.findChildViewById<LinearLayout>(view, R.id.placeholder)
                ?: throw missingView(R.id.placeholder)
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerView)
                ?: throw missingView(R.id.recyclerView)
            val separator = ViewBindings.findChildViewById<TextView>(view, R.id.separator)
                ?: throw missingView(R.id.separator)
            val share = ViewBindings.findChildViewById<ImageView>(view, R.id.share)
                ?: throw missingView(R.id.share)
            val topBar = ViewBindings.findChildViewById<TextView>(view, R.id.topBar)
                ?: throw missingView(R.id.topBar)
            val tvPageCurrent = ViewBindings.findChildViewById<TextView>(view, R.id.tvPageCurrent)
                ?: throw missingView(R.id.tvPageCurrent)
            val tvPageTotal = ViewBindings.findChildViewById<TextView>(view, R.id.tvPageTotal)
                ?: throw missingView(R.id.tvPageTotal)
            val overlayView = ViewBindings.findChildViewById<View>(view, R.id.view)
                ?: throw missingView(R.id.view)
            // The arguments must follow the order of the binding constructor's parameters, because
            // views of the same type could be swapped without any compile error.
            _binding = FragmentPdfViewBinding(
                view as ConstraintLayout, backBtn, btnGoBack, btnNext, emptyHeading, emptyIcon,
                emptySubTxt, linear, menu, nativeAdBinding, pdfName, pdfViewer, placeholder,
                recyclerView, separator, share, topBar, tvPageCurrent, tvPageTotal, overlayView
            )

            // Must exist before showLoadingDialog runs below, since that method posts its delayed
            // task on this handler.
            handler = Handler(Looper.getMainLooper())
            // Runs only now because it reads the ad container through the binding that was just
            // assigned.
            updateAdVisibility()
            initialized = true


            val newPdfPath = arguments?.getString("pdfPath")

            Log.i("sorting", "PDF View Frag onCreateView: $newPdfPath")
            val foundModel =
                AllPdfFragment.allPdfFiles.find { it.pdfPath == newPdfPath }

            if (newPdfPath != null) {
                pdfFile = File(newPdfPath)
                // Launched as soon as a path exists, before the existence and size checks below.
                // It therefore starts even when those checks end up popping the fragment.
                this.lifecycleScope.launch(block = PdfLoadTask(this, newPdfPath, null))

                Log.i("merged_files_checker", "File path in preview: ${pdfFile?.path}")

                if (pdfFile != null && pdfFile!!.exists()) {
                    // The limit is in bytes. For example, a 300,000,000-byte file exceeds
                    // 280,000,000 and only gets InterstitialAdHelper.show on the placeholder, with
                    // no loading dialog and no popup menu.
                    if (pdfFile!!.length() > 280000000) {
                        binding?.let { InterstitialAdHelper.show(it.placeholder) }
                    } else {
                        activity?.let { act ->
                            if (act is MainActivity) {
                                // Without storage access, the fragment pops itself instead of
                                // loading, but only when it is the current destination.
                                if (act.hasStorageAccess()) {
                                    showLoadingDialog()
                                    setupPopupMenu()
                                } else {
                                    if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.pdfViewFragment) {
                                        NavHostFragment.findNavController(this).popBackStack()
                                    }
                                }
                            }
                        }
                    }

                } else {
                    Toast.makeText(
                        context, "File not found", Toast.LENGTH_SHORT
                    ).show()
                    // If the file is missing, the fragment removes itself and opens home.
                    if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.pdfViewFragment) {
                        NavHostFragment.findNavController(this).popBackStack()
                        NavHostFragment.findNavController(this).navigate(R.id.homeFragment)
                    }
                }

            } else {
                // Reached when the "pdfPath" argument is missing. In that case the fragment is
                // replaced by home.
                Toast.makeText(context, "Unable to open large file", Toast.LENGTH_SHORT).show()
                if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.pdfViewFragment) {
                    NavHostFragment.findNavController(this).popBackStack()
                    NavHostFragment.findNavController(this).navigate(R.id.homeFragment)
                }
            }
        }

        // A TextView must be selected for its marquee to run, so selecting the name view lets a
        // long file name scroll.
        binding?.pdfName?.isSelected = true

        // The number passed to PdfClickListener tells the listener which control was tapped. Here
        // 1 is the go-back button, and 0 and 2 to 5 are used elsewhere.
        binding?.let { ViewExtensions.onClick(it.btnGoBack, PdfClickListener(this, 1)) }

        postFragNameAnalytic("pdfview_fragment")

        return binding?.root
    }

    /**
     * resetViews clears this list.
     */
    val pageItems = mutableListOf<Any>()
    /**
     * Attached to pdfView for page-by-page mode and detached for continuous mode.
     */
    val snapHelper = PagerSnapHelper()
    var cachedItems: MutableList<Any> = mutableListOf()

    /**
     * Branches on a nullable protection check. When the file is protected, it shows an unlock
     * dialog that acts through PdfUnlockAction. When it is not, it dismisses the task's dialog and
     * shows an interstitial before navigating to the viewer destination. When the check gives
     * null, it dismisses the dialog and launches ProtectedPdfTask instead.
     */
    fun handlePdfProtection(task: DialogeModel) {

        when (Documentfunction.checkPdfProtectedOrNot(pdfFile?.absolutePath.toString())) {
            true -> {
                val dialog =
                    Documentfunction.makeUnlockDialoge(requireContext(), false, false, false, PdfUnlockAction(task, this))
                dialog.show()
                // Attached after show, so keys are handled by PdfUnlockKeyListener, which gets the
                // same task and fragment as the unlock action.
                dialog.setOnKeyListener(PdfUnlockKeyListener(dialog, task, this))
            }

            false -> {

                task.dialog?.dismiss()

                if (activity is MainActivity) {
                    val mainActivity = activity
                    activity?.let { act ->
                        val onComplete = NavigateAction(this, mainActivity, 0)
                        InterstitialAdHelper.showAdThenNavigate(
                            act,
                            NavHostFragment.findNavController(this),
                            R.id.pdfViewFragment,
                            onComplete = onComplete
                        )
                    }
                }
            }

            else -> {
                task.dialog?.dismiss()
                this.lifecycleScope.launch(block = ProtectedPdfTask(this, null))
            }
        }
    }



        /**
         * Makes the page area visible and builds a fresh viewer that renders at a quality value of
         * 1440, with zoom up to 3x. It reports page changes back to this fragment. A failed setup
         * shows a toast and leaves through myBackPress.
         */
        fun loadPdfViewer() {
            binding?.linear?.visibility = View.VISIBLE
            if (pdfFile != null && activity is MainActivity) {

                // A new PdfViewerRecyclerView is created on each call and receives both scroll and page-change
                // callbacks from this fragment.
                pdfView = PdfViewerRecyclerView(activity as MainActivity)
                pdfView?.setOnScrollListenerForView(this@PdfViewFragment)
                pdfView?.let { mainPdfView ->
                    binding?.pdfViewer?.apply {
                        PdfViewerRecyclerView(context)
                        // Configured before setup, so the first render already uses these
                        // settings.
                        mainPdfView.setQuality(1440)
                        mainPdfView.setZoomEnabled(true)
                        mainPdfView.setMaxZoom(3.0f)
                        mainPdfView.setOnPageChangedListener(this@PdfViewFragment)

                        pdfFile?.let { z ->
                            try {
                                // The view is added before setup. An IOException or any other
                                // exception from either call is told and the viewer is left.
                                addView(mainPdfView)
                                mainPdfView.setup(z)
                            } catch (e: IOException) {
                                Toast.makeText(context, R.string.open_failed_pdf, Toast.LENGTH_SHORT).show()
                                myBackPress()
                            } catch (e: Exception) {
                                Toast.makeText(context, R.string.open_failed_pdf, Toast.LENGTH_SHORT).show()
                                myBackPress()
                            }
                        }
                    }
                    // The counter starts at 1, and the total is taken from the viewer's adapter
                    // right after setup. onPageChanged overwrites both values later.
                    binding?.tvPageCurrent?.text = "1"
                    binding?.tvPageTotal?.text = mainPdfView.adapter?.itemCount.toString()
                }
            }
        }


        /**
         * Uses INVISIBLE rather than GONE, so the page area keeps its layout space while loading.
         * It creates a ProgressDialog and also shows a separate progress view from
         * Documentfunction, headed "loading". After 300 ms it posts DelayedProgressTask to
         * continue the work. All of this happens only for MainActivity.
         */
        fun showLoadingDialog() {
            if (activity is MainActivity) {


                binding?.linear?.visibility = View.INVISIBLE
                progressDialog = ProgressDialog(
                    requireContext(),
                    1
                )
                // A background color of 0 is fully transparent.
                progressDialog?.window?.let { WindowUtils.setBackgroundColor(it, 0) }

                progressDialog?.setCancelable(false)


                val progressBarView =
                    Documentfunction.setupProgressDialog(requireContext(), 8)


                progressBarView.heading?.text = getString(R.string.loading)

                // Shows the dialog only if it is not already showing, so a repeated call does not
                // show it twice.
                if (progressBarView.dialog?.isShowing == false) progressBarView.dialog?.show()

                handler?.postDelayed(
                    DelayedProgressTask(
                        10,
                        this, progressBarView
                    ), 300
                )
            }




            // These listeners are outside the MainActivity check, so they are registered on every
            // call. The numbers 2 to 5 select the back, share, menu and next actions.
            binding?.let { ViewExtensions.onClick(it.backBtn, PdfClickListener(this, 2)) }
            binding?.let { ViewExtensions.onClick(it.share, PdfClickListener(this, 3)) }
            binding?.let { ViewExtensions.onClick(it.menu, PdfClickListener(this, 4)) }
            binding?.let { ViewExtensions.onClick(it.btnNext, PdfClickListener(this, 5)) }
        }


        /**
         * Rebuilds the whole popup each time it is called. For example, with isFromMyDocs true and
         * isPageByPage false, the items are split, page-by-page, print and Edit. After
         * switchToPageByPage rebuilds it, the items become split, continuous, print, because the
         * flag was reset.
         */
        fun setupPopupMenu() {

            popUpWindow = ListPopupWindow(requireContext())
            val items: MutableList<ListPopUpMenu> = ArrayList()
            items.add(ListPopUpMenu(getString(R.string.split)))
            if (isPageByPage) items.add(
                ListPopUpMenu(
                    getString(R.string.contpage)
                )
            )
            else items.add(ListPopUpMenu(getString(R.string.pagebypage)))
            items.add(ListPopUpMenu(getString(R.string.print)))
            // Resetting the shared flag means the Edit item appears only in the first menu built
            // after it was set.
            if (Documentfunction.isFromMyDocs) {
                items.add(ListPopUpMenu("Edit"))
                Documentfunction.isFromMyDocs = false
            }
            // The adapter is attached only while an activity exists. Otherwise the window is
            // created without items.
            activity?.let { act ->
                popUpWindow.setAdapter(PopupMenuAdapter().apply {
                    this.items = items
                    this.inflater = act.layoutInflater
                    this.listener = PdfMenuAction(false, this@PdfViewFragment, act)
                    this.isChecked = false
                })
            }
        }


        /**
         * Detaching the snap helper lets the list scroll freely. The mode is saved as "page" =
         * false in the "MyDocumentScanner" preferences, and the menu is rebuilt so that it offers
         * page-by-page next.
         */
        fun switchToContinuousScroll() {
            snapHelper.attachToRecyclerView(null)
            activity?.let { activity ->
                if (activity is MainActivity) {
                    val pref = activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    val sp = pref.edit()
                    sp.putBoolean("page", false)
                    sp.apply()
                    isPageByPage = false
                    // Clearing the flag means a later switch to page-by-page will show its toast.
                    scrollToastShown = false
                }
            }
            setupPopupMenu()

        }

        /**
         * Attaches the snap helper even when the activity is not MainActivity, but saves the
         * preference and updates the flag only for MainActivity. It then rebuilds the menu so that
         * it offers continuous scrolling.
         */
        fun switchToPageByPage() {
            snapHelper.attachToRecyclerView(pdfView)
            activity?.let { activity ->
                if (activity is MainActivity) {
                    val pref = activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    val sp = pref.edit()
                    sp.putBoolean("page", true)
                    sp.apply()
                    isPageByPage = true
                    // scrollToastShown starts out true. The first call, which applies the saved
                    // mode, is therefore silent, and it sets the flag to false, so every later
                    // call shows the toast.
                    if (!scrollToastShown) {
                        Documentfunction.showToast(activity, "Scroll set to Page by Page.")
                    }
                    scrollToastShown = false
                }
            }
            setupPopupMenu()
        }


        /**
         * Clears the viewer flags first. If the top bar is showing, it only restores the normal
         * toolbar and stays on this screen. Otherwise it dismisses the menu and leaves according
         * to the arguments. With documentId set to -1 and fromAllPdf set to false, it pops back
         * when the previous destination is downloads and opens home otherwise.
         */
        fun myBackPress() {
            PrefsFlags.viewerFlag = false
            Documentfunction.pdf = null


            binding?.let {
                // A visible top bar marks a separate mode that this back press closes first. The
                // fragment itself is left on the next back press.
                if (it.topBar.visibility == View.VISIBLE) {
                    it.emptyHeading.visibility = View.GONE
                    it.emptyIcon.visibility = View.GONE
                    it.emptySubTxt.visibility = View.GONE
                    resetViews()
                    return
                }
            }
            if (::popUpWindow.isInitialized) {
                Log.i("back_press_checker", "handleOnBackPressed: 0")
                popUpWindow.dismiss()
            }


            // Does nothing when another destination is already current, so two back presses in a
            // row cannot pop twice.
            if (documentId != -1) {
                if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.pdfViewFragment) {
                    Log.i("back_press_checker", "handleOnBackPressed: 1")
                    NavHostFragment.findNavController(this).popBackStack()
                    return
                }
            } else if (fromAllPdf != null) {

                if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.pdfViewFragment) {
                    PrefsFlags.navigationFlag = false
                    if (NavHostFragment.findNavController(this).previousBackStackEntry?.destination?.id == R.id.downloadsFragment) {
                        Log.i("back_press_checker", "handleOnBackPressed: 4")
                        NavHostFragment.findNavController(this).popBackStack()
                        return
                    }
                    Log.i("back_press_checker", "handleOnBackPressed: 5")
                    NavHostFragment.findNavController(this).navigate(R.id.homeFragment)
                    return
                }
            } else {
                if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.pdfViewFragment) {
                    PrefsFlags.navigationFlag = false
                    if (NavHostFragment.findNavController(this).previousBackStackEntry?.destination?.id == R.id.downloadsFragment) {
                        Log.i("back_press_checker", "handleOnBackPressed: 6")
                        NavHostFragment.findNavController(this).popBackStack()
                        return
                    }
                    NavHostFragment.findNavController(this).navigate(R.id.homeFragment)
                    Log.i("back_press_checker", "handleOnBackPressed: 7")
                }
            }

        }


        /**
         * Shows the page number exactly as the viewer reports it, with no offset added, next to
         * the total.
         */
        override fun onPageChanged(newPage: Int, totalPages: Int) {
            android.util.Log.i("MyTestingTag", "onPageChanged: called")
            binding?.tvPageCurrent?.text = (newPage).toString()
            binding?.tvPageTotal?.text = totalPages.toString()
        }

        /**
         * Restores the normal toolbar by hiding the top bar and the next button, showing the menu
         * and share buttons, and clearing pageItems.
         */
        fun resetViews() {
            binding?.topBar?.visibility = View.GONE
            binding?.btnNext?.visibility = View.GONE
            binding?.menu?.visibility = View.VISIBLE
            binding?.share?.visibility = View.VISIBLE
            pageItems.clear()
        }

        /**
         * Stops background work that could otherwise update views after they are gone. The binding
         * itself is kept.
         */
        override fun onDestroyView() {
            super.onDestroyView()

            if (loadJob?.isActive == true) {
                loadJob?.cancel()
            }
            if (renderJob?.isActive == true) {
                renderJob?.cancel()
            }
            if (pageJob?.isActive == true) {
                pageJob?.cancel()
            }
            countDownTimer?.cancel()
        }


        override fun goBack() {
            myBackPress()
        }


        /**
         * onResume sets this flag back to false, so it is true only while the fragment is paused.
         */
        override fun onPause() {
            super.onPause()
            MainActivity.isAdShown = true
        }

        /**
         * Registers the back handler again on every resume and refreshes the ad slot. It runs the
         * loading setup only if onCreateView has not done so and the "id" argument is -1.
         */
        override fun onResume() {
            super.onResume()
            Log.i("checkNavigation", "onResume: in PdfViewFragment")

            configureBackPress(PdfClickListener(this, 0))
            updateAdVisibility()
            MainActivity.isAdShown = false

            if (!initialized && arguments?.getInt("id", -1) == -1) {

                initialized = true

                handler = Handler(Looper.getMainLooper())
                showLoadingDialog()

                setupPopupMenu()


            }

            if (AllPdfFragment.allPdfFiles.isEmpty()) {
                // Reloads the shared PDF list when it is empty. The scope is a new one on the main
                // dispatcher rather than lifecycleScope, so the load is not cancelled along with
                // this fragment.
                CoroutineScope(Dispatchers.Main).launch(block = PdfListLoadTask(2, null))
            }


        }

        /**
         * Shows the ad container only when neither ad-removal flag is set, the pdf-view native ad
         * is enabled, a context exists and the network is available. The return stops the hide
         * step below from undoing that. Every other case hides the container.
         */
        fun updateAdVisibility() {

            if (!AdFlagsMain.adsRemoved && !AdFlagsSecondary.adsRemoved && AdConfig.showPdfViewNativeAd) {
                val ctx = context
                if (ctx != null && InterstitialAdHelper.isNetworkAvailable(ctx)) {
                    binding?.let { binder ->
                        val nativeBinding = binder.nativeAdContainer
                        nativeBinding.root.visibility = View.VISIBLE
                    }
                    return
                }
            }
            binding?.let { binder ->
                val nativeBinding = binder.nativeAdContainer
                nativeBinding.root.visibility = View.GONE
            }
        }

        /**
         * Fades the container in, then takes one of three paths. If an ad is still loading, it
         * registers callback mode 0. If no ad exists, it registers mode 1 and starts a load. If an
         * ad is ready and the fragment is visible, it shows that ad. It finishes with
         * updateAdVisibility, which applies its own flags, so the container can still end up
         * hidden.
         */
        fun setupNativeAd() {
            binding?.let { binder ->
                val nativeBinding = binder.nativeAdContainer
                InterstitialAdHelper.fadeIn(nativeBinding.root, AdConfig.fadeAnimation)
                if (!AdFlagsMain.adsRemoved && !AdFlagsSecondary.adsRemoved && AdConfig.showNativeAd) {
                    val ctx = context
                    if (ctx != null && InterstitialAdHelper.isNetworkAvailable(ctx)) {
                        context?.let { adContext ->
                            val admobContainer = nativeBinding.admobNativeContainerMain
                            val loadingAd = nativeBinding.loadingAd
                            val nativeContainer = nativeBinding.nativeContainerMain
                            if (NativeAdManager.isLoading) {
                                NativeAdManager.onAdLoaded = null
                                NativeAdManager.onAdLoaded =
                                    NativeAdLoadCallback(binder, this, adContext as FragmentActivity, 0)
                                // Shows the loading placeholder and empties the old ad views while
                                // the registered callback waits for the ad.
                                nativeContainer.visibility = View.VISIBLE
                                loadingAd.visibility = View.VISIBLE
                                admobContainer.removeAllViews()
                            } else if (NativeAdManager.nativeAd == null) {
                                Log.i("checkAds", "nativeAdContainerCall: home1")
                                NativeAdManager.onAdLoaded = null
                                NativeAdManager.onAdLoaded =
                                    NativeAdLoadCallback(binder, this, adContext as FragmentActivity, 1)
                                nativeContainer.visibility = View.VISIBLE
                                loadingAd.visibility = View.VISIBLE
                                admobContainer.removeAllViews()
                                NativeAdManager.loadNativeAd(
                                    adContext,
                                    binder.root.context.getString(R.string.native_inner),
                                    ""
                                )
                            } else if (isVisible) {
                                Log.i("checkAds", "nativeAdContainerCall: home3")
                                NativeAdManager.showNativeAd(
                                    NativeAdManager.nativeAd,
                                    adContext,
                                    nativeContainer,
                                    admobContainer,
                                    AdPlacement.NATIVE_7B
                                )
                                // Clearing the shared ad after showing it means each loaded ad is
                                // displayed once, and the next call starts a new load.
                                NativeAdManager.nativeAd = null
                            }
                        }
                    } else {
                        InterstitialAdHelper.hide(nativeBinding.root)
                    }
                } else {
                    InterstitialAdHelper.hide(nativeBinding.root)
                }

            }
            updateAdVisibility()
        }

    }
