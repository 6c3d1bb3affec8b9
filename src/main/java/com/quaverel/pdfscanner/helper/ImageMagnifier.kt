package com.quaverel.pdfscanner.helper

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The crop screen's page image. */
class ImageMagnifier(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
