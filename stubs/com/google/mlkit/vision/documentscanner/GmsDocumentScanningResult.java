/* Stand-in for ML Kit's GmsDocumentScanningResult (ML Kit document scanner, not served here). */
package com.google.mlkit.vision.documentscanner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class GmsDocumentScanningResult {
    private final Pdf pdf;
    private final List<Page> pages;

    private GmsDocumentScanningResult(Pdf pdf, List<Page> pages) { this.pdf = pdf; this.pages = pages; }

    /**
     * A result needs a pdfUri extra or this gives null, so getPdf is never null here, unlike the
     * SDK when PDF was not requested; the page count is the number of page URIs, zero if none were
     * given.
     */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null || !data.hasExtra("pdfUri")) return null;
        List<Page> pages = new ArrayList<>();
        ArrayList<Uri> uris = data.getParcelableArrayListExtra("pageUris");
        if (uris != null) for (Uri u : uris) pages.add(new Page(u));
        return new GmsDocumentScanningResult(new Pdf(data.getParcelableExtra("pdfUri"), pages.size()), pages);
    }

    /** What the scanner UI returns after capturing the given JPEG pages: a PDF of them and the page images. */
    public static Intent scan(Context context, List<File> jpegPages) throws Exception {
        File dir = new File(context.getCacheDir(), "mlkit_docscan");
        dir.mkdirs();
        File out = new File(dir, "scan_" + System.currentTimeMillis() + ".pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(out));
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : jpegPages) {
            Image img = Image.getInstance(f.getAbsolutePath());
            doc.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
            doc.setMargins(0, 0, 0, 0);
            if (doc.isOpen()) doc.newPage(); else doc.open();
            img.setAbsolutePosition(0, 0);
            doc.add(img);
            uris.add(Uri.fromFile(f));
        }
        doc.close();
        return new Intent().putExtra("pdfUri", Uri.fromFile(out)).putParcelableArrayListExtra("pageUris", uris);
    }

    public Pdf getPdf() { return pdf; }

    public List<Page> getPages() { return pages; }

    public static final class Pdf {
        private final Uri uri;
        private final int pageCount;
        Pdf(Uri uri, int pageCount) { this.uri = uri; this.pageCount = pageCount; }
        public Uri getUri() { return uri; }
        public int getPageCount() { return pageCount; }
    }

    public static final class Page {
        private final Uri imageUri;
        Page(Uri imageUri) { this.imageUri = imageUri; }
        public Uri getImageUri() { return imageUri; }
    }
}
