/*
 * Tests the decision rules directly, without the plugin. It covers DecisionParser's field parsing,
 * number rebuilding, credit-code check, acquisition fields and extraction-code order, as well as
 * GuangdongPortal's link rule. It also covers extractDecisionSeal on several PDFs and
 * readDecision's merge of a PDF's text layer with an OCR callback. Seals are written to one cache
 * file and decoded to measure their width.
 */
package cn.zalratix

import android.graphics.BitmapFactory
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DecisionRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val company = "广州市明珠五金制品有限公司"
    private val number = "（穗天）应急罚〔2024〕37号"

    @Test
    fun parserRebuildsTheNumberAndKeepsOnlyUnambiguousFields() {
        // The number is split over two lines with ASCII brackets, and the company has stray
        // spaces. The parser must rejoin the number into the full-width form held in number and
        // drop the spaces.
        val first = "行政处罚决定书\n(穗天)应急\n罚[2024]37号\n被处罚单位：  广州市明珠五金 制品有限公司  统一社会信用代码：91440106MA59C8KQ75"
        // Month 13 is no date, so it is no conflict either.
        assertEquals(DecisionFields(company, LocalDate.of(2024, 5, 20), number),
            DecisionParser.parse(listOf(first, "广州市天河区应急管理局\n2024年5月20日\n天河区人民政府 2024年13月2日")))
        // Windows line breaks count once, so the company on the line after its label is still found.
        assertEquals(company, DecisionParser.parse(listOf("被处罚单位：\r\n广州市明珠五金制品有限公司\r\n地址：天河区")).company)
        // Two different company labels and two issuer dates conflict, so company, date and number
        // are all null and the fourth DecisionFields value is true.
        assertEquals(DecisionFields(null, null, null, true),
            DecisionParser.parse(listOf("被处罚单位：甲五金公司\n当事人：乙五金公司", "天河区应急管理局 2024年5月20日", "天河区人民政府 2024年6月1日")))
    }

    @Test
    fun creditCodesNeedTheirCheckCharacter() {
        assertTrue(DecisionParser.validCredit("91440106MA59C8KQ75"))
        // Changing only the last character breaks the check.
        assertFalse(DecisionParser.validCredit("91440106MA59C8KQ76"))
        assertFalse(DecisionParser.validCredit("91440106MA59C8KQI5"))
    }

    @Test
    fun acquisitionPrefersLabelledValuesAndSplitsFieldsOnOneLine() {
        // The first two lines hold an unlabelled credit code and phone, which lose to the labelled
        // ones. The company and representative share a line and are split at the second label, and
        // the phone's space and hyphen are removed.
        val text = "单号：91440606MA4UJ8RT2A\n备用 13912345678\n被处罚单位：$company 法定代表人：陈志强\n统一社会信用代码：91440106MA59C8KQ75\n联系电话：138 0013-8000"
        assertEquals(mapOf("company" to company, "creditCode" to "91440106MA59C8KQ75", "responsible" to "陈志强", "phone" to "13800138000"),
            DecisionParser.acquisitionFields(text))
        // The labelled credit code and phone come first, then the unlabelled ones in the order
        // they appear in the text.
        assertEquals(listOf("91440106MA59C8KQ75", "13800138000", "91440606MA4UJ8RT2A", "13912345678"), DecisionParser.extractionCodes(text))
        // A mobile number starting with 12 is not taken as a phone, so normalizeKeyword returns
        // null.
        assertNull(DecisionParser.normalizeKeyword("phone", "12800138000"))
    }

    @Test
    fun portalLinksNeedTheExactPageAndOneDocumentId() {
        val page = "https://yjzf-gd.i-aq.cn:9990/yjzfApp-H5/index.html"
        val id = "3F2B8C1D9E4A47B6A0C5D8E7F1A2B3C4"
        // Surrounding spaces are trimmed, and the upper-case id comes back as it is.
        assertEquals(id, GuangdongPortal.parse(" $page#/pages/index/docDownload?docId=$id "))
        // http instead of https, a missing port, or a query before the hash each make the page
        // itself wrong.
        listOf(page.replace("https", "http"), page.replace(":9990", ""), "$page?from=qr").forEach {
            assertNull(GuangdongPortal.parse("$it#/pages/index/docDownload?docId=$id"))
        }
        // Another route, an extra parameter, a repeated docId or a 31-character id are all
        // refused.
        listOf("index/other?docId=$id", "index/docDownload?docId=$id&from=qr", "index/docDownload?docId=$id&docId=$id", "index/docDownload?docId=${id.drop(1)}").forEach {
            assertNull(GuangdongPortal.parse("$page#/pages/$it"))
        }
    }

    /**
     * Gives the decoded seal, or null when extractDecisionSeal reports that it wrote none.
     */
    private fun seal(pdf: String) = File(context.cacheDir, "seal.png").takeIf { extractDecisionSeal(context, File(pdf), it) }?.let { BitmapFactory.decodeFile(it.path) }

    @Test
    fun findsOneRedRoundSealOnTheLastPageOrInASignature() {
        // The page is rendered at 2.85 pixels a point, where its 128-point seal is about 370 pixels wide;
        // the signature's seal comes from its 300-pixel image.
        assertTrue(seal("examples/decision.pdf")!!.width in 350..390)
        assertTrue(seal("stubs/data/portal/3f2b8c1d9e4a47b6a0c5d8e7f1a2b3c4.pdf")!!.width in 270..300)
        // A PDF with two seals yields none, and so does a scan with no seal.
        assertNull(seal("src/test/data/twoseals.pdf"))
        assertNull(seal("examples/scanned.pdf"))
    }

    /**
     * The OCR callback returns the given text, or throws when ocr is null, which readDecision must
     * treat as a failed OCR.
     */
    private fun read(pdf: String, ocr: String?) = runBlocking { readDecision(context, File(pdf)) { ocr ?: error("no OCR") } }

    @Test
    fun readDecisionFillsTheTextLayerFromOcrButNeverAConflictingDate() {
        val date = "广州市天河区应急管理局\n2024年5月20日"
        // The partial PDF's text layer lacks only the date, which OCR supplies. When OCR fails,
        // the date stays null and the source says so.
        assertEquals(DecisionFields(company, LocalDate.of(2024, 5, 20), number) to "PDF 文本层与 OCR", read("src/test/data/partial.pdf", date))
        assertEquals(DecisionFields(company, null, number) to "PDF 文本层（OCR 补读失败）", read("src/test/data/partial.pdf", null))
        // When OCR's date conflicts with the text layer's, the date stays null and the fourth
        // value turns true.
        assertEquals(DecisionFields(company, null, number, true) to "PDF 文本层与 OCR", read("src/test/data/conflicting.pdf", date))
        // The complete text layer needs no OCR: even with a throwing callback, the source is the
        // plain text layer.
        assertEquals("PDF 文本层", read("examples/decision.pdf", null).second)
    }
}
