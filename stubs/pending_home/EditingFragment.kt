/* TEMPORARY, home branch only: stands in for the editing part's EditingFragment (the flag HomeFragment resets)
 * until that part writes the class. Delete this file on merge. */
package com.quaverel.pdfscanner.presentation.fragments

class EditingFragment {
    companion object {
        var newPdfCreated = false
    }
}
