/*
 * Shows the bitmap held in PrefsFlags.previewBitmap in a zoomable image view, with a back button
 * and system back both routed through PreviewCallback. onCreateView checks the required children
 * and builds the binding directly. onViewCreated fills in the image, and goBack pops the
 * navigation stack only while the preview is the current destination.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings

import androidx.constraintlayout.widget.ConstraintLayout

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentPreviewBinding
import com.jsibbold.zoomage.ZoomageView
import com.quaverel.pdfscanner.presentation.activity.MainActivity

import unnamed.BaseFragment
import unnamed.PreviewCallback
import unnamed.PrefsFlags
import unnamed.ViewExtensions

class PreviewFragment : BaseFragment() {
    /**
     * Assigned in onCreateView; onViewCreated relies on it, and reading it before assignment
     * throws.
     */
    lateinit var binding: FragmentPreviewBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = layoutInflater.inflate(R.layout.fragment_preview, null, false)
        // Id of the view currently looked up, reported if it is missing
        var missingId = R.id.iv
        val iv = ViewBindings.findChildViewById<ZoomageView>(view, R.id.iv)
        if (iv != null) {
            missingId = R.id.previewBackBtn
            val previewBackBtn = ViewBindings.findChildViewById<ImageView>(view, R.id.previewBackBtn)
            if (previewBackBtn != null) {
                missingId = R.id.toolbar
                if ((ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar)) != null) {
                    // The root is cast to ConstraintLayout, and the binding is constructed
                    // directly from the views already found.
                    val layout = view as ConstraintLayout
                    binding = FragmentPreviewBinding(layout, iv, previewBackBtn, view.findViewById(R.id.toolbar))
                    return layout
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onResume() {
        super.onResume()
        Log.i("back_press_checker", "inside PreviewFragment onResume")
        // Integer 1 here and 0 for the back button give PreviewCallback two distinct codes.
        configureBackPress(PreviewCallback(this, 1))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        postFragNameAnalytic("image_preview_fragment")
        postAnalytic("image_preview_fragment")

        val arguments = this@PreviewFragment.arguments

        val pos = if (arguments != null) arguments.getInt("pos", 0) else 0

        binding.iv.setImageBitmap(PrefsFlags.previewBitmap)
        ViewExtensions.setOnSafeClickListener(binding.previewBackBtn, PreviewCallback(this, 0))

    }

    override fun goBack() {
        // The flag is cleared and set back only when an activity is attached. With no activity it
        // stays false, and later goBack calls do nothing until something else sets it.
        if (MainActivity.isBackPressEnabled) {
            MainActivity.isBackPressEnabled = false
            activity?.let {
                it as MainActivity
                MainActivity.isBackPressEnabled = true
            }

            NavHostFragment.findNavController(this)
                .currentBackStackEntry?.let { navBackStackEntry ->
                    if (navBackStackEntry.destination.id == R.id.previewFragment) {
                        NavHostFragment.findNavController(this).popBackStack()
                    }
                }
        }
    }
}
