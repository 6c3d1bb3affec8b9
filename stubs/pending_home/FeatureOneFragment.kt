/* TEMPORARY, home branch only: stands in for the onboarding part's FeatureOneFragment (its companion flags that
 * HomeFragment resets) until that branch brings the real class into the build. Delete this file on merge. */
package com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments

class FeatureOneFragment {
    companion object {
        var screenOneResumed = false
        var screenThreeActive = false
    }
}
