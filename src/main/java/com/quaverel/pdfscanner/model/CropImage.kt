package com.quaverel.pdfscanner.model

/** The crop screen's shared crop record (declared, not yet read). */
class CropImage
