// Stand-in for ML Kit's on-device text recognizer, which needs Google's native libraries. It hands
// the picture on to Debian's tesseract (Spanish, TSV output) and turns the word boxes it reports into
// Text blocks, lines and elements.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class TextRecognizer implements java.io.Closeable {
    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Task.call(() -> {
            File picture = File.createTempFile("ocr_", ".png");
            try {
                image.writeTo(picture);
                Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout", "-l", "spa", "--psm", "6", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) throw new IOException("El reconocimiento de texto falló.");
                return Text.fromTsv(tsv);
            } finally {
                picture.delete();
            }
        });
    }

    @Override public void close() {}
}
