// Stand-in for danjdt android-pdfviewer's page-change listener (the viewer library is not served).
package com.danjdt.pdfviewer.interfaces

interface OnPageChangedListener {
    fun onPageChanged(page: Int, total: Int)
}
