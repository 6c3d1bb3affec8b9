/* Stand-in for ML Kit's GmsDocumentScannerOptions (ML Kit document scanner, not served here). */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;
    public static final int SCANNER_MODE_FULL = 1;
    public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;
    public static final int SCANNER_MODE_BASE = 3;

    final boolean galleryImportAllowed;
    final int pageLimit;
    final int[] resultFormats;
    final int scannerMode;

    private GmsDocumentScannerOptions(Builder b) {
        galleryImportAllowed = b.galleryImportAllowed;
        pageLimit = b.pageLimit;
        resultFormats = b.resultFormats;
        scannerMode = b.scannerMode;
    }

    public static final class Builder {
        boolean galleryImportAllowed;
        int pageLimit = 100;
        int[] resultFormats = {RESULT_FORMAT_JPEG};
        int scannerMode = SCANNER_MODE_FULL;

        public Builder setGalleryImportAllowed(boolean allowed) { galleryImportAllowed = allowed; return this; }
        public Builder setPageLimit(int limit) { pageLimit = limit; return this; }
        /**
         * These options only become extras on GmsDocumentScanner's start intent; the result comes
         * from GmsDocumentScanningResult.scan, which makes a PDF and page images whatever formats
         * are set.
         */
        public Builder setResultFormats(int format, int... more) {
            resultFormats = new int[more.length + 1];
            resultFormats[0] = format;
            System.arraycopy(more, 0, resultFormats, 1, more.length);
            return this;
        }
        public Builder setScannerMode(int mode) { scannerMode = mode; return this; }
        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
    }
}
