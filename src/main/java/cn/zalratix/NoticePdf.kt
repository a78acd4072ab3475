/*
 * Renders a notice into a multi-page PDF of 595 by 842 point pages, filling a JSON template asset
 * with the notice's fields and returning how many pages were written. writeNotice sets up paints
 * and page geometry, then draws the title, company line, intro, level checkboxes, conditions,
 * issuer block with optional seal, and receipt line in that order. Most text goes through the
 * local draw, which lays out each paragraph with paragraphLayout and places it row by row. The
 * locals page and y are shared by draw, finishPage and the inline drawing, and finishPage must run
 * before every newPage and once at the end.
 */
package cn.zalratix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.UnderlineSpan
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * Reads the whole asset as text and parses it; a missing asset or malformed JSON throws here
 * before any drawing starts.
 */
fun loadNoticeTemplate(context: Context): JSONObject =
    JSONObject(context.assets.open("notice-template.json").bufferedReader().use { it.readText() })

/**
 * Numbers are not zero-padded, so month 3 and day 5 come out as 3月5日.
 */
private fun LocalDate.chineseDate() = "${year}年${monthValue}月${dayOfMonth}日"

/**
 * The PdfDocument is closed in the finally block whether writing succeeds or throws.
 */
fun writeNotice(
    context: Context,
    notice: Notice,
    file: File,
    seal: Bitmap?,
    resources: ToolkitResources,
): Int {
    val template = loadNoticeTemplate(context)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 16f
        typeface = NoticeFont.BODY.typeface(context, resources)
        textLocale = Locale.SIMPLIFIED_CHINESE
    }
    val titlePaint = TextPaint(paint).apply { textSize = 22f; typeface = NoticeFont.TITLE.typeface(context, resources) }
    val footerPaint = TextPaint(paint).apply { textSize = 10.5f }
    val rulePaint = Paint(footerPaint).apply { strokeWidth = 1f }
    // Every text row takes this fixed pitch; pageTop and pageBottom bound the rows, and left plus
    // textWidth puts the right edge at 521.35.
    val lineHeight = 28.75f
    val pageTop = 104.9f
    val pageBottom = 742.7f
    val left = 79.35f
    val textWidth = 442
    val document = PdfDocument()
    try {
        var pageNumber = 0

        fun newPage(): PdfDocument.Page {
            // Incremented before startPage so the first page is number 1 and the returned count
            // equals the last page number.
            pageNumber++
            return document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        }

        var page = newPage()
        var y = pageTop

        fun finishPage() {
            val ruleX = left - 0.05f
            // ascent is negative, so the rule sits 4.3 points above the top of the footer text
            // whose baseline is 761.86.
            val ruleY = footerPaint.ascent() + 761.86f - 4.3f
            page.canvas.drawLine(ruleX, ruleY, ruleX + 443.6f, ruleY, rulePaint)
            page.canvas.drawText(template.getString("footer"), left, 761.86f, footerPaint)
            page.canvas.drawText("- $pageNumber -", left + 0.23f, 794.86f, paint)
            document.finishPage(page)
        }

        // draws line by line so that a paragraph can continue on the next page
        fun draw(
            text: CharSequence,
            textPaint: TextPaint = paint,
            alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
            indent: Int = 0,
            baselineOffset: Float = 23f,
        ) {
            val layout = paragraphLayout(textWidth, lineHeight, text, textPaint, alignment, indent)
            for (line in 0 until layout.lineCount) {
                // A row breaks to a new page when it would end below pageBottom, e.g. y = 720
                // gives 748.75 > 742.7.
                if (y + lineHeight > pageBottom) {
                    finishPage()
                    page = newPage()
                    y = pageTop
                }
                val canvas = page.canvas
                canvas.save()
                // The whole layout is drawn each time, so the clip to this row, widened by one
                // point per side, is what hides the other lines.
                canvas.clipRect(left - 1, y, textWidth + left + 1, y + lineHeight)
                // Shifts the layout so this line's baseline lands baselineOffset below the row
                // top.
                canvas.translate(left, y + baselineOffset - layout.getLineBaseline(line))
                layout.draw(canvas)
                canvas.restore()
                y += lineHeight
            }
        }

        // --- Header ---
        val titleLines = template.getJSONArray("title")
        y += lineHeight

        // centered header
        for (titleLine in 0 until titleLines.length()) draw(titleLines.getString(titleLine), titlePaint, Layout.Alignment.ALIGN_CENTER)
        y += lineHeight

        // company line, with the company name underlined
        val companyLine = SpannableStringBuilder(); appendUnderlined(companyLine, notice.company); companyLine.append("：")
        draw(companyLine, baselineOffset = 21.32f)

        y += 2.48f
        val introText = template.getString("intro")
        val intro = SpannableStringBuilder()
        // Assumes the intro text contains {{date}} and then {{number}}; the pieces between them
        // are copied around the underlined values.
        intro.append(introText.substringBefore("{{date}}"))
        appendUnderlined(intro, notice.date.year.toString()); intro.append("年")
        appendUnderlined(intro, notice.date.monthValue.toString()); intro.append("月")
        appendUnderlined(intro, notice.date.dayOfMonth.toString()); intro.append("日")
        intro.append(introText.substringAfter("{{date}}").substringBefore("{{number}}"))
        appendUnderlined(intro, notice.number)
        intro.append(introText.substringAfter("{{number}}"))
        draw(intro, indent = 32)
        draw(template.getString("basis"), indent = 32)
        val levels = template.getJSONArray("levels")
        for (level in 0 until levels.length()) {
            val row = SpannableStringBuilder("■")
            // The span covers only the ■ character and is told whether this row's index equals
            // notice.level.
            row.setSpan(CheckboxSpan(notice.level == level), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            row.append(levels.getString(level))
            draw(row, indent = 32)
        }
        val conditions = template.getJSONArray("conditions")
        for (condition in 0 until conditions.length()) draw(conditions.getString(condition), indent = 32)

        // --- Issuer block ---
        // start a new page if the issuer block does not fit on the current one
        val signatureBlockHeight = (paragraphLayout(textWidth, lineHeight, notice.issuer, paint, Layout.Alignment.ALIGN_NORMAL, 240).lineCount + 6) * lineHeight
        if (y + signatureBlockHeight > pageBottom) {
            finishPage()
            page = newPage()
            y = pageTop
        }
        // the seal is scaled to fit a fixed square, keeping its aspect ratio
        if (seal != null) {
            val sealSize = 119.05512f
            // Scales by the longer side, e.g. 400 by 200 becomes about 119.06 by 59.53, centred in
            // the square at x 351.65 and y + 27.85.
            val scale = sealSize / max(seal.width, seal.height)
            val width = seal.width * scale
            val height = seal.height * scale
            val centerX = 351.65f + sealSize / 2
            val centerY = y + 27.85f + sealSize / 2
            val target = RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2)
            page.canvas.drawBitmap(seal, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
        }

        y += 2 * lineHeight
        draw(notice.issuer, indent = 240)
        draw(notice.issuerDate.chineseDate(), indent = 272)

        // --- Receipt ---
        y += 2 * lineHeight
        draw(template.getString("receipt"), indent = 32)
        // y has already moved past the receipt's last line, so stepping back one row gives that
        // line's baseline.
        val receiptBaseline = y - lineHeight + 23f
        val receiptLinePaint = Paint(paint).apply { strokeWidth = 0.55f }
        listOf("年", "月", "日").forEachIndexed { index, label ->
            val startX = left + 288 + index * 48
            page.canvas.drawText(label, startX, receiptBaseline, paint)
            page.canvas.drawLine(startX - 32, receiptBaseline + 1.5f, startX, receiptBaseline + 1.5f, receiptLinePaint)
        }

        finishPage()
        file.outputStream().use(document::writeTo)
        return pageNumber
    } finally {
        document.close()
    }
}

/**
 * The extra spacing makes each line exactly lineHeight tall; the indent applies to the first line
 * only, later lines use 0.
 */
private fun paragraphLayout(width: Int, lineHeight: Float, text: CharSequence, paint: TextPaint, alignment: Layout.Alignment, indent: Int): StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
    .setAlignment(alignment).setIncludePad(false).setIndents(intArrayOf(indent, 0), null)
    .setLineSpacing(lineHeight - (paint.fontMetrics.descent - paint.fontMetrics.ascent), 1f).build()

private fun appendUnderlined(builder: SpannableStringBuilder, text: String) {
    val start = builder.length
    builder.append(text)
    // Exclusive bounds keep text appended afterwards from being underlined.
    builder.setSpan(UnderlineSpan(), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
