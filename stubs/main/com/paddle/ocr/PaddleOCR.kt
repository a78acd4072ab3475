// Stand-in for the PaddleOCR Android library, which no registry serves: only the members the app
// calls. It opens the model files through the given assetOpener and hands recognition to Debian's
// tesseract (TSV output: a line from its word rows, confidence from the words, box from the line).
package com.paddle.ocr

import android.content.Context
import android.graphics.Bitmap
import com.paddle.ocr.model.OCRBox
import com.paddle.ocr.model.OCRPoint
import com.paddle.ocr.model.OCRResult
import java.io.File
import java.io.InputStream

class PaddleOCRConfig

class PaddleOCR private constructor(private val language: String, private val pageMode: String) {
    class Recognition(val results: List<OCRResult>)

    @Volatile private var released = false

    fun recognize(bitmap: Bitmap): Recognition {
        check(!released) { "OCR engine released" }
        val image = File.createTempFile("ocr", ".png")
        try {
            image.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            val process = ProcessBuilder("tesseract", image.path, "-", "-l", language, "--psm", pageMode, "tsv")
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
            check(process.waitFor() == 0) { "tesseract failed" }
            return Recognition(lines(rows.filter { it.size == 12 }))
        } finally {
            image.delete()
        }
    }

    private fun lines(rows: List<List<String>>): List<OCRResult> = rows.filter { it[0] == "4" }.mapNotNull { line ->
        val words = rows.filter { it[0] == "5" && it.subList(1, 5) == line.subList(1, 5) && it[11].isNotBlank() }
        if (words.isEmpty()) return@mapNotNull null
        val text = words.map { it[11] }.reduce { joined, word ->
            // Chinese characters come as separate words: only Latin words keep a space between them.
            if (joined.last().code < 0x2E80 && word.first().code < 0x2E80) "$joined $word" else joined + word
        }
        val (left, top, width, height) = line.subList(6, 10).map(String::toFloat)
        val box = OCRBox(listOf(OCRPoint(left, top), OCRPoint(left + width, top), OCRPoint(left + width, top + height), OCRPoint(left, top + height)))
        OCRResult(text, words.map { it[10].toFloat() }.average().toFloat() / 100f, box)
    }

    fun release() {
        released = true
    }

    companion object {
        fun create(context: Context, config: PaddleOCRConfig, assetOpener: (String) -> InputStream): PaddleOCR {
            listOf("models/det/inference.onnx", "models/rec/inference.onnx").forEach { path ->
                assetOpener(path).use { check(it.read() != -1) { "empty model $path" } }
            }
            val settings = assetOpener("models/rec/inference.yml").bufferedReader().use { it.readLines() }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            return PaddleOCR(settings["lang"] ?: "chi_sim", settings["psm"] ?: "6")
        }
    }
}
