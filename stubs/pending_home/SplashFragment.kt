/* TEMPORARY, home branch only: stands in for core's SplashFragment (the start destination and the companion
 * values HomeFragment reads) until core brings the real class into the build. Delete this file on merge. */
package com.quaverel.pdfscanner.presentation.fragments

import androidx.fragment.app.Fragment

class SplashFragment : Fragment() {
    companion object {
        var appRunCounter = 1
        var isSplashVisible = false
        var isFromSplash = false
    }
}
