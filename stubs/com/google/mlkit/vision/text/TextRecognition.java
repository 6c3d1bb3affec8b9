// Stand-in for ML Kit's TextRecognition entry point (not served).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
