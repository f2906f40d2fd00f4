// Stand-in for ML Kit's Chinese text recognition (com.google.mlkit:text-recognition-chinese, not served here):
// only the members the app calls. Recognition hands the bitmap to Debian's tesseract-ocr (chi_sim+eng).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

object TextRecognition {
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class Text(val text: String)

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Task {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", "chi_sim+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "tesseract exited with ${p.exitValue()}" }
            Text(out.trim())
        } finally {
            png.delete()
        }
    }

    /**
     * Does nothing here, whereas ML Kit's recognizer releases its resources on close.
     */
    fun close() = Unit
}
