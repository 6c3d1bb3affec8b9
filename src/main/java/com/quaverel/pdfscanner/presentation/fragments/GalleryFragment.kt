/*
 * Shows a grid of device images for choosing files to import. It also has a folder dropdown, a
 * selection count on the import label and an optional native ad. The view model loads the items
 * and folders, and the view observes its loading, selection and import LiveData. Picks arrive
 * through updateSelection, which sets the item flag in the companion's sharedItems and keeps the
 * fragment's selectedPaths list in step. The import label hands selectedPaths to the view model; a
 * true import event, or the companion navigateToEditing flag seen in onResume, moves on to
 * editing. Below Android 11, loading needs storage permission, and onResume leaves the screen when
 * it is missing.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentGalleryBinding
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import java.io.File
import unnamed.AdFlagsMain
import unnamed.BackPressListener
import unnamed.BaseFragment
import unnamed.FolderAdapter
import unnamed.GalleryAdapter
import unnamed.GalleryViewModel
import unnamed.ImageItem
import unnamed.NativeAdManager
import unnamed.PrefsFlags
import unnamed.RemoteConfigFlags
import unnamed.SelectionState
import unnamed.hide
import unnamed.isNetworkAvailable
import unnamed.onClick
import unnamed.showIf
import unnamed.AdPlacement

/**
 * Gallery screen; it registers goBack as its back handler on every resume and keeps its adapter
 * and selections across view recreation.
 */
class GalleryFragment : BaseFragment(), BackPressListener {

    /**
     * Inflated only while null in onCreateView and not cleared in onDestroyView, so a recreated
     * view gets the same view tree back; every use goes through ?. for the null case.
     */
    private var binding: FragmentGalleryBinding? = null
    private val viewModel: GalleryViewModel by viewModels()
    /**
     * Files the user has picked, in pick order; its size is the count on the import label, and the
     * whole list is passed to handleSelectedFiles.
     */
    private val selectedPaths = mutableListOf<File>()
    private lateinit var recyclerAdapterForGallery: GalleryAdapter
    /**
     * Replaced by a new adapter on every folderUpdates emission.
     */
    private var folderAdapter: FolderAdapter? = null
    private var progressDialog: DialogeModel? = null

    companion object {
        /**
         * Indexed by adapter position in updateSelection; being in the companion, it is shared by
         * every instance of this fragment and outlives each of them.
         */
        val sharedItems = ArrayList<ImageItem>()
        /**
         * onResume reads and clears it, so one request causes at most one navigation;
         * onDestroyView also clears it, dropping a request still pending when the view goes away.
         */
        var navigateToEditing = false
    }

    private val localItems = ArrayList<ImageItem>()


    /**
     * Sets app-wide flags once per fragment instance, before any view exists: the app name and
     * that the session is no longer new.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrefsFlags.appName = Documentfunction.name
        PrefsFlags.isNewSession = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (binding == null) {
            binding = FragmentGalleryBinding.inflate(inflater)
        }
        postFragNameAnalytic("gallery_fragment")
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        navigateToEditing = false
        // When no callback was registered here (a preloaded ad was used, or the ad block never
        // ran), adLoadedCallback is null and the slot is reset only if it already holds null.
        if (NativeAdManager.onAdLoaded === adLoadedCallback) NativeAdManager.onAdLoaded = null
    }

    /** This screen's callback in the shared ad slot, dropped with the view unless another screen has set its own since. */
    private var adLoadedCallback: (() -> Unit)? = null


    override fun onResume() {
        super.onResume()
        // Registered on every resume so the back handler routes to this instance's goBack.
        configureBackPress { goBack() }
        activity?.let { act ->
            if (act is MainActivity) {
                // Below API 30 the storage permission is checked on each resume; without it the
                // gallery pops itself, but only while it is the current destination, so no other
                // screen is popped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (!act.hasStoragePermission()) {
                        Toast.makeText(act, "Permission Not Found.", Toast.LENGTH_SHORT).show()

                        val backStackEntry = findNavController().currentBackStackEntry
                        if (backStackEntry != null) {
                            when (backStackEntry.destination.id) {
                                R.id.galleryFragment -> {
                                    findNavController().popBackStack()
                                }
                            }
                        }
                    }
                }
            }
        }

        // Cleared before navigating so that coming back from editing, which resumes this fragment
        // again, does not navigate a second time.
        if (navigateToEditing) {
            navigateToEditing = false
            val backStackEntry = findNavController().currentBackStackEntry
            if (backStackEntry != null) {
                when (backStackEntry.destination.id) {
                    R.id.galleryFragment -> {
                        val view = view
                        if (view != null) {
                            Navigation.findNavController(view)
                                .navigate(R.id.action_galleryFragment_to_editingFragment)
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "DefaultLocale")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("back_press_checker", "inside GalleryFragment onViewCreated")

        // Selections start empty with each new view; the item flags below are reset to match.
        selectedPaths.clear()

        // Resets flags on the view model's folder items; if galleryFolders has no value yet,
        // nothing is reset.
        viewModel.galleryFolders.value?.forEach { folder ->
            folder.pathsList.forEach { item ->
                item.isSelected = false
            }
        }

        if (viewModel.loading.value == false) {
            binding?.galleryProgress?.visibility = View.VISIBLE
        } else {
            binding?.galleryProgress?.visibility = View.GONE
        }


        // Items are loaded once per view model, which is scoped to this fragment: each opening of
        // the gallery loads them again, while a return from the back stack keeps them.
        if (!viewModel.isLoaded) {
            // Below API 30 items load only with storage permission; from API 30 they load
            // unconditionally; a host other than MainActivity, or no host, loads nothing.
            activity?.let { act ->
                if (act is MainActivity) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (act.hasStoragePermission()) {
                            viewModel.loadGalleryItems()
                        }
                    } else {
                        viewModel.loadGalleryItems()
                    }
                }
            }
        }

        // The adapter field outlives the view, so on return only the first folder's items are
        // resubmitted, and the rows kept by the grid are bound again to the reset flags.
        if (this::recyclerAdapterForGallery.isInitialized) {
            // If galleryFolders has no value nothing is resubmitted, but notifyDataSetChanged
            // still rebinds; an empty folder list makes get(0) throw.
            viewModel.galleryFolders.value?.get(0)
                ?.let { folderModel -> recyclerAdapterForGallery.submitList(folderModel.pathsList) }
            recyclerAdapterForGallery.notifyDataSetChanged()
        } else {
            // First creation only: the adapter wraps the view model's imageItems list, shown three
            // per row.
            val galleryItemList = viewModel.imageItems
            activity?.let { act ->
                recyclerAdapterForGallery = GalleryAdapter(act, this, galleryItemList)

                binding?.galleryRecycler?.apply {
                    layoutManager = GridLayoutManager(act, 3)
                    // Tells RecyclerView that adapter changes never alter its own size, so it can
                    // skip relayout of the list itself.
                    setHasFixedSize(true)
                    adapter = recyclerAdapterForGallery
                }

                Log.i("TAG", "setAdapterForGallery: ${galleryItemList.size}")
                // Placeholder and ad are decided on the item count at this moment, and only when
                // the adapter is first built; a return from the back stack skips this block.
                if (galleryItemList.isEmpty()) {
                    binding?.galleryPlaceholder?.visibility = View.VISIBLE
                } else {
                    binding?.galleryPlaceholder?.visibility = View.GONE
                    // The ad needs more than three items: with 4 the ad block runs, while with 3
                    // the container is hidden below.
                    if (galleryItemList.size > 3) {
                        binding?.let { galleryBinding ->
                            val adBinding = galleryBinding.nativeAdContainer
                            val adRoot = adBinding.root
                            // The container first follows the remote visibility flag; loading then
                            // also requires a non-premium user, the remote enable flag and a
                            // network, and the container is hidden otherwise.
                            adRoot.showIf(RemoteConfigFlags.nativeGalleryVisible)
                            if (!AdFlagsMain.isPremiumUser && RemoteConfigFlags.nativeGalleryEnabled) {
                                val networkContext = context
                                if (networkContext != null && networkContext.isNetworkAvailable()) {
                                    context?.let { loadContext ->
                                        if (NativeAdManager.nativeAd != null) {
                                            // A preloaded ad is shown right away and then consumed
                                            if (isVisible) {
                                                // Reached only while the fragment is visible;
                                                // otherwise the preloaded ad is neither shown nor
                                                // cleared and stays in NativeAdManager.
                                                context?.let { showContext ->
                                                    NativeAdManager.showNativeAd(
                                                        NativeAdManager.nativeAd,
                                                        showContext,
                                                        adBinding.nativeAdContainer,
                                                        adBinding.admobNativeContainer,
                                                        AdPlacement.NATIVE_7B
                                                    )
                                                    NativeAdManager.nativeAd = null
                                                }
                                            }
                                        } else {
                                            // Replaces whatever callback the shared slot held;
                                            // when it runs it checks isVisible at that moment,
                                            // then shows the shared ad with the captured context
                                            // and clears it.
                                            NativeAdManager.onAdLoaded = null
                                            NativeAdManager.onAdLoaded = {
                                                if (isVisible) {
                                                    NativeAdManager.showNativeAd(
                                                        NativeAdManager.nativeAd,
                                                        loadContext,
                                                        adBinding.nativeAdContainer,
                                                        adBinding.admobNativeContainer,
                                                        AdPlacement.NATIVE_7B
                                                    )
                                                    NativeAdManager.nativeAd = null
                                                }
                                            }
                                            // Kept so onDestroyView can tell whether the shared
                                            // slot still holds this screen's callback.
                                            adLoadedCallback = NativeAdManager.onAdLoaded
                                            // A load already in flight is not restarted, so this
                                            // screen never starts a second concurrent request.
                                            if (!NativeAdManager.isLoading) {
                                                val adUnitId =
                                                    galleryBinding.root.context.getString(R.string.native_inner)
                                                NativeAdManager.loadNativeAd(loadContext, adUnitId, "")
                                            }
                                        }
                                    }
                                } else {
                                    adRoot.hide()
                                }
                            } else {
                                adRoot.hide()
                            }
                        }

                        // Observed for the view's lifetime; each true value shows the container
                        // again per the remote flag, including after it was hidden above for
                        // premium or no network.
                        AdFlagsMain.adLoaded.observe(viewLifecycleOwner) { loaded ->
                            if (loaded == true) {
                                binding?.nativeAdContainer?.root
                                    ?.showIf(RemoteConfigFlags.nativeGalleryVisible)
                            }
                        }

                    } else {
                        binding?.nativeAdContainer?.root?.hide()
                    }
                }
            }
        }

        viewModel.folderUpdates.observe(viewLifecycleOwner) { folders ->
            folderAdapter = FolderAdapter(folders, this)
            binding?.folderView?.adapter = folderAdapter
        }

        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading == true) {
                binding?.galleryProgress?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the spinner's space in the layout, so nothing
                // shifts when loading ends.
                binding?.galleryProgress?.visibility = View.INVISIBLE
            }

        }

        viewModel.selectionChanges.observe(viewLifecycleOwner) {

            // Counts selectedPaths; with two picks the label reads the import1 text followed by "
            // (2)".
            binding?.importTextView?.text = getString(R.string.import1) + " (${selectedPaths.size})"
        }

        viewModel.importEvents.observe(viewLifecycleOwner) { imported ->
            if (imported == true) {
                val backStackEntry = findNavController().currentBackStackEntry
                // The action is only taken while the gallery is current; once editing is on top, a
                // repeated true value does nothing.
                if (backStackEntry?.destination?.id == R.id.galleryFragment) {
                    this.view?.let {
                        Navigation.findNavController(it)
                            .navigate(R.id.action_galleryFragment_to_editingFragment)
                    }
                }
            }
        }

        activity?.let { act ->
            if (act is MainActivity) {
                progressDialog = Documentfunction.setupProgressDialog(act, 0)
            }
        }

        // Tapping the shade behind the open folder list closes it; tapping the folder name toggles
        // it.
        binding?.backShade?.onClick { setFolderListVisible(false) }
        binding?.folderNameClick?.onClick {
            setFolderListVisible(binding?.folderView?.visibility != View.VISIBLE)
        }

        binding?.importTextView?.onClick {
            // With nothing picked a toast appears and the view model is not called; otherwise the
            // list is passed with true.
            if (selectedPaths.isEmpty()) {
                Toast.makeText(requireContext(), R.string.select_files_error, Toast.LENGTH_LONG).show()
            } else {
                viewModel.handleSelectedFiles(selectedPaths, true)
            }
        }

        // Goes through the activity's back handling instead of popping here.
        binding?.backBtn?.onClick { activity?.onBackPressed() }

        localItems.addAll(sharedItems)
    }


    override fun goBack() {
        // The flag guards against handling the same back press twice
        if (MainActivity.isInitialized) {
            // requireActivity and the cast throw when the fragment is detached or hosted by
            // another activity; the flag then stays false.
            MainActivity.isInitialized = false

            requireActivity() as MainActivity
            MainActivity.isInitialized = true

            // An open folder list takes the back press: it closes and the screen stays.
            if (binding?.folderView?.visibility == View.VISIBLE) {
                setFolderListVisible(false)
                return
            }

            // Pops only while the gallery is current, so a late back press never pops another
            // destination.
            val backStackEntry = findNavController().currentBackStackEntry
            if (backStackEntry != null) {
                when (backStackEntry.destination.id) {
                    R.id.galleryFragment -> {
                        findNavController().popBackStack()
                    }
                }
            }
        }
    }

    /**
     * List and shade always change together; hidden uses INVISIBLE, and the arrow shows up while
     * open and down while closed.
     */
    private fun setFolderListVisible(visible: Boolean) {
        if (visible) {
            binding?.folderView?.visibility = View.VISIBLE
            binding?.backShade?.visibility = View.VISIBLE
            // Arguments are left, top, right, bottom drawable ids; 0 leaves a slot empty, so only
            // the right-hand arrow is set.
            binding?.folderNameClick?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.upicon,
                0
            )
        } else {
            binding?.folderView?.visibility = View.INVISIBLE
            binding?.backShade?.visibility = View.INVISIBLE
            binding?.folderNameClick?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.dropdown,
                0
            )
        }
    }

    /**
     * Any state other than Unselected counts as selected. An out-of-range position changes neither
     * the item flag nor selectedPaths, yet the label is still refreshed.
     */
    fun updateSelection(filePath: File, imageItemPosition: Int, checker: SelectionState) {
        if (imageItemPosition >= 0 && imageItemPosition < sharedItems.size) {
            val imageItem: ImageItem = sharedItems[imageItemPosition]
            imageItem.isSelected = checker != SelectionState.Unselected
            // Example: picking a.jpg and b.jpg, then unselecting a.jpg, leaves [b.jpg] and " (1)";
            // picking the same file twice adds it twice, and one unselect removes only the first
            // copy.
            if (checker != SelectionState.Unselected) {
                selectedPaths.add(filePath)
            } else {
                selectedPaths.remove(filePath)
            }
        }
        binding?.importTextView?.text = getString(R.string.import1) + " (${selectedPaths.size})"
    }


}
