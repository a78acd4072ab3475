/*
 * Hands an existing notice PDF to the system print service through PdfPrintAdapter, with A4 as the
 * default media size, and returns the started PrintJob.
 */
package cn.zalratix

import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import java.io.File

internal suspend fun printNoticeJob(plugin: ToolkitPlugin, pdf: File, pages: Int): PrintJob {
    val manager = plugin.context.getSystemService(PrintManager::class.java)
    val adapter = PdfPrintAdapter(pdf, pages)
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .build()
    return manager.print("行政处罚信息信用修复告知书", adapter, attributes)
}
