package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/** Firebase Analytics wrapper: the constructor sets up the instance that logEvent posts to. */
class AnalyticsLogger(context: Context) {
    init {
        analytics = FirebaseAnalytics.getInstance(context.applicationContext)
    }

    companion object {
        private var analytics: FirebaseAnalytics? = null

        fun logEvent(event: AnalyticsEvent) {
            analytics?.logEvent(event.name.lowercase(), null)
        }
    }
}
