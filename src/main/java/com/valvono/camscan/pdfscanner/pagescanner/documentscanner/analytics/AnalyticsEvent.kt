package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics

/** Analytics event names of the older screens. */
enum class AnalyticsEvent {
    SCREEN_MAIN, LOAD_MAIN, MAIN_INTERSTITIAL, SCREEN_VIEW, BACK_PRESSED, BACK, PDF_VIEWER, SHOW_SINGLE_DOC,
    SCREEN_EDIT, DOCUMENT_SAVED, CROP_SCREEN
}
