package com.quaverel.pdfscanner.presentation.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import unnamed.BillingUtils
import unnamed.ProductFactory

/** Base of the plans screen: connects Play Billing and buys the chosen plan. */
abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BillingUtils.client == null) BillingUtils.connect(applicationContext)
    }

    /** Buys plan 0 (yearly), 1 (monthly) or 2 (lifetime). */
    fun getActivityProductDetail(plan: Int) =
        ProductFactory.purchase(this, if (plan == 0) "yearly" else if (plan == 1) "monthly" else ProductFactory.LIFETIME)
}
