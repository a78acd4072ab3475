/*
 * A Capacitor plugin that lets the web layer take or pick images and scan them for QR links and
 * OCR text, import or download decision PDFs and pull out their fields and seal, install a
 * resource pack of OCR models and fonts, and save, share, open or print a generated notice PDF.
 * Methods that need a system screen start an activity, and their @ActivityCallback hands the
 * result to received; the other work goes through run, which settles the PluginCall from a
 * coroutine in the jobs scope. Temporary files get UUID names in cache subfolders and are deleted
 * in finally blocks, and load sweeps away any left over for more than a day. The OCR engine is
 * built lazily, and every read or reset of ocr happens under ocrLock.
 */
package cn.zalratix

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.paddle.ocr.PaddleOCR
import com.paddle.ocr.PaddleOCRConfig
import com.paddle.ocr.model.OCRResult
import com.paddle.ocr.util.OpenCVUtils
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.QRCodeDetector
import zxingcpp.BarcodeReader

@CapacitorPlugin(name = "Toolkit")
class ToolkitPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed call from cancelling the other calls in flight. The IO
     * dispatcher suits the file, network and decode work done here.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val resources by lazy { ToolkitResources(context.applicationContext) }
    /**
     * Matches exactly 36 lowercase hex digits or hyphens, the length of a UUID.randomUUID()
     * string. A token therefore cannot hold a slash or a dot and cannot name a file outside the
     * export folder.
     */
    internal val tokenPattern = Regex("[0-9a-f-]{36}")
    private val ocrLock = Mutex()
    /**
     * Stays null until the first recognize. It is reset to null after a resource pack is
     * installed, so the next recognize builds the engine again with the new models.
     */
    private var ocr: PaddleOCR? = null

    override fun load() {
        jobs.launch {
            // 86_400_000 ms is 24 hours. A file whose lastModified is older than that is removed;
            // orEmpty covers a folder that does not exist yet.
            val cutoff = System.currentTimeMillis() - 86_400_000
            listOf("export", "camera", "source", "stamp", "resource-download").forEach { directory ->
                File(context.cacheDir, directory).listFiles().orEmpty()
                    .filter { it.lastModified() < cutoff }.forEach(File::delete)
            }
        }
    }

    override fun handleOnDestroy() {
        // Pending calls are cancelled first. The engine is then released from a fresh scope
        // because the cancelled jobs scope can no longer launch anything.
        jobs.cancel()
        CoroutineScope(Dispatchers.IO).launch {
            // Waiting for the lock means the engine is never released while a recognize or an
            // install is still holding it.
            ocrLock.withLock {
                ocr?.release()
                ocr = null
            }
        }
        super.handleOnDestroy()
    }

    @PluginMethod
    fun capture(call: PluginCall) {
        // The camera app writes straight into this cache file through a FileProvider URI. The
        // ClipData carries the same URI so the read and write grant flags reach the camera app.
        val file = temporary("camera", ".jpg")
        val uri = fileUri(file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .apply { clipData = ClipData.newRawUri("photo", uri) }
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The callback gets only the saved PluginCall, so the file name travels in its data.
        call.data.put("cameraName", file.name)
        try {
            startActivityForResult(call, intent, "captureResult")
        } catch (_: Exception) {
            file.delete()
            call.reject("当前设备没有可用的相机应用。请从相册选择图片。")
        }
    }

    @ActivityCallback
    private fun captureResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        val name = call.getString("cameraName").orEmpty()
        // The name from call data is checked again (UUID plus .jpg) before it is joined to a path,
        // so it cannot point outside the camera folder.
        if (!Regex("""[0-9a-f-]{36}\.jpg""").matches(name)) {
            call.reject("相机文件已失效，请重新拍摄。")
            return
        }
        val file = File(context.cacheDir, "camera/$name")
        // A cancelled capture resolves with cancelled: true instead of rejecting, and the empty
        // file is removed.
        if (result.resultCode != Activity.RESULT_OK) {
            file.delete()
            call.resolve(JSObject().put("cancelled", true))
            return
        }
        run(call, "无法识别这张照片。") {
            try {
                scan(fileUri(file))
            } finally {
                file.delete()
            }
        }
    }

    @PluginMethod
    fun pickImage(call: PluginCall) = choose(call, "image/*", "imageResult")

    @ActivityCallback
    private fun imageResult(call: PluginCall?, result: ActivityResult) {
        received(call, result, "无法识别这张图片。") { scan(it) }
    }

    @PluginMethod
    fun importPdf(call: PluginCall) = choose(call, pdfMime, "pdfResult")

    @PluginMethod
    fun resourceStatus(call: PluginCall) {
        run(call, "无法检查工具箱资源。") {
            // A failed migration does not fail the call; it becomes a warning string, and an empty
            // string means no warning. CancellationException is rethrown so cancellation is not
            // reported as a migration problem.
            val warning = try {
                resources.migrateBundled()
                ""
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                "资源迁移未完成。请检查剩余空间并重新打开工具箱，再覆盖安装最小包。"
            }
            resourceInfo().put("migrationWarning", warning)
        }
    }

    @PluginMethod
    fun importResourcePack(call: PluginCall) = choose(call, "*/*", "resourcePackResult")

    @ActivityCallback
    private fun resourcePackResult(call: PluginCall?, result: ActivityResult) {
        received(call, result, "无法导入资源包，请检查 ZIP 文件和手机剩余空间。") { uri ->
            (context.contentResolver.openInputStream(uri) ?: error("无法打开资源包。")).use { input ->
                installResourcePack(input)
            }
            // Reporting resourceInfo after the install lets the caller see the new OCR and font
            // state at once.
            resourceInfo()
        }
    }

    @PluginMethod
    fun downloadResourcePack(call: PluginCall) {
        run(call, "无法下载配套资源包，请检查网络或选择本地导入。") {
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            val release = installedToolkitRelease(appVersion).resources()
            val directory = folder("resource-download")
            val file = File(directory, "${UUID.randomUUID()}.zip")
            val connection = giteeConnection(release.url, true)
            try {
                // Any status other than 200 aborts before a byte is written.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Check failed.")
                var lastPercent = 0
                notifyListeners("resourceDownloadProgress", JSObject().put("percent", lastPercent))
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        input.copyBounded(output, release.size) { total ->
                            val percent = (total * 100 / release.size).toInt().coerceAtMost(99)
                            if (percent > lastPercent) {
                                lastPercent = percent
                                notifyListeners("resourceDownloadProgress", JSObject().put("percent", lastPercent))
                            }
                        }
                    }
                }
                // A short or long file is rejected. The finally block still disconnects and
                // deletes the partial zip.
                if (file.length() != release.size) error("Check failed.")
                notifyListeners("resourceDownloadProgress", JSObject().put("percent", 100))
                file.inputStream().use { installResourcePack(it) }
                resourceInfo()
            } finally {
                connection.disconnect()
                file.delete()
            }
        }
    }

    /**
     * The install runs under ocrLock so models are never replaced while an engine is running. The
     * old engine is released so the next recognize loads the new files.
     */
    private suspend fun installResourcePack(input: InputStream) = ocrLock.withLock {
        resources.install(input)
        ocr?.release()
        ocr = null
    }

    @PluginMethod
    fun importNoticeFont(call: PluginCall) = choose(call, "*/*", "noticeFontResult")

    @ActivityCallback
    private fun noticeFontResult(call: PluginCall?, result: ActivityResult) {
        received(call, result, "无法读取字体，请选择有效的 TTF 或 OTF 文件。") { uri ->
            noticeFontResult(uri, call, this)
        }
    }

    @ActivityCallback
    private fun pdfResult(call: PluginCall?, result: ActivityResult) {
        received(call, result, "无法读取这份 PDF。") { uri ->
            val work = temporary("source", ".pdf")
            try {
                (context.contentResolver.openInputStream(uri) ?: error("无法打开选中的 PDF。")).use { input ->
                    work.outputStream().use { output -> input.copyBounded(output, 40L * 1024 * 1024) }
                }
                fields(work)
            } finally {
                work.delete()
            }
        }
    }

    @PluginMethod
    fun downloadDecision(call: PluginCall) {
        run(call, "无法下载文书。请检查网络或导入本地 PDF。") {
            val work = temporary("source", ".pdf")
            // Each non-empty form value may be normalized into a keyword or dropped as null;
            // distinct stops the same keyword being sent twice.
            val acquisition = listOf("creditCode", "phone", "company", "responsible")
                .mapNotNull { key -> DecisionParser.normalizeKeyword(key, call.getString(key).orEmpty()) }
                .distinct()
            try {
                GuangdongPortal.download(call.getString("link").orEmpty(), acquisition, work)
                fields(work)
            } finally {
                work.delete()
            }
        }
    }

    @PluginMethod
    fun exportNotice(call: PluginCall) = run(call, "无法生成告知书 PDF。") {
        // Delegates to the two-argument exportNotice overload.
        exportNotice(call, this)
    }

    @PluginMethod
    fun saveAs(call: PluginCall) = withExport(call) { source ->
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType(pdfMime)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, "行政处罚信息信用修复告知书.pdf")
        try {
            // The export file is looked up again from the token in saveResult, because only the
            // PluginCall survives until the callback.
            startActivityForResult(call, intent, "saveResult")
        } catch (_: Exception) {
            call.reject("无法打开系统文件保存窗口。")
        }
    }

    @ActivityCallback
    private fun saveResult(call: PluginCall?, result: ActivityResult) {
        received(call, result, "无法保存告知书。") { uri ->
            val export = exportFile(call!!)
            // Mode wt truncates the target, so an existing longer file keeps no stale bytes after
            // the copy.
            val output = context.contentResolver.openOutputStream(uri, "wt") ?: error("无法写入目标位置。")
            output.use { target -> export.inputStream().use { source -> source.copyTo(target) } }
            JSObject()
        }
    }

    @PluginMethod
    fun shareNotice(call: PluginCall) = withExport(call) { source ->
        val uri = exportUri(source)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(pdfMime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .apply { clipData = ClipData.newRawUri("告知书 PDF", uri) }
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launchIntent(call, Intent.createChooser(intent, "分享告知书"), "当前设备没有可用的分享应用。")
    }

    @PluginMethod
    fun openNotice(call: PluginCall) = withExport(call) { source ->
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(exportUri(source), pdfMime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launchIntent(call, Intent.createChooser(intent, "打开告知书"), "当前设备没有可用的 PDF 阅读器。")
    }

    @PluginMethod
    fun printNotice(call: PluginCall) = run(call, "无法启动系统打印。") {
        val export = exportFile(call)
        // PDFBox is initialized before the first load. Only the page count is read here, then the
        // print job is started on the main thread.
        PDFBoxResourceLoader.init(context)
        val pages = PDDocument.load(export).use { document -> document.numberOfPages }
        withContext(Dispatchers.Main) { printNoticeJob(this@ToolkitPlugin, export, pages) }
        JSObject()
    }

    private suspend fun scan(uri: Uri): JSObject {
        // The first pass decodes only the image size, so no pixels are allocated yet.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openImage(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法解码这张图片。" }
        var sample = 1
        // The sample doubles until the longer side fits in 4,000 px. Example: a 9,000 px side
        // gives 9000, then 4500, then 2250, so sample is 4. inSampleSize works best with powers of
        // two.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 4_000) sample *= 2
        // The stream is opened afresh for each read because each decode or EXIF parse consumes it.
        val orientation = openImage(uri).use { ExifInterface(it) }
        val bitmap = openImage(uri).use { loadImage(it, sample, orientation) }
        try {
            val codes = readQrCodes(bitmap) {
                val finer = sample / 2
                // A sharper retry is offered only if halving the sample keeps the longer side
                // within 5,200 px. Example: 9,000 px with sample 4 gives finer 2 and 4,500 px, so
                // it loads; sample 1 gives finer 0, so there is no retry.
                if (finer > 0 && maxOf(bounds.outWidth, bounds.outHeight) / finer <= 5_200) {
                    openImage(uri).use { loadImage(it, finer, orientation) }
                } else {
                    null
                }
            }
            // Only codes that GuangdongPortal.parse accepts become links. unsupportedQr flags any
            // code it rejects, so both can be set at once.
            val result = JSObject()
                .put("links", JSONArray(codes.filter { GuangdongPortal.parse(it) != null }))
                .put("unsupportedQr", codes.any { GuangdongPortal.parse(it) == null })
            try {
                val lines = recognize(bitmap)
                result.put("acquisition", JSONObject(DecisionParser.acquisitionFields(lines.joinToString("\n") { it.text })))
                result.put("lines", JSONArray(lines.map { line ->
                    JSONObject()
                        .put("text", line.text)
                        .put("confidence", line.confidence)
                        .put("points", JSONArray(line.box.points.map { point -> JSONArray(listOf(point.x, point.y)) }))
                }))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // OCR failure still returns the QR result. The message shown depends on whether
                // OCR resources are installed.
                result.put("ocrError", if (resources.hasOcr()) {
                    "文字识别失败，可手动输入提取码或重新拍摄。"
                } else {
                    "缺少 OCR 资源，可导入资源包或手动输入提取码。"
                })
            }
            return result
        } finally {
            // The bitmap is recycled only after both QR reading and OCR have used it.
            bitmap.recycle()
        }
    }

    private fun openImage(uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: error("无法打开图片。")

    private fun readQrCodes(bitmap: Bitmap, finerImage: () -> Bitmap?): Set<String> {
        val reader = BarcodeReader(BarcodeReader.Options(
            formats = setOf(BarcodeReader.Format.QR_CODE),
            tryHarder = true,
            tryRotate = true,
            tryInvert = true,
            tryDownscale = true,
        ))
        val codes = linkedSetOf<String>()
        reader.read(bitmap).mapNotNullTo(codes) { it.text }
        // A supported link from the first pass is enough, so the OpenCV and finer-image passes are
        // skipped.
        if (codes.any { GuangdongPortal.parse(it) != null }) return codes

        // Fall back to OpenCV's QR detector when ZXing-C++ found no supported link.
        try {
            if (OpenCVUtils.init(context)) {
                val rgba = Mat()
                val gray = Mat()
                try {
                    Utils.bitmapToMat(bitmap, rgba)
                    Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
                    val detector = QRCodeDetector()
                    val multiple = ArrayList<String>()
                    // If multi-detection finds nothing, a single detect is tried. Blank strings
                    // from failed decodes are filtered out next.
                    if (!detector.detectAndDecodeMulti(gray, multiple)) multiple.add(detector.detectAndDecode(gray))
                    codes.addAll(multiple.filter { it.isNotBlank() })
                } finally {
                    gray.release()
                    rgba.release()
                }
            }
        } catch (_: Throwable) {
        }
        if (codes.any { GuangdongPortal.parse(it) != null }) return codes

        try {
            // The finer image is decoded only when both earlier passes found no supported link,
            // and it is recycled straight after the read.
            finerImage()?.also { enlarged ->
                try {
                    reader.read(enlarged).mapNotNullTo(codes) { it.text }
                } finally {
                    enlarged.recycle()
                }
            }
        } catch (_: Throwable) {
        }
        return codes
    }

    private fun loadImage(input: InputStream, sample: Int, orientation: ExifInterface): Bitmap {
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeStream(input, null, options) ?: error("无法解码这张图片。")
        val degrees = orientation.rotationDegrees
        if (degrees == 0 && !orientation.isFlipped) return decoded
        val matrix = Matrix().apply {
            // The flip is applied before the rotation, the order the matrix needs to turn a
            // mirrored EXIF orientation upright.
            if (orientation.isFlipped) postScale(-1f, 1f)
            postRotate(degrees.toFloat())
        }
        val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // createBitmap can return the same instance when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (rotated !== decoded) decoded.recycle()
        return rotated
    }

    /**
     * The lock is held across lazy creation and recognition, so two scans cannot build two engines
     * or use one at the same time.
     */
    private suspend fun recognize(bitmap: Bitmap): List<OCRResult> = ocrLock.withLock {
        require(resources.hasOcr()) { "请先导入工具箱资源包，再识别图片或扫描版 PDF。" }
        val engine = ocr ?: createOcr().also { ocr = it }
        engine.recognize(bitmap).results
    }

    private suspend fun createOcr(): PaddleOCR {
        if (!OpenCVUtils.init(context)) error("无法初始化离线 OCR。")
        return PaddleOCR.create(context.applicationContext, PaddleOCRConfig(), assetOpener = modelOpener(resources))
    }

    private suspend fun fields(work: File): JSObject {
        // The OCR callback supplies text for pages that readDecision hands over as bitmaps.
        val (decision, source) = readDecision(context, work) { bitmap ->
            recognize(bitmap).joinToString("\n") { it.text }
        }
        val result = JSObject().put("company", decision.company.orEmpty())
            .put("date", decision.date?.toString().orEmpty())
            .put("number", decision.number.orEmpty())
            .put("complete", decision.complete)
            .put("source", source)
            .put("issuer", loadNoticeTemplate(context).getString("issuer"))
            .put("issuerDate", decision.date?.toString().orEmpty())
        // The stamp file's UUID name becomes sealToken. It is deleted when no seal was extracted
        // or extraction threw, so no orphan token is returned.
        val stamp = temporary("stamp", ".png")
        val sealFound = try {
            extractDecisionSeal(context, work, stamp)
        } catch (_: Exception) {
            false
        }
        if (sealFound) {
            result.put("sealToken", stamp.nameWithoutExtension)
        } else {
            stamp.delete()
        }
        return result
    }

    private fun noticeFontInfo(): JSObject = JSObject()
        .put("body", if (NoticeFont.BODY.available(context, resources)) NoticeFont.BODY.originalName.orEmpty() else "")
        .put("title", if (NoticeFont.TITLE.available(context, resources)) NoticeFont.TITLE.originalName.orEmpty() else "")

    internal fun resourceInfo(): JSObject =
        JSObject().put("ocr", resources.hasOcr()).put("fonts", noticeFontInfo())

    private fun choose(call: PluginCall, type: String, callback: String) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(call, intent, callback)
        } catch (_: Exception) {
            call.reject("无法打开系统文件选择器。")
        }
    }

    /**
     * A lost call is ignored. A cancelled picker, or one that returns no URI, resolves with
     * cancelled: true.
     */
    private fun received(call: PluginCall?, result: ActivityResult, failure: String, action: suspend (Uri) -> JSObject) {
        if (call == null) return
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            call.resolve(JSObject().put("cancelled", true))
            return
        }
        run(call, failure) { receivedUri(action, uri) }
    }

    private fun run(call: PluginCall, failure: String, block: suspend () -> JSObject) {
        // Any other exception becomes a rejection with the fixed message; an
        // IllegalArgumentException's text, written for the user, reaches the caller.
        jobs.launch { runCall(call, block, failure) }
    }

    private fun withExport(call: PluginCall, action: (File) -> Unit) {
        // Only the IllegalArgumentException raised by exportFile's checks is turned into a
        // rejection; the action runs only with a file that exists.
        val source = try { exportFile(call) } catch (_: IllegalArgumentException) {
            call.reject("PDF 已失效，请重新生成。")
            return
        }
        action(source)
    }

    private fun exportFile(call: PluginCall): File {
        val token = call.getString("token").orEmpty()
        require(tokenPattern.matches(token)) { "PDF 已失效，请重新生成。" }
        // The token must fit the pattern and its PDF must still exist, since the startup sweep may
        // have removed it.
        return File(folder("export"), "$token.pdf").also { require(it.isFile) { "PDF 已失效，请重新生成。" } }
    }

    /**
     * mkdirs makes sure the folder exists before any file is created in it.
     */
    internal fun folder(name: String): File = File(context.cacheDir, name).apply { mkdirs() }
    private fun temporary(folder: String, suffix: String): File = File(folder(folder), "${UUID.randomUUID()}$suffix")
    /**
     * The authority is the package name plus .files.
     */
    private fun fileUri(file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    private fun exportUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file, "行政处罚信息信用修复告知书.pdf")

    private fun launchIntent(call: PluginCall, intent: Intent, failure: String) {
        // Activities are started on the UI thread. The call resolves once the chooser starts, not
        // when the user picks an app.
        activity.runOnUiThread {
            try {
                activity.startActivity(intent)
                call.resolve()
            } catch (_: Exception) {
                call.reject(failure)
            }
        }
    }

    private val pdfMime = "application/pdf"
}
