package com.quaverel.pdfscanner.presentation.premium

import unnamed.ProductFactory

/** Chooses what plsStart buys: the weekly plan with its "weekly-trial" offer (true) or the plain plan. */
fun plsCall(targetTab: Boolean) {
    ProductFactory.offerId = if (targetTab) "weekly-trial" else null
}
