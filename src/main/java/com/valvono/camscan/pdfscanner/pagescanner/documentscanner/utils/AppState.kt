package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils

import android.content.Context
import android.content.SharedPreferences

/** Process-wide screen sizes and the premium flag (false unless billing says purchased). */
object AppState {
    var screenWidth = 0
    var thumbWidth = 0
    var thumbHeight = 0
    var docRequiredWidth = 0
    var docRequiredHeight = 0
    var isPremium = false
}

/** The app's shared preferences ("recordOrder", "preVal"). */
object AppPreferences {
    fun getInstance(context: Context): SharedPreferences = context.getSharedPreferences("docs_prefs", Context.MODE_PRIVATE)
}
