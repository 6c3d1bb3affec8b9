/*
 * Builds NavDirections for four global actions. The My Files action carries no arguments; each of
 * the other three packs one value under a single key through WithArg.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/** Safe Args shape of the graph's global actions used from the home screens. */
class HomeFragmentDirections private constructor() {
    /**
     * Because this is a data class, two directions are equal when the action id, key and value all
     * match. The arguments are built fresh on each read; only Int and Boolean values are stored,
     * and any other type gives an empty Bundle.
     */
    private data class WithArg(override val actionId: Int, val key: String, val value: Any) : NavDirections {
        override val arguments: Bundle
            get() = Bundle().apply {
                when (value) {
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                }
            }
    }

    companion object {
        fun actionGlobalMyFilesFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_myFilesFragment)

        fun actionGlobalLanguageFragment(from: Int): NavDirections = WithArg(R.id.action_global_languageFragment, "from", from)

        fun actionGlobalInAppPremiumFragment(from: Int): NavDirections = WithArg(R.id.action_global_inAppPremiumFragment, "from", from)

        fun actionGlobalAppUpdateDialog(fromSettings: Boolean): NavDirections =
            WithArg(R.id.action_global_appUpdateDialog, "fromSettings", fromSettings)
    }
}
