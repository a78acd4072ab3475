// Host stand-in: Robolectric's PrintManager.print never runs the adapter. This one acts as the print
// spooler: it runs the adapter's onStart, onLayout and onWrite (all pages) into a file and returns
// the PrintJob; `printed` lists the files it wrote.
package stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject
    private lateinit var manager: PrintManager

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val output = File(RuntimeEnvironment.getApplication().cacheDir, "print-spool/${printed.size + 1}.pdf").apply { parentFile!!.mkdirs() }
        val done = CountDownLatch(1)
        var state = PrintJobInfo.STATE_FAILED
        adapter.onStart()
        adapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val descriptor = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) { state = PrintJobInfo.STATE_COMPLETED; done.countDown() }
                    override fun onWriteFailed(error: CharSequence?) = done.countDown()
                    override fun onWriteCancelled() = done.countDown()
                })
            }
            override fun onLayoutFailed(error: CharSequence?) = done.countDown()
            override fun onLayoutCancelled() = done.countDown()
        }, Bundle())
        // Android returns the job at once and lays out and writes later in the spooler; this waits
        // here for up to 60 seconds, and a job with no result by then stays failed.
        done.await(60, TimeUnit.SECONDS)
        adapter.onFinish()
        if (state == PrintJobInfo.STATE_COMPLETED) printed += output
        val info = PrintJobInfo().apply { label = name; this.state = state }
        return ReflectionHelpers.callConstructor(PrintJob::class.java, from(PrintJobInfo::class.java, info), from(PrintManager::class.java, manager))
    }

    companion object {
        val printed = ArrayList<File>()
    }
}
