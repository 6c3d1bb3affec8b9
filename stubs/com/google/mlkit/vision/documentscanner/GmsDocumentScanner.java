/* Stand-in for ML Kit's GmsDocumentScanner client (ML Kit document scanner, not served here): the start
 * intent names the scanner UI; with no camera here, the page image comes from the caller of
 * GmsDocumentScanningResult.scan (a test), which builds the result intent the scanner would return. */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = new Intent(ACTION_SCAN)
                .putExtra("pageLimit", options.pageLimit)
                .putExtra("resultFormats", options.resultFormats)
                .putExtra("galleryImportAllowed", options.galleryImportAllowed)
                .putExtra("scannerMode", options.scannerMode);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
