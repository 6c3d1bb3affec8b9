package unnamed

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.contextaware.OnContextAvailableListener
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.firebase.analytics.FirebaseAnalytics
import com.quaverel.pdfscanner.presentation.activity.Hilt_MainActivity
import com.quaverel.pdfscanner.presentation.activity.Premium
import javax.inject.Inject

/** What a Hilt-style activity exposes: its component. */
interface ComponentProvider {
    fun generatedComponent(): Any
}

/** Marker of the activity component's entry point. */
interface ActivityEntryPoint

/** Component manager: the activity one (delegate = the retained manager) and the retained one (parent = application, delegate = activity). */
class ComponentManager(@JvmField val parent: Any?, @JvmField val delegate: Any?) {
    constructor(activity: ComponentActivity) : this(activity, ComponentManager(activity.application, activity))

    private var component: ActivityComponentImpl? = null

    @Synchronized
    fun generatedComponent(): Any = component ?: ActivityComponentImpl(parent as ComponentActivity).also { component = it }

    companion object {
        /** The activity-retained holder, kept across configuration changes in the activity's ViewModelStore. */
        @JvmStatic
        fun retainedComponent(parent: Any?, owner: ComponentActivity): RetainedComponentEntryPoint =
            ViewModelProvider(owner)[RetainedComponentEntryPoint::class.java]
    }
}

/** The app's activity component: creates what the app injects (the Room DAOs, the preference holder). */
class ActivityComponentImpl(private val activity: ComponentActivity) : ActivityEntryPoint {
    val sharedPrefs by lazy { SharedPrefsHolder(activity) }

    /** Fills every `@Inject` field of [target] and its superclasses, and Premium's analytics (its injected member). */
    fun inject(target: Any) {
        var c: Class<*>? = target.javaClass
        while (c != null) {
            for (f in c.declaredFields) if (f.isAnnotationPresent(Inject::class.java)) {
                f.isAccessible = true
                f.set(target, provide(f.type))
            }
            c = c.superclass
        }
        if (target is Premium) target.myFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    private fun provide(type: Class<*>): Any = when (type) {
        FolderDao::class.java -> FavAndRecentDatabase.getInstance(activity).folderDao()
        FavAndRecentDb::class.java -> FavAndRecentDb.getInstance(activity)
        SharedPrefsHolder::class.java -> sharedPrefs
        else -> throw IllegalStateException("Nothing provides $type")
    }
}

/** Looks an entry point up on a component owner. */
object EntryPointLookup {
    @JvmStatic
    fun <T> get(entryPoint: Class<T>, owner: Any): T = entryPoint.cast((owner as ComponentProvider).generatedComponent())
}

/** Retained view model whose entry point is itself; holds the retained creation extras. */
class RetainedComponentEntryPoint : ViewModel() {
    @JvmField
    val holder = ViewModelHolder()

    fun <T> getEntryPoint(entryPoint: Class<T>): T = entryPoint.cast(this)
}

/** Holds the creation extras while the activity lives. */
class ViewModelHolder {
    @JvmField
    var creationExtras: CreationExtras? = null
}

/** The Hilt view-model key set of a factory; the app has no Hilt view models, so it selects none. */
class ViewModelOptions(@JvmField val id: Int)

/** Hilt-style view-model factory: no Hilt view models here, so every request goes to the default factory. */
class DelegatingViewModelFactory(private val delegate: ViewModelProvider.Factory, @JvmField val options: ViewModelOptions) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = delegate.create(modelClass)
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = delegate.create(modelClass, extras)
}

/** Injects the activity once its context is available (code 1 = MainActivity). */
class ContextAvailableListener(private val activity: ComponentActivity, private val code: Int) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) {
        if (code == 1) {
            val a = activity as Hilt_MainActivity
            if (a.injected) return
            a.injected = true
        }
        ((activity as ComponentProvider).generatedComponent() as ActivityComponentImpl).inject(activity)
    }
}
