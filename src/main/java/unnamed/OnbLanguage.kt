package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.presentation.fragments.language.LanguageFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentLanguageBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ItemLanguageBinding

/** One language of the picker: its code, its own name and its flag. */
class LanguageItem(val code: String, val displayName: String, val flagRes: Int, var isSelected: Boolean = false)

/** The languages the app offers. */
object LanguageList {
    val items = listOf(
        LanguageItem("en", "English", R.drawable.onb_flag_en),
        LanguageItem("ar", "العربية", R.drawable.onb_flag_ar),
        LanguageItem("es", "Español", R.drawable.onb_flag_es),
        LanguageItem("fr", "Français", R.drawable.onb_flag_fr),
        LanguageItem("de", "Deutsch", R.drawable.onb_flag_de),
        LanguageItem("hi", "हिन्दी", R.drawable.onb_flag_hi)
    )
}

/** Activity-scoped model of the language screen. */
class LanguageViewModel : ViewModel()

/** Rows of [LanguageList]: flag, name and a check mark; a tap reports the row's position. */
class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.Holder>() {
    var selectedPosition = -1
    var selectedItem: LanguageItem? = null
    var onItemClick: (Int) -> Unit = {}

    class Holder(val binding: ItemLanguageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLanguageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = LanguageList.items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = LanguageList.items[position]
        holder.binding.root.apply {
            text = item.displayName
            setCompoundDrawablesWithIntrinsicBounds(item.flagRes, 0, R.drawable.selector_language, 0)
            isChecked = item.isSelected
            setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
        }
    }
}

/** Creates the language screen's adapter (code 18). */
class LanguageAdapterFactory(private val code: Int) : () -> LanguageAdapter {
    override fun invoke() = LanguageAdapter()
}

/** A tapped row becomes the only selection; the current-language radio is unchecked. */
class ItemSelectedListener(private val fragment: LanguageFragment, private val code: Int) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val adapter = fragment.adapter
        if (adapter.selectedPosition in LanguageList.items.indices) {
            LanguageList.items[adapter.selectedPosition].isSelected = false
            adapter.notifyItemChanged(adapter.selectedPosition)
        }
        LanguageList.items[position].isSelected = true
        adapter.selectedPosition = position
        adapter.selectedItem = LanguageList.items[position]
        adapter.notifyItemChanged(position)
        fragment.binding.currentRadio.isChecked = false
    }
}

/** Checking the current-language radio drops the list's selection. */
class RadioCheckedListener(private val binding: FragmentLanguageBinding, private val fragment: LanguageFragment) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        val adapter = fragment.adapter
        if (!isChecked || adapter.selectedPosition !in LanguageList.items.indices) return
        LanguageList.items[adapter.selectedPosition].isSelected = false
        adapter.notifyItemChanged(adapter.selectedPosition)
        adapter.selectedPosition = -1
        adapter.selectedItem = null
    }
}

/** Back icon: clears the selection and goes on; Next (with the binding): applies the choice. */
class ViewClickListener(private val binding: FragmentLanguageBinding?, private val fragment: LanguageFragment) : View.OnClickListener {
    constructor(fragment: LanguageFragment) : this(null, fragment)

    override fun onClick(v: View) = if (binding == null) fragment.clearSelection() else fragment.onNextClicked()
}

/** Shows the language screen's native ad once it has loaded (code 16). */
class LanguageNativeAdAction(private val code: Int, private val fragment: LanguageFragment, private val context: Context) : () -> Unit {
    override fun invoke() {
        val ad = NativeAdManager.loadedAd ?: return
        if (!fragment.isVisible) return
        val b = fragment.binding.nativeAdContainer
        NativeAdManager.populateView(ad, context, b.nativeAdContainer, b.admobNativeContainer, AdPlacement.NATIVE_6C)
        NativeAdManager.loadedAd = null
    }
}

/** The language screen's back press: drops the selection and goes on (code 0). */
class LanguageBackPress(private val fragment: LanguageFragment, private val code: Int) : () -> Unit {
    override fun invoke() = fragment.clearSelection()
}
