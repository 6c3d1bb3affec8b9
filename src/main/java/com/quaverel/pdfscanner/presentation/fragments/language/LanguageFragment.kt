/*
 * Lets the user pick the app language, both during onboarding and when opened again later.
 * onCreateView inflates the layout and checks each required view before binding. onViewCreated
 * requests a native ad through the shared NativeAdManager, shows the saved language on
 * currentRadio and wires the list adapter and click listeners. onNextClicked applies and saves the
 * chosen locale, then either moves on through navigateToNextScreen or restarts MainActivity.
 * clearSelection drops the pick without saving, and SplashFragment.animationStarted decides
 * between moving forward and going back in both paths.
 */
package com.quaverel.pdfscanner.presentation.fragments.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentLanguageBinding
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import java.util.Locale
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.AdPlacement
import unnamed.LanguageBackPress
import unnamed.BaseFragment
import unnamed.LanguageAdapterFactory
import unnamed.InterstitialAdHelper
import unnamed.ItemSelectedListener
import unnamed.LanguageList
import unnamed.LanguageViewModel
import unnamed.NativeAdManager
import unnamed.RadioCheckedListener
import unnamed.LanguageNativeAdAction
import unnamed.ViewClickListener
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings

class LanguageFragment : BaseFragment() {

    var language: String? = null
    lateinit var binding: FragmentLanguageBinding
    /**
     * Created once per fragment instance, so selectedPosition and selectedItem survive a recreated
     * view.
     */
    val adapter by lazy(LanguageAdapterFactory(18))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned instance is discarded; the call only makes sure an activity-scoped
        // LanguageViewModel exists in the activity's store.
        ViewModelProvider(requireActivity())[LanguageViewModel::class.java]
        // Settings opens this screen with from = 1: onboarding is over, so Next restarts and back returns.
        if (arguments?.getInt("from") == 1) SplashFragment.animationStarted = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent and not attached, so the root's layout params come from whatever
        // container later adds it.
        val view = layoutInflater.inflate(R.layout.fragment_language, null, false)
        // Tracks the id of the required view that is looked up next, for the error message
        var missingId = R.id.all_heading
        // Views are checked in a fixed order and the first missing one is reported.
        if ((ViewBindings.findChildViewById<TextView>(view, R.id.all_heading)) != null) {
            missingId = R.id.app_bar
            if ((ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.app_bar)) != null) {
                missingId = R.id.back_ic
                val backIc = ViewBindings.findChildViewById<ImageView>(view, R.id.back_ic)
                if (backIc != null) {
                    missingId = R.id.current_heading
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.current_heading)) != null) {
                        missingId = R.id.current_radio
                        val currentRadio = ViewBindings.findChildViewById<RadioButton>(view, R.id.current_radio)
                        if (currentRadio != null) {
                            missingId = R.id.language_heading
                            if ((ViewBindings.findChildViewById<TextView>(view, R.id.language_heading)) != null) {
                                missingId = R.id.language_rec
                                val languageRec = ViewBindings.findChildViewById<RecyclerView>(view, R.id.language_rec)
                                if (languageRec != null) {
                                    missingId = R.id.native_ad_container
                                    val nativeAdView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container)
                                    if (nativeAdView != null) {
                                        val nativeAdBinding = NativeAdBinding.bind(nativeAdView)
                                        missingId = R.id.next
                                        val next = ViewBindings.findChildViewById<TextView>(view, R.id.next)
                                        if (next != null) {
                                            // Reached only when every required view was found, so
                                            // bind works on a complete layout.
                                            binding = FragmentLanguageBinding.bind(view)
                                            return binding.root
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // missingId always holds the last id looked up; for example, if language_rec is absent,
        // every check before it passed, missingId was last set to R.id.language_rec, and the
        // exception names that resource.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("checkFragment", "language onViewCreated ")
        language = "English"

        val activity = activity
        // An ad is requested only when ads are not removed, an activity is attached, the device is
        // online and languageNativeEnabled is on; otherwise only the inner ad container is hidden.
        // Unlike FeatureTwoFragment, SplashFragment.nativeAd2 is not consulted.
        if (!AdFlagsMain.adsRemoved && activity != null && InterstitialAdHelper.isOnline(activity) && AdConfig.languageNativeEnabled) {
            val context = context
            if (context != null) {
                if (NativeAdManager.loadedAd != null) {
                    // When isVisible is false, loadedAd is left in place and no new load starts.
                    if (isVisible) {
                        NativeAdManager.populateView(
                            NativeAdManager.loadedAd,
                            context,
                            binding.nativeAdContainer.nativeAdContainer,
                            binding.nativeAdContainer.admobNativeContainer,
                            AdPlacement.NATIVE_6C
                        )
                        NativeAdManager.loadedAd = null
                    }
                } else {
                    NativeAdManager.adListener = null
                    // This replaces any listener another screen installed, even while that
                    // screen's load is running.
                    NativeAdManager.adListener = LanguageNativeAdAction(16, this@LanguageFragment, context)
                    if (!NativeAdManager.isLoading) {
                        val nativeAdId = binding.root.context.getString(R.string.native_language)
                        NativeAdManager.loadAd(context, nativeAdId, "")
                    }
                }
            }
        } else {
            binding.nativeAdContainer.nativeAdContainer.visibility = View.GONE
        }

        configureBackPress(LanguageBackPress(this, 0))

        val sharedPref = requireContext().getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE)
        // Falls back to "en" both when the key is missing and when it holds null.
        val selectedLanguageCode = sharedPref.getString("selected_language", "en") ?: "en"
        binding.backIc.visibility = View.GONE
        // Every item is scanned, so if two items shared a code the last one would fill
        // currentRadio; if none matches, the radio keeps its layout text.
        for (i in LanguageList.items.indices) {
            val item = LanguageList.items[i]
            if (item.code == selectedLanguageCode) {
                binding.currentRadio.text = LanguageList.items[i].displayName
                binding.currentRadio.setCompoundDrawablesWithIntrinsicBounds(
                    LanguageList.items[i].flagRes,
                    0, R.drawable.selector_language, 0
                )
            }
        }
        binding.languageRec.adapter = adapter
        binding.currentRadio.setOnCheckedChangeListener(RadioCheckedListener(binding, this))
        binding.backIc.setOnClickListener(ViewClickListener(this))
        binding.next.setOnClickListener(ViewClickListener(binding, this))
        adapter.onItemClick = ItemSelectedListener(this, 20)
    }

    /**
     * The bounds check skips -1, the value meaning nothing is selected, before clearing the flag
     * on the shared LanguageList item. No language is saved here; the user moves on during
     * onboarding and goes back otherwise.
     */
    fun clearSelection() {
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < LanguageList.items.size) {
            LanguageList.items[adapter.selectedPosition].isSelected = false
            adapter.notifyItemChanged(adapter.selectedPosition)
        }
        adapter.selectedPosition = -1
        adapter.selectedItem = null

        if (SplashFragment.animationStarted)
            navigateToNextScreen()
        else goBack()
    }

    /**
     * With no item picked, nothing is saved and only navigation happens; with a pick but an
     * activity other than MainActivity, the method does nothing at all.
     */
    fun onNextClicked() {
        val languageCode = adapter.selectedItem?.code
        if (languageCode != null) {
            val activity = activity
            if (activity != null && activity is MainActivity) {
                Log.i("checkLangStatus", "1:next btn press at start of if ")
                Log.i("language_code", "initListener:$languageCode ")
                // LanguageList.items is shared, so the flag is cleared to keep the item from
                // showing as checked the next time the list appears.
                LanguageList.items[adapter.selectedPosition].isSelected = false
                // The code is stored under the key "English" in "LanguagePreference", a separate
                // file from "LanguagePrefs", which is written below and read by onViewCreated.
                val sharedPreferences = requireContext().getSharedPreferences("LanguagePreference", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putString("English", languageCode)
                editor.apply()

                // The code is used directly as the language tag; for example, a code of "ar" would
                // give a locale whose layout direction is RTL, so the decor view below is flipped.
                val locale = Locale(languageCode)
                Locale.setDefault(locale)
                val configuration = resources.configuration
                configuration.setLocale(locale)
                val appConfiguration = requireContext().applicationContext.resources.configuration
                appConfiguration.setLocale(locale)
                // Both the fragment's and the application's resources are updated, so strings
                // loaded later through either context use the new locale.
                resources.updateConfiguration(configuration, resources.displayMetrics)
                requireContext().applicationContext.resources.updateConfiguration(appConfiguration, requireContext().applicationContext.resources.displayMetrics)

                if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
                    requireActivity().window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                } else {
                    requireActivity().window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                }

                Log.i("checkLangStatus", "2:inside saveSelectedLanguage ")
                val sharedPref = requireContext().getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE)
                sharedPref.edit().putString("selected_language", languageCode).apply()

                // When onboarding is running this moves forward; otherwise the else branch
                // rebuilds the activity so every screen is inflated again in the new language.
                if (SplashFragment.animationStarted) {
                    Log.i("checkLangStatus", "3:inside navigate ")
                    if (SplashFragment.animationStarted) {
                        Log.i("checkLangStatus", "3-a:inside navigate -in if ")
                        navigateToNextScreen()
                    } else goBack()
                } else {
                    // NEW_TASK with CLEAR_TASK discards the existing back stack, so no screen in
                    // the old language stays behind; finish then ends the current instance.
                    val intent = Intent(requireActivity(), MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(intent)
                    requireActivity().finish()
                }
                Log.i("checkLangStatus", "4:next btn press at end of if ")
            }
        } else {
            Log.i("checkLangStatus", "5:next btn press in main else ")
            if (SplashFragment.animationStarted) {
                Log.i("checkLangStatus", "5-a in if ")
                navigateToNextScreen()
            } else {
                Log.i("checkLangStatus", "5-b in else ")
                goBack()
            }
        }
    }

    /**
     * If the current back stack entry is not languageFragment, for example after a second tap once
     * navigation already happened, nothing is done.
     */
    fun navigateToNextScreen() {
        val navController = NavHostFragment.findNavController(this)
        // Only navigate while languageFragment is the current destination
        val currentDestination = navController.currentBackStackEntry
        if (currentDestination?.destination?.id == R.id.languageFragment) {
            // When ads are removed or the secondary flag is active, variants 1, 2 and any unlisted
            // value go to featureFragments. Otherwise variant 2 opens the premium screen, and 1
            // and unlisted values open the free trial; for example, variant 5 with both flags
            // false opens newFreeTrial.
            when (AdConfig.languageVariant) {
                1 -> { // Free trial Action
                    if (AdFlagsMain.adsRemoved || AdFlagsSecondary.isSecondaryActive) {
                        navController.navigate(R.id.featureFragments)
                    } else {
                        navController.navigate(R.id.newFreeTrial)
                    }
                }

                2 -> { // Premium Screen Action
                    if (AdFlagsMain.adsRemoved || AdFlagsSecondary.isSecondaryActive) {
                        navController.navigate(R.id.featureFragments)
                    } else {
                        navController.navigate(R.id.newPremiumFragment)
                    }
                }

                0 -> { // Home Screen Action
                    // Only homeVariant 1 opens featureFragments; 0 and every other value open
                    // homeFragment.
                    when (AdConfig.homeVariant) {
                        0 -> {
                            navController.navigate(R.id.homeFragment)
                        }

                        1 -> {
                            navController.navigate(R.id.featureFragments)
                        }
                        else -> {
                            navController.navigate(R.id.homeFragment)
                        }
                    }
                }

                else -> {
                    if (AdFlagsMain.adsRemoved || AdFlagsSecondary.isSecondaryActive) {
                        navController.navigate(R.id.featureFragments)
                    } else {
                        navController.navigate(R.id.newFreeTrial)
                    }
                }
            }
        }
    }
}
