/*
 * Google Play Billing glue. connect must run first: it builds the purchase Room database,
 * device-protected price preferences and the BillingClient. When setup succeeds, connect restores
 * owned subscriptions and in-app products and starts ProductFactory.loadPrice. Each purchase list,
 * restored or new, goes through onPurchases. onPurchases records owned product ids, stores them in
 * PurchaseDatabase and recomputes PremiumState from everything owned so far. loadPrice caches
 * ProductDetails, which purchase needs, and saves formatted prices under "product/offer" keys,
 * which getPriceInfo reads back. plsStart marks a purchase as requested and buys the weekly plan
 * when called from an activity.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import androidx.room.Room
import com.obbetor.iap.billing.helper.billingPrefernces.PurchaseDatabase
import com.obbetor.iap.billing.helper.billingPrefernces.PurchasedProduct

/** Play Billing: purchases set PremiumState and are cached in PurchaseDatabase; prices in `billing_preferences`. */
object BillingUtils {
    data class PriceInfo(val productId: String, val offerId: String?, val price: String)

    private var prefs: SharedPreferences? = null
    internal var client: BillingClient? = null
    private val owned = mutableMapOf<String, Boolean>()

    /** Connects to the store, restores purchases and loads the prices. */
    fun connect(context: Context) {
        // Built only when no instance exists yet. Main-thread queries are allowed, so the inserts
        // in onPurchases can run on the callback thread.
        PurchaseDatabase.INSTANCE = PurchaseDatabase.INSTANCE
            ?: Room.databaseBuilder(context, PurchaseDatabase::class.java, "purchase_database").allowMainThreadQueries().build()
        // Device-protected storage can be read before the user first unlocks the device.
        prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)
        // The listener gets the outcome of purchase flows. Any non-OK result, such as a cancel, is
        // ignored.
        val c = BillingClient.newBuilder(context).enablePendingPurchases()
            .setListener { result, purchases -> if (result.responseCode == BillingResponseCode.OK) onPurchases(purchases.orEmpty()) }
            .build()
        client = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // If setup fails, no purchases are restored and no prices are loaded.
                if (result.responseCode != BillingResponseCode.OK) return
                for (type in listOf(ProductType.SUBS, ProductType.INAPP))
                    // Two separate async queries, each calling onPurchases with its own list.
                    // owned accumulates across them, so the second result does not erase the
                    // first.
                    c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { _, p -> onPurchases(p) }
                ProductFactory.loadPrice()
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun onPurchases(purchases: List<Purchase>) {
        // Only PURCHASED entries count; pending ones are skipped.
        for (p in purchases) if (p.purchaseState == Purchase.PurchaseState.PURCHASED) p.products.forEach {
            owned[it] = true
            // The lifetime product is stored as INAPP, and any other product as SUBS.
            PurchaseDatabase.INSTANCE?.purchaseDao()?.insert(PurchasedProduct(it, if (it == ProductFactory.LIFETIME) ProductType.INAPP else ProductType.SUBS))
        }
        // Example: owned {weekly} gives set(true, false), which is premium but not isPurchased.
        // Owned {lifetime} gives set(false, true), which makes both true. owned is never cleared,
        // so a product stays counted for the process's life.
        PremiumState.set(owned.keys.any { it != ProductFactory.LIFETIME }, owned[ProductFactory.LIFETIME] == true)
    }

    /** The cached price of a product (or of one offer of it), null when the store gave none. */
    fun getPriceInfo(productId: String, offerId: String?): PriceInfo? {
        // Keys look like "weekly/weekly-trial", or "lifetime/" when there is no offer. Before
        // connect, prefs is null and the result is null.
        val price = prefs?.getString("$productId/${offerId.orEmpty()}", null) ?: return null
        return PriceInfo(productId, offerId, price)
    }

    internal fun savePrice(productId: String, offerId: String?, price: String) {
        // apply writes asynchronously. A missing prefs, before connect, skips the write.
        prefs?.edit()?.putString("$productId/${offerId.orEmpty()}", price)?.apply()
    }
}

/** The plans: weekly (with a "weekly-trial" offer), monthly and yearly subscriptions and the lifetime product. */
object ProductFactory {
    /**
     * Used by onPurchases to separate the one-time purchase from subscriptions.
     */
    const val LIFETIME = "lifetime"
    private val subs = listOf("weekly", "monthly", "yearly")
    /**
     * Filled by loadPrice; purchase returns null for any product not in it yet.
     */
    private val details = mutableMapOf<String, ProductDetails>()
    /** The subscription offer to buy (plsCall: "weekly-trial" or the plain plan); else the first. */
    var offerId: String? = null

    /** Queries the products and caches their prices. */
    fun loadPrice() {
        // Without connect there is no client, and nothing is queried.
        val c = BillingUtils.client ?: return
        // One details query per product type: subscriptions, then the lifetime in-app product.
        for ((type, ids) in listOf(ProductType.SUBS to subs, ProductType.INAPP to listOf(LIFETIME))) {
            val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
            c.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { _, list ->
                for (d in list) {
                    details[d.productId] = d
                    d.oneTimePurchaseOfferDetails?.let { BillingUtils.savePrice(d.productId, null, it.formattedPrice) }
                    d.subscriptionOfferDetails?.forEach {
                        // Saves the first pricing phase of each offer. For an offer that opens
                        // with a trial phase, that is the trial's price, not the later recurring
                        // one.
                        BillingUtils.savePrice(d.productId, it.offerId, it.pricingPhases.pricingPhaseList[0].formattedPrice)
                    }
                }
            }
        }
    }

    /** Starts the store's purchase flow and gives its answer (null: no store or no such product); a purchase sets PremiumState. */
    fun purchase(activity: Activity, productId: String): BillingResult? {
        // Cleared before either early return, so the request flag drops even when no purchase flow
        // starts.
        PremiumState.purchaseRequested = false
        val c = BillingUtils.client ?: return null
        val d = details[productId] ?: return null
        // Uses the offer whose id equals offerId, else the first offer. In-app products have no
        // subscription offers, so no token is set.
        val offer = d.subscriptionOfferDetails?.let { o -> o.firstOrNull { it.offerId == offerId } ?: o.firstOrNull() }?.offerToken
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d)
        if (offer != null) params.setOfferToken(offer)
        // Returns only the result of launching the flow; the purchase itself arrives later in
        // connect's listener.
        return c.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
    }
}

/** Asks for the weekly purchase. */
fun Context.plsStart() {
    // For an Activity, purchase runs next and clears this flag again. For any other Context, the
    // flag stays true.
    PremiumState.purchaseRequested = true
    (this as? Activity)?.let { ProductFactory.purchase(it, "weekly") }
}
