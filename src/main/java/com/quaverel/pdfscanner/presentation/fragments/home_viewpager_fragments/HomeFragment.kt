/*
 * Runs the home screen: a four-tab pager of document lists, a search panel over those documents, a
 * bottom navigation bar, the ML Kit document scanner entry point, and an exit bottom sheet that
 * can carry a banner or native ad. On the first resume the pager and tabs are built. This happens
 * straight through initilization when storage access is present, which is always true on API 30
 * and above. Below API 30 the app first asks for read and write access, and a grant rebuilds the
 * pager and tabs. The page callback stores the page index in lastPageIndex and sets currentFilter,
 * which then drives the search query and the row menu. Text typed in the search field goes to
 * searchDocuments, which refills the companion's searchResults list that the search adapter draws
 * and onItemClick reads to open a PDF.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ExitSheetBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentHomeBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.quaverel.pdfscanner.ads.BannerRect
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.EditingFragment
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments.FeatureOneFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import android.app.Dialog
import androidx.lifecycle.MutableLiveData
import com.quaverel.pdfscanner.model.WholeProjectModel
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.BaseFragment
import unnamed.saveScan
import unnamed.ClickStateHolder
import unnamed.CreateFileCallback
import unnamed.FavAndRecentDaoHolder
import unnamed.FavAndRecentDb
import unnamed.HomeActionListener
import unnamed.HomeInteractionListener
import unnamed.HomePagerAdapter
import unnamed.InsetsListener
import unnamed.NativeAdLoader
import unnamed.PermissionViewModel
import unnamed.RecentHolder
import unnamed.RecyclerInsetsBuilder
import unnamed.RemoteValues
import unnamed.SearchViewModel
import unnamed.HomeSearchAdapter
import unnamed.WindowUtils
import unnamed.applyBackgroundTintFromConfig
import unnamed.beGone
import unnamed.beInvisible
import unnamed.beVisible
import unnamed.isOnline
import unnamed.logException
import unnamed.setOnSafeClickListener
import unnamed.setWindowBackground
import android.app.ProgressDialog
import android.util.TypedValue

class HomeFragment :
    BaseFragment(),
    HomeActionListener,
    FavAndRecentDaoHolder {

    /**
     * Required by FavAndRecentDaoHolder and never assigned in this class; reading it before
     * something assigns it throws UninitializedPropertyAccessException.
     */
    override lateinit var favAndRecentDao: FavAndRecentDb

    /**
     * Both view models are scoped to the host activity, so they are shared with other fragments of
     * that activity and outlive this fragment's recreation.
     */
    private val searchViewModel: SearchViewModel by activityViewModels()
    private val permissionViewModel: PermissionViewModel by activityViewModels()

    /**
     * Companion state exists once per process, outside any fragment instance, so it keeps its
     * values across fragment recreation and is reachable as HomeFragment.x from elsewhere.
     */
    companion object {
        // Built in onViewCreated only while it is null, so later fragment instances reuse the
        // first dialog instead of creating their own.
        var progressDialog: ProgressDialog? = null
        // Null until the first page change, then "AllPDF" for page 0 and "MyDOCS" for pages 1 to
        // 3; searchDocuments passes it to the view model and onMenuClick branches on it.
        var currentFilter: String? = null
        // Checked by initilization; when true, each call asks Play for the in-app review flow.
        var shouldRequestReview = false
        // Set to true in onResume; nothing in this class sets it back to false.
        var isResumed = true
        // The list handed to HomeSearchAdapter. It is cleared and refilled only on the main
        // thread, and onItemClick indexes into it by adapter position.
        val searchResults = ArrayList<GrandModel>()
        val selectedItems = ArrayList<GrandModel>()
        val folderItems = ArrayList<GrandModel>()
        // onPdfClick resets this to false when a result is opened.
        val selectionState = AtomicBoolean(false)
        val selectAllState = AtomicBoolean(false)
        // Read by the tab pages and the editing screens.
        val searchList get() = searchResults
        val loadingDialog get() = progressDialog
        val sortingState = MutableLiveData<String>()
        var openedDialog: Dialog? = null
        val scannedList = ArrayList<WholeProjectModel>()
    }

    private var bannerAdHolder: CreateFileCallback? = null
    /**
     * Becomes true only when the delayed task posted in onResume actually runs; until then each
     * resume posts it again.
     */
    var initialized = false

    private var permissionRequested = false
    private var listener: HomeInteractionListener? = null
    /**
     * Keeps the storage permission request below API 30 to one launch per fragment instance; later
     * resumes only build the pager without asking.
     */
    private var showPermissionPrompt = true
    /**
     * Stays null until initViewPager runs. onResume treats null as "pager not built yet", and
     * initViewPager uses it to register the page callback only once.
     */
    private var viewPager: ViewPager2? = null
    private var tabMediator: TabLayoutMediator? = null
    /**
     * Page to restore when the Home item of the bottom bar is picked; the page callback and goBack
     * update it.
     */
    private var lastPageIndex = 0
    private lateinit var searchAdapter: HomeSearchAdapter
    /**
     * Set to true by searchDocuments and by handleBackPress; while it is true, even a blank query
     * is sent to searchDocuments from the text watcher.
     */
    private var isSearching = false
    /**
     * Holds the task posted from onResume so that onPause can remove it before it runs.
     */
    private var searchRunnable: Runnable? = null
    private var searchJob: Job? = null
    /**
     * Bound to the main looper, so posted tasks run on the UI thread and may touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val menuItems = ArrayList<Any>()


    /**
     * This launcher also starts the document scanner's IntentSender. A finished scan's PDF is
     * copied into the app's PDF folder, as the My files scan does. Whatever the result, it re-runs
     * initilization on API 30 and above, because hasStoragePermission always returns true there.
     */
    private val storageSettingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) saveScan(requireContext(), result.data)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasStoragePermission()) {
                initilization()
            }
        }
    private val cameraPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {}

    /**
     * Only a grant is reported to analytics; a denial is dropped without any action.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted == true) {
                postAnalytic("notification_permission_allowed")
            }
        }

    /**
     * Below API 30 this launcher receives the read and write storage result. Kotlin's all() is
     * true on an empty map, so a result with no entries also leads to initilization.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.values.all { it }) {
                initilization()
            }
        }

    /**
     * Inflated on first access and kept for the fragment's life. onCreateView returns this same
     * root every time, and onDestroyView does not drop it.
     */
    private val binding by lazy { FragmentHomeBinding.inflate(layoutInflater) }

    /**
     * Java callers reach this as homeBinding().
     */
    @JvmName("homeBinding")
    fun getBinding() = binding

    /** Shows or hides the search panel. */
    fun setSearchMode(enabled: Boolean) {
        binding.searchView.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun setupTabLayout() {
        val tabLayout = binding.myTab
        val viewPager = binding.myViewPager
        // A rebuild drops the earlier mediator and tab listener, so they do not pile up.
        tabMediator?.detach()
        tabLayout.clearOnTabSelectedListeners()

        // Four tabs: positions 0, 1 and 2 get All, My files and Favourite. Position 3, and any
        // higher position, falls to the else branch and gets Recent.
        tabMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> getString(R.string.all)
                1 -> getString(R.string.myfiles)
                2 -> getString(R.string.fav)
                else -> getString(R.string.recent)
            }
        }.apply { attach() }

        // Changing tabs hides the keyboard and drops focus from the search field so it does not
        // stay open over a new page.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                hideKeyboardAndClearFocus()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    fun startDocumentScanner() {
        // Full scanner UI with gallery import turned off, up to 100 pages, and both a PDF and JPEG
        // pages requested. The PDF is what saveScan copies when the launcher reports RESULT_OK.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(false)
            .setPageLimit(100)
            .setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_PDF,
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG
            )
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        val scanner = GmsDocumentScanning.getClient(options)
        val currentActivity = activity
        // Without an attached activity no scan intent is requested and nothing happens. A failure
        // to get the intent is only logged.
        if (currentActivity != null) {
            scanner.getStartScanIntent(currentActivity)
                .addOnSuccessListener { intentSender ->
                    storageSettingsLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                }
                .addOnFailureListener { e ->
                    logException(e.localizedMessage)
                }
        }
    }

    fun hideKeyboardAndClearFocus() {
        val activity = activity
        // Acts only when the host is MainActivity; under any other host the keyboard and focus
        // stay as they are.
        if (activity is MainActivity) {
            Documentfunction.hideKeyboard(activity)
            binding.searchEdit.clearFocus()
        }
    }

    private fun requestStoragePermissions() {
        // Only needed below API 30. On API 30 and above this returns without launching anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            storagePermissionLauncher.launch(permissions)
        }
    }

    private fun setEmptyViewVisible(visible: Boolean) {
        Log.i("hvp", "hideVisibleParentView home: $visible")
        // The icon and heading text are set only when showing the empty view; hiding it changes
        // only visibility.
        if (visible) {
            binding.emptyIcon.setImageResource(R.drawable.no_file_found_view)
            binding.emptyHeading.text = getString(R.string.nopdffilefound)
        }

        binding.emptyHeading.visibility = if (visible) View.VISIBLE else View.GONE
        binding.emptyIcon.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun searchDocuments(word: String) {
        // Results are cleared and redrawn at once. The query runs on IO, and the list is replaced
        // and redrawn only on the main thread. An earlier search still running is cancelled, so
        // its results never replace these. The coroutine is not tied to the fragment lifecycle.
        // Any exception thrown here is silently ignored.
        try {
            searchResults.clear()
            // The search list is built on the first search rather than in onViewCreated, so the
            // adapter may not exist before then.
            if (!::searchAdapter.isInitialized) setupSearchRecycler()
            searchAdapter.notifyDataSetChanged()
            isSearching = true
            searchJob?.cancel()
            searchJob = CoroutineScope(Dispatchers.IO).launch {
                val matches = searchViewModel.searchDocuments(word, currentFilter)
                withContext(Dispatchers.Main) {
                    searchResults.clear()
                    searchResults.addAll(matches)
                    searchAdapter.notifyDataSetChanged()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun setupSearchRecycler() {
        try {
            // Stable ids are turned on before the adapter is attached, as RecyclerView requires.
            // This adapter reads searchResults directly and receives this fragment as its action
            // listener.
            searchAdapter = HomeSearchAdapter(requireContext(), this, searchResults)
            searchAdapter.setHasStableIds(true)
            binding.searchRecycler.apply {
                // A single-column grid with no item animator, so full refreshes redraw without
                // animating rows.
                layoutManager = GridLayoutManager(requireContext(), 1)
                itemAnimator = null
                setHasFixedSize(true)
                this.adapter = searchAdapter
            }
            // Adds bottom padding from the window insets, so the last results are not hidden
            // behind the navigation bar in edge-to-edge mode.
            val insetsBuilder = RecyclerInsetsBuilder(binding.searchRecycler)
            insetsBuilder.applyBottomPadding()
            val insetsConfig = insetsBuilder.build()
            binding.searchRecycler.setOnApplyWindowInsetsListener(
                InsetsListener(binding.searchRecycler, insetsConfig)
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on; any other failure while building the list is
            // only logged, and searchAdapter may then stay uninitialized.
            throw e
        } catch (e: Throwable) {
            logException(e.localizedMessage)
        }
    }

    fun checkPermissionForReadExternalStorage(): Boolean {
        // Always true on API 30 and above. Below that it returns false only when both read and
        // write are denied. For example, read denied with write granted gives true, unlike
        // hasStoragePermission, which needs both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true
        }
        if (ContextCompat.checkSelfPermission(
                (activity as MainActivity).applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ContextCompat.checkSelfPermission(
                    (activity as MainActivity).applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reacts only to request code 2296 on API 30 and above; all other results just go to
        // super.
        if (requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            postAnalytic("storage_perm_allowed")
            initilization()
            try {
                // BadTokenException, thrown when the dialog's window token is no longer valid, is
                // swallowed so the result handling goes on.
                progressDialog?.show()
            } catch (e: WindowManager.BadTokenException) {
            }
            CoroutineScope(Dispatchers.IO).launch {
                // Drops folder entries whose file is missing on disk. A null pdfPath becomes the
                // string "null", which names no existing file, so such an entry is removed too.
                folderItems.removeAll { !File(it.pdfPath.toString()).exists() }
            }
            Log.i("PERMISSIONTAG", "onActivityResult: Permission callback")
            // Data is loaded, and the activity flag set, only the first time; a repeated callback
            // after dataLoaded is true does neither.
            if (!permissionViewModel.dataLoaded) {
                permissionViewModel.loadData()
                MainActivity.storagePermissionGranted = true
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is kept only when the host implements HomeInteractionListener; onDetach
        // clears it.
        if (context is HomeInteractionListener) listener = context
        Log.d("onDetach123", "onAttach: ")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to the fragment's lifecycle, not its view's: any homeCommand value hides the
        // keyboard while the fragment is at least started.
        MainActivity.homeCommand.observe(this) { _ ->
            hideKeyboardAndClearFocus()
        }
        Log.d("onDetach123", "onCreate: ")
        // The counter defaults to 1. A first launch reads 1, posts home_screen_landed_1_time and
        // stores 2, so the next onCreate reports 2.
        SplashFragment.appRunCounter = sharedPrefs.prefs.getInt("app_run_counter", 1)
        postAnalytic("home_screen_landed_${SplashFragment.appRunCounter}_time")
        val runCount = SplashFragment.appRunCounter + 1
        sharedPrefs.prefs.edit {
            putInt(
                "app_run_counter", runCount
            )
        }
    }


    /**
     * Returns the lazily inflated root, the same view on each call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = binding.root

    override fun onDestroy() {
        Log.i("onDestroy", "onDestroy: called of HomeFrag")
        // Clears the shared selection list when this fragment is destroyed, so no selection
        // carries into the next instance.
        selectedItems.clear()
        super.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("onDestroy", "onDestroyView: called of HomeFrag")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        Log.d("onDetach123", "onDetach: ")
    }

    override fun onPause() {
        super.onPause()
        // Removes the pending initialization task if the fragment pauses within the 100 ms delay.
        // The next resume posts it again because initialized is still false.
        searchRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        // The delayed task only sets initialized. Until it has run once, each resume schedules it
        // again after 100 ms.
        if (!initialized) {
            searchRunnable = Runnable { setupDataAsync() }
            searchRunnable?.let {
                mainHandler.postDelayed(
                    it, 100
                )
            }
        }
        // Resume resets these click and screen flags and takes over the back press so that it runs
        // goBack.
        ClickStateHolder.isClickHandled = false
        SettingFragment.settingVisible = false
        Companion.isResumed = true
        configureBackPress { goBack() }
        // Non-premium users who have not removed ads see the premium icon. Premium or ad-free
        // users get it hidden.
        if (!AdFlagsMain.isPremium && !AdFlagsSecondary.adsRemoved) {
            binding.premIcon.beInvisible()
            viewLifecycleOwner.lifecycleScope.launch {
                binding.premIcon.beVisible()
            }
        } else {
            binding.premIcon.beInvisible()
        }

        // An existing adapter only gets its pages refreshed. Otherwise the pager and tabs are
        // built for the first time below, after the storage permission check.
        if (viewPager?.adapter != null) viewPager?.adapter?.notifyDataSetChanged()

        // Build the pager only once. On API 30 and above hasStoragePermission is always true, so
        // initilization runs. Below that, without read or write permission, the pager and tabs are
        // still built with no access and the permission is requested once.
        if (viewPager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!hasStoragePermission()) {
                    initViewPager()
                    setupTabLayout()
                } else {
                    initilization()
                }
            } else {
                if (!checkPermissionForReadExternalStorage()) {
                    if (showPermissionPrompt) {
                        requestStoragePermissions()
                        showPermissionPrompt = false
                    }
                    initViewPager()
                    setupTabLayout()
                } else {
                    initilization()
                }
            }
        }
        // Each resume hides the empty view and resets the select-all label.
        setEmptyViewVisible(false)
        binding.selectAllText.text = getString(R.string.selectall)
        EditingFragment.newPdfCreated = false
        if (binding.searchView.visibility == View.VISIBLE) {
            Log.i("open_closeview", "folderClickFunction:8 ")
        }
    }

    private fun handleBackPress() {
        try {
            MyDocumentFragment()
            // Reads the document fragment's shared instance; an empty document list shows the
            // empty view, and any other state marks searching and hides the keyboard.
            val fragment = MyDocumentFragment.getInstance()
            val documentList = fragment?.documentList
            if (fragment != null && documentList != null && documentList.size == 0) {
                // The IO coroutine only hops back to Main, so the empty view is shown on the UI
                // thread a moment later rather than right away.
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        setEmptyViewVisible(true)
                    }
                }
            }
            else {
                isSearching = true
                Documentfunction.hideKeyboard(requireActivity())
                hideKeyboardAndClearFocus()
            }
            // Closing an open search panel clears the selection and the query. setText("") fires
            // the text watcher, and because isSearching is true at this point, searchDocuments
            // runs with an empty string.
            if (binding.searchView.visibility == View.VISIBLE) {
                selectedItems.clear()
                binding.searchView.visibility = View.GONE
                binding.searchCancel.isEnabled = true
                binding.searchEdit.setText("")
                Log.i("open_closeview", "folderClickFunction:4 ")
                if (binding.searchView.visibility == View.VISIBLE) {
                    Log.i("open_closeview", "folderClickFunction:1 ")
                    Log.i("check_vis_gone_of_open", "vis gone 15")
                }
                Log.i("check_from_where", "backPress: home")
            } else {
                // With no search panel open, back only resets the select-all label and hides the
                // empty view.
                binding.selectAllText.text = getString(R.string.selectall)
                setEmptyViewVisible(false)
            }
        } catch (e: Exception) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Documentfunction.changeStatusBarColor(activity, "#960018")
        Log.i("back_press_checker", "inside onViewCreated: HomeFragment")
        Log.i("scanLimit", "HomeFragment onViewCreated: " + sharedPrefs.scanCount())

        Log.i(
            "remoteValues", "home onViewCreated: " + RemoteValues.highFloorNative + " && " + RemoteValues.highEcpmNative
        )
        postAnalytic("home_screen_display")
        Log.d("onDetach123", "onViewCreated")
        val currentActivity = activity
        // The exit native ad is preloaded at most once per preloadExitNative flag. It needs a
        // MainActivity host that is online, the exit native enabled, a non-premium user and no ad
        // already held by NativeAdLoader.
        if (currentActivity != null &&
            currentActivity is MainActivity &&
            currentActivity.isOnline() &&
            RemoteValues.preloadExitNative
        ) {
            val context: Context = currentActivity
            if (RemoteValues.exitNativeEnabled &&
                !AdFlagsMain.isPremium &&
                context.isOnline() &&
                NativeAdLoader.loadedAd == null
            ) {
                // The flag is cleared before loading starts, so later view creations skip the
                // preload even if this load fails.
                RemoteValues.preloadExitNative = false
                val nativeAdLoader = NativeAdLoader(context)
                val adId = context.getString(R.string.native_exit)
                nativeAdLoader.loadAd(adId, {}, {})
            }
        }

        val mainActivity = activity
        if (mainActivity != null && mainActivity is MainActivity) {
            // Edge-to-edge is applied only from API 29. Light status and navigation bar icons are
            // set on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WindowUtils.applyEdgeToEdge(mainActivity.window)
            }
            val insetsController = WindowInsetsControllerCompat(
                mainActivity.window,
                binding.root
            )
            insetsController.apply {
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
            val primary = ContextCompat.getColor(mainActivity, R.color.primary)
            val white = ContextCompat.getColor(mainActivity, R.color.white)
            // Bar colours are set only below API 35. From API 35 the window draws edge-to-edge and
            // the bottom bar's insets are handled below instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                mainActivity.window.navigationBarColor = white
                mainActivity.window.statusBarColor = primary
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Zeroes the bottom bar's padding whenever insets arrive and passes the insets on
            // unchanged, so children still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(binding.bottomNav) { bottomNav, insets ->
                bottomNav.setPadding(0, 0, 0, 0)
                insets
            }
        }
        SplashFragment.isSplashVisible = false
        FeatureOneFragment.screenOneResumed = false
        FeatureOneFragment.screenThreeActive = false
        if (SplashFragment.isFromSplash) {
            postAnalytic("home_screen_landed_${SplashFragment.appRunCounter}_time")
        }
        // One shared ProgressDialog is created, not cancelable, with its window background set by
        // setWindowBackground(0); onActivityResult shows it.
        if (activity != null && progressDialog == null) {
            activity?.let {
                progressDialog = ProgressDialog(it, 1)
                progressDialog?.window?.setWindowBackground(0)
                progressDialog?.setCancelable(false)
            }
        }
        // The scan button and the back and clear buttons of the search panel use the safe-click
        // listener; the premium and search icons use plain click listeners.
        binding.openCloseView2.setOnSafeClickListener { startDocumentScanner() }
        binding.premIcon.setOnClickListener {
            findNavController().navigate(R.id.iapFragment)
        }
        binding.searchIcon.setOnClickListener { setSearchMode(true) }
        binding.backSearch.setOnSafeClickListener { handleBackPress() }
        binding.crossSearch.setOnSafeClickListener { binding.searchEdit.setText("") }
        // Returning false leaves every touch to the field's own handling.
        binding.searchEdit.setOnTouchListener { _, _ ->
            false
        }
        // The keyboard Search key hides the keyboard and searches the trimmed text, and returns
        // true to consume the action. Other actions return false and go on to default handling.
        binding.searchEdit.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Documentfunction.hideKeyboard(requireActivity())
                val word = v.text.toString().trim()
                searchDocuments(word)
                true
            } else {
                false
            }
        }
        binding.searchEdit.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Every text change searches the raw, untrimmed text, except a blank one while
                // isSearching is false, which only hides the empty view. Typing "ab" runs two
                // searches, and the second one cancels the first.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val isQuerymodified = s.toString()
                    if (isQuerymodified.isBlank() && !isSearching) {
                        setEmptyViewVisible(false)
                        isSearching = false
                    } else {
                        searchDocuments(isQuerymodified)
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )
        // Home restores the last pager page without navigating. The other two items navigate away.
        // Returning true marks the item as selected; any unknown item returns false.
        binding.bottomNav.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.homeFragment -> {
                    viewPager?.currentItem = lastPageIndex
                    true
                }
                R.id.allTaskFragment -> {
                    findNavController().navigate(
                        R.id.action_homeFragment_to_fsmScreen
                    )
                    true
                }
                R.id.settingFragment -> {
                    findNavController().navigate(R.id.action_homeFragment_to_settingFragment)
                    true
                }
                else -> false
            }
        }
    }



    @SuppressLint("LongLogTag")
    override fun goBack() {
        Log.i("checkBackForHome", "goBack: 0")
        val currentDestId =
            findNavController().currentBackStackEntry?.destination?.id
        if (currentDestId != null && currentDestId == R.id.homeFragment) {
            Log.i("checkBackForHome", "goBack: 1")
            val position = viewPager?.currentItem
            if (position == null || position != 0) {
                if (position == 1 || position == 2 || position == 3) {
                    Log.i("checkBackForHome", "goBack: 3")
                    viewPager?.setCurrentItem(0)
                    lastPageIndex = binding.myViewPager.currentItem
                }
            } else {
                Log.i("checkBackForHome", "goBack: 2")
                val currentActivity = activity
                if (currentActivity != null) {
                    // The sheet is cancelable, so tapping outside or pressing back just dismisses
                    // it; only the tap-to-exit text closes the app.
                    val dialog = BottomSheetDialog(currentActivity)
                    val sheetBinding = ExitSheetBinding.inflate(LayoutInflater.from(currentActivity))
                    val nativeAdRoot = sheetBinding.nativeAdContainer.root
                    dialog.setContentView(sheetBinding.root)
                    dialog.setCancelable(true)
                    dialog.window?.setWindowBackground(0)
                    dialog.show()
                    postAnalytic("exit_dialog_display")
                    // For premium users or when offline, no branch runs and the sheet keeps its
                    // inflated layout. Otherwise exitSheetAdMode picks the layout: 0 means no ad,
                    // 1 a rectangle banner, 2 a native ad, and any other value behaves like 0.
                    if (!AdFlagsMain.isPremium && currentActivity.isOnline()) {
                        when (RemoteValues.exitSheetAdMode) {
                            // No ad views are shown, and the exit text's top margin is 0dp, so it
                            // sits at the top of the sheet.
                            0 -> {
                                nativeAdRoot.beGone()
                                sheetBinding.adView.beGone()
                                sheetBinding.bannerRectContainer.beGone()
                                val marginContext = context
                                if (marginContext != null) {
                                    val tvTapToExitParam =
                                        (
                                            sheetBinding.tvTapToExit
                                                .layoutParams as ViewGroup.MarginLayoutParams
                                            )
                                    tvTapToExitParam.topMargin =
                                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, marginContext.resources.displayMetrics).toInt()
                                    sheetBinding.tvTapToExit.layoutParams = tvTapToExitParam
                                }
                            }

                            // Banner mode shows the container and a loading view, and pushes the
                            // exit text down by 270dp, converted to pixels, to leave room for the
                            // banner.
                            1 -> {
                                val id = getString(R.string.rect_banner_ad_id)
                                sheetBinding.bannerRectContainer.beVisible()
                                sheetBinding.adLoad.beVisible()
                                nativeAdRoot.beGone()
                                val marginContext = context
                                if (marginContext != null) {
                                    val tvTapToExitParam =
                                        (
                                            sheetBinding.tvTapToExit
                                                .layoutParams as ViewGroup.MarginLayoutParams
                                            )
                                    tvTapToExitParam.topMargin =
                                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270f, marginContext.resources.displayMetrics).toInt()
                                    sheetBinding.tvTapToExit.layoutParams = tvTapToExitParam
                                }
                                if (currentActivity is MainActivity && currentActivity.rectBannerAdView == null) {
                                    Log.i("rect_banner_ad_log", "Rect Banner Ad with ad id => $id")
                                }

                                // On load only the loading view is hidden; on failure the whole
                                // banner container is hidden. Both checks on isAdded skip view
                                // changes once the fragment has left its activity.
                                BannerRect(requireActivity()).loadCallbackRectBannerAd(
                                    container = sheetBinding.adView,
                                    adId = id,
                                    adIsLoaded = {
                                        if (isAdded) {
                                            sheetBinding.adLoad.beGone()
                                        }
                                    },
                                    adFailedToLoad = {
                                        if (isAdded) {
                                            sheetBinding.bannerRectContainer.beGone()
                                        }
                                    }
                                )
                            }

                            // Native mode pushes the exit text down by 260dp. It shows a preloaded
                            // ad when there is one, or else starts loading a new one.
                            2 -> {
                                nativeAdRoot.beVisible()
                                sheetBinding.adView.beGone()
                                sheetBinding.bannerRectContainer.beGone()
                                val marginContext = context
                                if (marginContext != null) {
                                    val tvTapToExitParam =
                                        (
                                            sheetBinding.tvTapToExit
                                                .layoutParams as ViewGroup.MarginLayoutParams
                                            )
                                    tvTapToExitParam.topMargin =
                                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260f, marginContext.resources.displayMetrics).toInt()
                                    sheetBinding.tvTapToExit.layoutParams = tvTapToExitParam
                                }
                                // A preloaded ad is used only if the user is still non-premium and
                                // online with the exit native enabled. Otherwise every ad view is
                                // hidden.
                                if (NativeAdLoader.loadedAd != null) {
                                    if (!AdFlagsMain.isPremium &&
                                        currentActivity.isOnline() &&
                                        RemoteValues.exitNativeEnabled
                                    ) {
                                        Log.i("exitDialogNative", "showExitSheet: 1")
                                        nativeAdRoot.applyBackgroundTintFromConfig(RemoteValues.exitNativeStyle)
                                        lifecycleScope.launch {
                                            sheetBinding.adLoad.beGone()
                                        }
                                    } else {
                                        Log.i("exitDialogNative", "showExitSheet: 2")
                                        nativeAdRoot.beGone()
                                        sheetBinding.bannerRectContainer.beGone()
                                        sheetBinding.adLoad.beGone()
                                    }
                                } else {
                                    // With no preloaded ad, the container is shown again for a
                                    // fresh load. Success hides the loading view; failure hides
                                    // the native container.
                                    nativeAdRoot.beGone()
                                    val hostActivity = activity
                                    if (hostActivity != null && hostActivity is MainActivity) {
                                        nativeAdRoot.beVisible()
                                        val nativeAdLoader = NativeAdLoader(hostActivity)
                                        val adId = getString(R.string.native_exit)
                                        nativeAdLoader.loadAd(
                                            adId,
                                            { sheetBinding.adLoad.beGone() },
                                            { nativeAdRoot.beGone() }
                                        )
                                    }
                                }
                            }

                            else -> {
                                nativeAdRoot.beGone()
                                sheetBinding.adView.beGone()
                                sheetBinding.bannerRectContainer.beGone()
                                val marginContext = context
                                if (marginContext != null) {
                                    val tvTapToExitParam =
                                        (
                                            sheetBinding.tvTapToExit
                                                .layoutParams as ViewGroup.MarginLayoutParams
                                            )
                                    tvTapToExitParam.topMargin =
                                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, marginContext.resources.displayMetrics).toInt()
                                    sheetBinding.tvTapToExit.layoutParams = tvTapToExitParam
                                }
                            }
                        }
                    }

                    sheetBinding.tvTapToExit.setOnClickListener {
                        // Finishes this activity together with every activity below it in the same
                        // task.
                        requireActivity().finishAffinity()
                    }
                }
                // Records the page the user was on when the exit sheet opened.
                lastPageIndex = binding.myViewPager.currentItem
            }
            Log.i("checkBackForHome", "goBack: 4")
        }
        Log.i("checkBackForHome", "goBack: 5")
    }

    override fun onMenuClick(view: ImageView, position: Int) {
        Log.i("menu_click", "menuClick: ")
        hideKeyboardAndClearFocus()
        // currentFilter is set by the page callback, so this branch follows the tab in view when
        // the menu is tapped.
        val areEqual = currentFilter == "AllPDF"
        if (areEqual) {
            if (MainActivity.isAdShown) {
                MainActivity.isAdShown = false
                activity as MainActivity
                MainActivity.isAdShown = true
                searchResults[position].encryption
                return
            }
        } else if (currentFilter == "MyDOCS") {
            Log.i("popupTAG", "menuClick: Normal Menu")
            Documentfunction.checkPdfProtectedOrNot(
                searchResults[position].pdfPath.toString()
            ) == true
        }
    }

    override fun onFolderMenuClick(view: ImageView) {
        hideKeyboardAndClearFocus()
        if (MainActivity.isAdShown) {
            MainActivity.isAdShown = false
            activity as MainActivity
            MainActivity.isAdShown = true
            Log.i("popupTAG", "menuClick: Folder Menu")
        }
    }

    fun initViewPager() {
        // A rebuild only sets a new adapter; the page callback is registered the first time.
        val firstBuild = viewPager == null
        viewPager = binding.myViewPager
        // Each call installs a new adapter on the child fragment manager, which replaces the pages
        // the old adapter created.
        viewPager?.adapter = HomePagerAdapter(
            childFragmentManager,
            lifecycle
        )
        viewPager?.apply {
            // Turning off saved state stops the pager from restoring its page and fragment state
            // after recreation; the page then comes from lastPageIndex or the adapter's default.
            isSaveEnabled = false
            // Keeps one page on each side of the current one alive, so moving one tab over does
            // not rebuild that page.
            offscreenPageLimit = 1
            if (firstBuild) registerOnPageChangeCallback(
                object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        hideKeyboardAndClearFocus()
                        lastPageIndex = position
                        // The search and the row menu follow the tab in view: the device's PDFs
                        // on All, the app's own files on the other tabs.
                        currentFilter = if (position == 0) "AllPDF" else "MyDOCS"
                    }
                }
            )
        }
    }

    fun initilization() {
        initViewPager()
        setupTabLayout()
        AllPdfFragment()
        if (AllPdfFragment.homeListener != null) {
            AllPdfFragment.homeListener = null
        }
        // This fragment replaces whatever listener AllPdfFragment held before.
        AllPdfFragment.homeListener = this
        // The review flow is launched only when requestReviewFlow succeeds; a failed request is
        // dropped.
        if (shouldRequestReview) {
            val managerInstance =
                ReviewManagerFactory.create(requireContext())
            val request = managerInstance.requestReviewFlow()
            request.addOnCompleteListener {
                if (it.isSuccessful) {
                    managerInstance.launchReviewFlow(
                        requireActivity(), it.result
                    )
                }
            }
        }
    }

    private fun setupDataAsync() {
        // Its only effect is to stop onResume from posting the delayed task again.
        initialized = true
    }

    private fun hasStoragePermission(): Boolean {
        // Returns true on API 30 and above without checking. Below that it returns true only when
        // both read and write are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return true
        val readPermission =
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        val writePermission =
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        return readPermission == PackageManager.PERMISSION_GRANTED &&
            writePermission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Needs an attached MainActivity host; the cast throws if the fragment is detached or hosted
     * elsewhere.
     */
    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(
            (activity as MainActivity).applicationContext,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // The top menu is hidden whenever menu visibility changes while page 0 is shown; nothing
        // here shows it again. The lazy binding inflates the layout if this runs before
        // onCreateView.
        if (binding.myViewPager.currentItem == 0) {
            binding.topMenu.visibility = View.GONE
        }
    }

    override fun onItemClick(position: Int) {
        val current = findNavController().currentBackStackEntry
        // Opens a result only while home is the current destination, and only for an index inside
        // searchResults, so a stale position after a refresh does nothing.
        if (current != null && current.destination.id == R.id.homeFragment) {
            if (position < searchResults.size && position >= 0) {
                // The picked result is stored in RecentHolder before navigating.
                RecentHolder.item = searchResults[position]

                // An idParent of -1 sends id -1 along with the fromAllpdf flag and sets
                // isFromHomeSearch. Any other idParent is passed as the id without those flags.
                if (searchResults[position].idParent == -1) {
                    val bundle = Bundle()
                    bundle.putString("pdfPath", searchResults[position].pdfPath)
                    bundle.putInt("id", -1)
                    bundle.putInt("folderId", searchResults[position].folderId)
                    bundle.putBoolean("fromAllpdf", true)
                    AllPdfFragment.isFromHomeSearch = true
                    findNavController().navigate(R.id.action_homeFragment_to_pdfViewFragment, bundle, null)
                } else {
                    val bundle = Bundle()
                    bundle.putString("pdfPath", searchResults[position].pdfPath)
                    bundle.putInt("id", searchResults[position].idParent)
                    bundle.putInt("folderId", searchResults[position].folderId)
                    findNavController().navigate(R.id.action_homeFragment_to_pdfViewFragment, bundle, null)
                }
            }
        }
    }

    override fun onPdfClick(position: Int, obj: GrandModel) {
        hideKeyboardAndClearFocus()
        activity?.let { Documentfunction.hideKeyboard(it) }
        setEmptyViewVisible(false)
        selectionState.set(false)
        activity as MainActivity
        MainActivity.isAdShown = true
        hideKeyboardAndClearFocus()
        // A result from an encrypted folder first shows the unlock dialog, with handleBackPress
        // given as its callback. Any other result runs handleBackPress at once.
        if (obj.folderEncryption) {
            Documentfunction.makeUnlockDialoge(
                requireContext(),
                true,
                callback = {
                    handleBackPress()
                }
            ).show()
            return
        }
        handleBackPress()
    }




}
