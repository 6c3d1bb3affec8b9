/*
 * Lists a project's pages in a RecyclerView whose items can be reordered by dragging, and lets the
 * user add images from the gallery or the camera. onCreateView builds the binding once and starts
 * SortingLoadTask on the IO dispatcher. setupRecyclerView creates the adapter, attaches an
 * ItemTouchHelper driven by DragCallback, and adds a scroll listener outside selection mode. Other
 * code can set the companion flag pendingRefresh to ask for a reload; onResume clears the flag and
 * starts SortingReloadTask. Every navigation step first checks that this fragment is the current
 * back-stack entry.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentSortingBinding
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import unnamed.BaseFragment
import androidx.appcompat.app.AlertDialog
import unnamed.DialogDismissAdapter
import unnamed.DragCallback
import androidx.recyclerview.widget.ItemTouchHelper
import unnamed.FragmentResultCallback
import unnamed.PermissionDialogConfirmAction
import androidx.activity.result.contract.ActivityResultContracts
import unnamed.SelectImageSortingAdapter
import unnamed.SortingBackAction
import unnamed.SortingLoadTask
import unnamed.SortingReloadTask
import unnamed.SortingScrollListener
import unnamed.setOnClick
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SortingFragment : BaseFragment() {

   /**
    * Launcher for picking images from the gallery.
    */
   val permissionLauncher =
      registerForActivityResult(
         ActivityResultContracts.StartActivityForResult(),
         FragmentResultCallback(this, 7)
      )


   /**
    * Opens the gallery picker for "gallery", otherwise the camera screen,
    * or a permission dialog when the camera permission is missing.
    * @param source "gallery" for the gallery, anything else for the camera.
    */
   fun onSourceSelected(source: String) {
      // Only the exact string "gallery" opens the picker. Any other value takes the camera path.
      if (source == "gallery") {
         val navController = NavHostFragment.findNavController(this)
         // Launches only while this fragment is the current destination, so a call that arrives
         // after the user has left the screen does nothing.
         if (navController.currentBackStackEntry?.destination?.id == R.id.sortingFragment) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
               type = "image/*"
               putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            permissionLauncher.launch(intent)
         }
      } else {
         val context = activity
         context?.let {
            // The camera path does nothing unless the host activity is a MainActivity.
            if (context is MainActivity) {
               // With the camera permission granted, the fragment goes to the camera screen with
               // fromSorting set to true. Without it, a custom permissions dialog is shown.
               if (ContextCompat.checkSelfPermission(
                     context,
                     Manifest.permission.CAMERA
                  ) == PackageManager.PERMISSION_GRANTED
               ) {
                  val navController = NavHostFragment.findNavController(this)
                  if (navController.currentBackStackEntry?.destination?.id == R.id.sortingFragment) {
                     val bundle = Bundle()
                     bundle.putBoolean("fromSorting", true)
                     navController.navigate(
                        R.id.action_sortingFragment_to_cameraFragment,
                        bundle,
                        null
                     )
                  }
               } else {
                  activity?.let {
                     val dialogView: View = LayoutInflater.from(it as MainActivity).inflate(R.layout.layout_permissions_dialog, null)
                     val dialog = AlertDialog.Builder(it).apply {
                        setView(dialogView)
                     }.create()
                     // setCanceledOnTouchOutside(false) takes effect after show, so a tap outside
                     // the dialog does not close it.
                     dialog.show()
                     dialog.setCanceledOnTouchOutside(false)

                     dialogView.findViewById<View>(R.id.title_heading_tv)
                     dialogView.findViewById<View>(R.id.statement_tv)
                     dialogView.findViewById<View>(R.id.cancel_btn)
                     dialogView.findViewById<View>(R.id.confirm_btn)

                     val cancelButton: View = dialogView.findViewById(R.id.cancel_btn)
                     // The cancel button closes through DialogDismissAdapter, and the confirm
                     // button is handled by PermissionDialogConfirmAction, which is given the
                     // dialog and this fragment.
                     cancelButton.setOnClick(DialogDismissAdapter(dialog, 4))

                     val confirmButton: View = dialogView.findViewById(R.id.confirm_btn)
                     confirmButton.setOnClick(PermissionDialogConfirmAction(7, dialog, this))

                  }
               }
            }
         }

      }


   }

   /**
    * Acts only while MainActivity.isInitialized is true. The flag is cleared and then set back to
    * true when an activity is attached, so it ends up false only when the fragment has no
    * activity.
    */
   override fun goBack() {
      val clickFrom = MainActivity.baseUrl
      if (MainActivity.isInitialized) {
         MainActivity.isInitialized = false
         val act = activity
         if (act != null) {
            val activity = act as MainActivity
            MainActivity.isInitialized =true

         }
         // Any exception from looking up the NavController or popping is caught and dropped. So a
         // back call on a fragment with no NavController does not crash.
         try {


            val navController = NavHostFragment.findNavController(this)
            val currentDestination = navController.currentBackStackEntry
            if (currentDestination?.destination?.id == R.id.sortingFragment) {
               navController.popBackStack()
            }

         } catch (it: Exception) {

         }
      }

   }


   /**
    * Sets up the sorting adapter and drag support on the recycler view.
    *  @param listReceived is mutable list of documents to be rearranged.
    */
   fun setupRecyclerView(listReceived: ArrayList<WholeProjectModel>, isSelection: Boolean) {
      val act = requireActivity()
      adapterSelectImageSorting = SelectImageSortingAdapter(
         listReceived, this, act, isSelection
      )

      // DragCallback wraps the adapter so drag gestures reach it. The helper attaches to the
      // recycler view of the current binding, which should already exist when this runs.
      val callback = DragCallback(adapterSelectImageSorting)

      itemTouchHelper = ItemTouchHelper(callback)
      itemTouchHelper?.attachToRecyclerView(binding?.sortingRecyclerView)

      binding?.also { it.sortingRecyclerView.adapter = adapterSelectImageSorting }

      // The scroll listener is added only when the list is not in selection mode.
      if (!isSelection) {

         binding?.also {
            it.sortingRecyclerView.setOnScrollChangeListener(SortingScrollListener(this, listReceived))
         }
      }
   }

   val selectedItems: ArrayList<WholeProjectModel> = ArrayList()
   var itemTouchHelper: ItemTouchHelper? = null

   var binding: FragmentSortingBinding? = null
   /**
    * lateinit: reading it before setupRecyclerView has run throws
    * UninitializedPropertyAccessException.
    */
   lateinit var adapterSelectImageSorting: SelectImageSortingAdapter
   override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
   ): View? {
      Log.i(
         "back_press_checker", "inside SortingFragment onCreateView"
      )
      // The binding lives as long as the fragment, so the layout, the load task and the analytics
      // call each happen once per fragment instance.
      if (binding == null) {
         val view = inflater.inflate(R.layout.fragment_sorting, null, false)
         // id of the view being looked up, reported when it is missing
         var missingId = R.id.backBtn
         // missingId follows the id being searched, so the thrown message names the first of the
         // eight required views that is missing.
         binding = run lookup@{
            val backBtn = ViewBindings.findChildViewById<ImageView>(view, R.id.backBtn)
               ?: return@lookup null
            missingId = R.id.doneBtn
            val doneBtn = ViewBindings.findChildViewById<TextView>(view, R.id.doneBtn)
               ?: return@lookup null
            missingId = R.id.heading
            val heading = ViewBindings.findChildViewById<TextView>(view, R.id.heading)
               ?: return@lookup null
            missingId = R.id.openCloseViewSort
            val openCloseViewSort = ViewBindings.findChildViewById<TextView>(view, R.id.openCloseViewSort)
               ?: return@lookup null
            missingId = R.id.sortingRecyclerView
            val sortingRecyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.sortingRecyclerView)
               ?: return@lookup null
            missingId = R.id.totClick
            val totClick: View = ViewBindings.findChildViewById<View>(view, R.id.totClick)
               ?: return@lookup null
            missingId = R.id.totImg
            val totImg = ViewBindings.findChildViewById<ImageView>(view, R.id.totImg)
               ?: return@lookup null
            missingId = R.id.view
            val viewArea: View = ViewBindings.findChildViewById<View>(view, R.id.view)
               ?: return@lookup null
            FragmentSortingBinding(
               view as ConstraintLayout,
               backBtn, doneBtn, heading, openCloseViewSort,
               sortingRecyclerView, totClick, totImg, viewArea
            )
         } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
         )


         // Loads the list off the main thread, in a scope that is not bound to the fragment's
         // lifecycle.
         CoroutineScope(Dispatchers.IO)
            .launch(block = SortingLoadTask(this, null))

         postFragNameAnalytic("sorting_fragment")
      }
      return binding?.root
   }

   override fun onResume() {
      super.onResume()
      // The flag is cleared before the task starts, so each request gives one reload even if
      // onResume runs again while the task is still running.
      if (pendingRefresh) {
         pendingRefresh = false // reset flag
         CoroutineScope(Dispatchers.IO)
            .launch(block = SortingReloadTask(this, null))
      }
      // Set on every resume, so the back action is in place again after returning from the camera
      // or the gallery.
      configureBackPress(
         SortingBackAction(
            this,0
         )
      )
   }

   companion object {
      /**
       * Set when the list has to be loaded again on the next resume.
       */
      @JvmField
      var pendingRefresh: Boolean = false

   }


}
