// Stand-in for ML Kit's TextRecognizer (not served, and no on-device model here): process() fails with "unavailable".
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {
    public Task<Text> process(InputImage image) {
        return Tasks.forException(new IllegalStateException("Text recognition model is unavailable"));
    }
}
