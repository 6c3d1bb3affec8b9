package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import androidx.fragment.app.Fragment
import com.quaverel.pdfscanner.model.GrandModel

/** Placeholder until the home part's "All" tab is merged (that file replaces this one): the shared list of the device's PDFs. */
class AllPdfFragment : Fragment() {
    companion object {
        val allPdfFiles = ArrayList<GrandModel>()
    }
}
