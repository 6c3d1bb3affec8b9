package com.quaverel.pdfscanner.zoomableImageView

import android.content.Context
import android.util.AttributeSet
import com.jsibbold.zoomage.ZoomageView

/** Pinch-zoom image view. */
class ZoomAbleImageView(context: Context, attrs: AttributeSet?) : ZoomageView(context, attrs)
