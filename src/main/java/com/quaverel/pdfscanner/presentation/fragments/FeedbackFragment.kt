/*
 * Runs a feedback form screen. On the first view creation it inflates the layout, looks up every
 * child view, wraps them in a binding and wires nine category toggles, a screenshot picker and a
 * submit button. Later view creations reuse that binding as is. Toggle taps add to or remove from
 * selectedIndices, and picked images add to imagePaths, whose preview list is rebuilt by
 * updateImageList. Submitting with text clears both lists and resets every toggle. The window's
 * soft-input mode is set to resize on create and resume and to nothing on pause.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import unnamed.BaseFragment
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentFeedbackBinding
import unnamed.ImagePreviewAdapter
import unnamed.setOnClick

class FeedbackFragment : BaseFragment() {
    /**
     * Kept after the first onCreateView and never reset here, so every later view creation returns
     * this same root and keeps its listeners.
     */
    var binding: FragmentFeedbackBinding? = null
    /**
     * Content Uri strings in the order they were picked. Nothing checks for repeats, so picking
     * the same image twice adds it twice.
     */
    val imagePaths = ArrayList<String>()
    /**
     * Created on the first updateImageList call only. Later calls refill this adapter instead of
     * creating a new one.
     */
    var recyclerImgHorizontalAdapter: ImagePreviewAdapter? = null
    lateinit var feedbackStrings: Array<String>
    /**
     * Holds category numbers 0 to 8 in tap order, one per toggle, from the constant passed in each
     * click handler.
     */
    val selectedIndices = arrayListOf<Int>()
    lateinit var imagePickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resize lets the window shrink when the keyboard opens, so the scroll view can bring the
        // text fields into view.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        if (binding == null) {
            val view = inflater.inflate(R.layout.fragment_feedback, null, false)
            // Each lookup below first stores the id it is about to search for. When the run block
            // bails out, this holds the id that was not found, e.g. R.id.heading if only the
            // heading is absent.
            var missingId = R.id.ads
            // Looks up every view of the layout
            val inflated = run {
                val ads = ViewBindings.findChildViewById<TextView>(view, R.id.ads) ?: return@run null
                missingId = R.id.appNotResponsive
                val appNotResponsive = ViewBindings.findChildViewById<TextView>(view, R.id.appNotResponsive) ?: return@run null
                missingId = R.id.backFeedback
                val backFeedback = ViewBindings.findChildViewById<ImageView>(view, R.id.backFeedback) ?: return@run null
                missingId = R.id.crash
                val crash = ViewBindings.findChildViewById<TextView>(view, R.id.crash) ?: return@run null
                missingId = R.id.dontKnowUse
                val dontKnowUse = ViewBindings.findChildViewById<TextView>(view, R.id.dontKnowUse) ?: return@run null
                missingId = R.id.email
                val email = ViewBindings.findChildViewById<EditText>(view, R.id.email) ?: return@run null
                missingId = R.id.explain
                val explain = ViewBindings.findChildViewById<EditText>(view, R.id.explain) ?: return@run null
                missingId = R.id.filterNotApplied
                val filterNotApplied = ViewBindings.findChildViewById<TextView>(view, R.id.filterNotApplied) ?: return@run null
                missingId = R.id.functionDisable
                val functionDisable = ViewBindings.findChildViewById<TextView>(view, R.id.functionDisable) ?: return@run null
                missingId = R.id.heading
                val heading = ViewBindings.findChildViewById<TextView>(view, R.id.heading) ?: return@run null
                missingId = R.id.myScroll
                val myScroll = ViewBindings.findChildViewById<ScrollView>(view, R.id.myScroll) ?: return@run null
                missingId = R.id.other
                val other = ViewBindings.findChildViewById<TextView>(view, R.id.other) ?: return@run null
                missingId = R.id.premiumNotWorking
                val premiumNotWorking = ViewBindings.findChildViewById<TextView>(view, R.id.premiumNotWorking) ?: return@run null
                missingId = R.id.submitBtn
                val submitBtn = ViewBindings.findChildViewById<TextView>(view, R.id.submitBtn) ?: return@run null
                missingId = R.id.suggestion
                val suggestion = ViewBindings.findChildViewById<TextView>(view, R.id.suggestion) ?: return@run null
                missingId = R.id.textView29
                val textView29 = ViewBindings.findChildViewById<TextView>(view, R.id.textView29) ?: return@run null
                missingId = R.id.textView36
                val textView36 = ViewBindings.findChildViewById<TextView>(view, R.id.textView36) ?: return@run null
                missingId = R.id.textView37
                val textView37 = ViewBindings.findChildViewById<TextView>(view, R.id.textView37) ?: return@run null
                missingId = R.id.textView38
                val textView38 = ViewBindings.findChildViewById<TextView>(view, R.id.textView38) ?: return@run null
                missingId = R.id.uploadScreenShot
                val uploadScreenShot = ViewBindings.findChildViewById<RecyclerView>(view, R.id.uploadScreenShot) ?: return@run null
                missingId = R.id.uploadScreenShotClick
                val uploadScreenShotClick = ViewBindings.findChildViewById<ImageView>(view, R.id.uploadScreenShotClick) ?: return@run null
                missingId = R.id.view
                val divider = ViewBindings.findChildViewById<View>(view, R.id.view) ?: return@run null
                // The arguments are positional, so their order must match the binding
                // constructor's parameter order. The cast requires the layout's root to be a
                // ConstraintLayout.
                FragmentFeedbackBinding(
                    view as ConstraintLayout, backFeedback, heading, myScroll, textView29, crash,
                    appNotResponsive, ads, functionDisable, filterNotApplied, premiumNotWorking, dontKnowUse,
                    suggestion, other, textView36, explain, textView37, email, textView38,
                    uploadScreenShotClick, uploadScreenShot, divider, submitBtn
                )
            }
            // Null here means one lookup failed. The error names that view by its resource name,
            // taken from missingId.
            if (inflated == null) {
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
            binding = inflated
            Log.i("checkNavFlow", "onCreateView: FeedbackFragment")
            feedbackStrings = resources.getStringArray(R.array.feedBackStrings)
            // Sends the click to the activity's back dispatcher, so it takes the same path as the
            // system back button.
            binding?.backFeedback?.setOnClick {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            // Each toggle passes its own fixed index, which ends up in selectedIndices. Changing
            // an index here also changes what a selection means.
            binding?.crash?.setOnClick {
                toggleSelection(binding?.crash, 0)
            }
            binding?.appNotResponsive?.setOnClick {
                toggleSelection(binding?.appNotResponsive, 1)
            }
            binding?.ads?.setOnClick {
                toggleSelection(binding?.ads, 2)
            }
            binding?.functionDisable?.setOnClick {
                toggleSelection(binding?.functionDisable, 3)
            }
            binding?.filterNotApplied?.setOnClick {
                toggleSelection(binding?.filterNotApplied, 4)
            }
            binding?.premiumNotWorking?.setOnClick {
                toggleSelection(binding?.premiumNotWorking, 5)
            }
            binding?.dontKnowUse?.setOnClick {
                toggleSelection(binding?.dontKnowUse, 6)
            }

            binding?.suggestion?.setOnClick {
                toggleSelection(binding?.suggestion, 7)
            }
            binding?.other?.setOnClick {
                toggleSelection(binding?.other, 8)
            }

            // Only images are offered. The result arrives in the callback registered below.
            binding?.uploadScreenShotClick?.setOnClick {
                imagePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            binding?.submitBtn?.setOnClick {
                // isNullOrBlank also catches a null binding and text made only of spaces. In that
                // case the toast is shown, the field takes focus and nothing is reset.
                if (binding?.explain?.text.isNullOrBlank()) {
                    // Guards the toast so requireContext is only called while the fragment is
                    // attached.
                    if (isAdded && context != null) {
                        Toast.makeText(
                            requireContext(),
                            "Please enter something in feedback",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    binding?.explain?.requestFocus()
                    return@setOnClick
                }
                // Runs only after the text check passes. From here on, the form goes back to its
                // empty state.
                Documentfunction.hideKeyboard(requireActivity())
                binding?.explain?.text?.clear()
                selectedIndices.clear()
                imagePaths.clear()
                // Pushes the now empty path list to the preview. This creates the adapter if no
                // image was ever picked.
                updateImageList()
                // Each of the nine toggles goes back to silver with the exact "Unchecked" tag.
                // toggleSelection tests for that tag, so the next tap checks the toggle again.
                binding?.crash?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.crash?.tag = "Unchecked"
                binding?.appNotResponsive?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.appNotResponsive?.tag = "Unchecked"
                binding?.ads?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.ads?.tag = "Unchecked"
                binding?.premiumNotWorking?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.premiumNotWorking?.tag = "Unchecked"
                binding?.dontKnowUse?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.dontKnowUse?.tag = "Unchecked"
                binding?.suggestion?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.suggestion?.tag = "Unchecked"
                binding?.other?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.other?.tag = "Unchecked"
                binding?.filterNotApplied?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)
                binding?.filterNotApplied?.tag = "Unchecked"
                binding?.functionDisable?.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.silver)

                binding?.functionDisable?.tag = "Unchecked"
            }
            // Registered in the same block that sets the click handlers. The upload click cannot
            // fire before this assignment, so the lateinit field is set by the time it is used.
            imagePickerLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia())
            { url ->
                if (url != null) {
                    imagePaths.add(url.toString())
                    updateImageList()
                }

            }

        }
        // Runs on every onCreateView, including the ones that reuse the cached binding.
        postAnalytic("feedback_fragment")
        postFragNameAnalytic("feedback_on_create_view")
        return binding?.root
    }

    override fun onDestroy() {
        // Closes the keyboard if it is still open for the text fields.
        Documentfunction.hideKeyboard(requireActivity())
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Switches the activity window away from resize so the setting does not stay on after this
        // screen stops being in front. onResume turns it back on.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Registers a back handler that forwards to the activity's back dispatcher.
        configureBackPress { requireActivity().onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * On the first call it creates the adapter from imagePaths and gives the RecyclerView a
     * horizontal layout manager and that adapter. Every later call copies the current paths into
     * the adapter's items and redraws the whole list.
     */
    fun updateImageList() {
        val newItems = imagePaths // The updated list of items

        recyclerImgHorizontalAdapter?.let {
            it.items.clear()
            it.items.addAll(newItems)
            it.notifyDataSetChanged()
            // Returns from updateImageList itself, so the setup below runs only while no adapter
            // exists.
            return
        }

        recyclerImgHorizontalAdapter = ImagePreviewAdapter(requireContext(), newItems, this)
        binding?.uploadScreenShot?.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            setHasFixedSize(true)
            adapter = recyclerImgHorizontalAdapter
        }
    }

    fun toggleSelection(view: TextView?, index: Int) {
        // Only the exact string "Unchecked" counts as off. Any other tag, including none, is
        // treated as on, so the tap switches the view to silver and "Unchecked".
        if (view?.tag == "Unchecked") {
            view?.tag = "Checked"
            view?.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.primary)
        } else {
            view?.tag = "Unchecked"
            view?.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.silver)

        }

        // The list membership flips on its own, whatever the tag says. Tapping crash twice gives
        // [0] and then []. The empty case just adds, which is the same result as the else branch.
        if (selectedIndices.isEmpty()) {
            selectedIndices.add(index)
        } else {
            if (selectedIndices.contains(index)) {
                // Kotlin's remove on a list of Int removes the matching value, not the element at
                // that position. So remove(5) drops the number 5 wherever it sits.
                selectedIndices.remove(index)
            } else {
                selectedIndices.add(index)
            }
        }
    }
}
