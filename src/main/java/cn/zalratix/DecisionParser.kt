/*
 * Pulls decision fields and contact codes out of document text with regexes run over
 * NFKC-normalized text. parse takes the number from the whitespace-free first 30 lines of page
 * one, the company from the whole first page and signature dates from all pages. It keeps a
 * company or date only when exactly one distinct value is found. acquisitionFields combines
 * labeled names with the codes from extractionCodes and passes each value through
 * normalizeKeyword.
 */
package cn.zalratix

import java.text.Normalizer
import java.time.LocalDate

object DecisionParser {
    private val company = Regex("(?:被处罚单位(?:名称)?|当事人(?:单位)?(?:名称)?)[：:][\\p{Zs}\\t]*(?:\\n[\\p{Zs}\\t]*)?([^\\n：:]+?)(?=\\s*(?:(?:统一社会信用代码|统一信用代码|地址|住所)[：:]|$|\\n))")
    private val number = Regex("\\(([\\p{IsHan}A-Za-z0-9]{1,12})\\)([\\p{IsHan}]{1,16}罚)[〔\\[【(]((?:19|20)\\d{2})[〕\\]】)](\\d{1,8})号")
    private val signatureDate = Regex("(?:应急管理局|应急管理厅|行政执法局|人民政府)\\s*(?:\\(?印章\\)?\\s*)?((?:19|20)\\d{2})年(\\d{1,2})月(\\d{1,2})(?:日|(?=\\n|$))")
    private val creditAlphabet = "0123456789ABCDEFGHJKLMNPQRTUWXY"
    private val creditWeights = intArrayOf(1,3,9,27,19,26,16,17,20,29,25,13,8,24,10,30,28)
    private val phone = Regex("(?<![0-9A-Z])1[3-9]\\d{9}(?![0-9A-Z])")
    private val credit = Regex("(?<![0-9A-Z])[0123456789ABCDEFGHJKLMNPQRTUWXY]{18}(?![0-9A-Z])")
    private val acquisitionLabels = "(?:被处罚单位(?:名称)?|企业名称|单位名称|当事人(?:[（(]单位[）)])?(?:名称|姓名)?|统一(?:社会)?信用代码|法定代表人(?:[（(]负责人[）)])?|负责人|联系电话|联系手机|手机号码|手机号|移动电话|地址|住所|身份证号码|职务)"
    fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)
    fun parse(pages: List<String>): DecisionFields {
        val normalized = pages.map { normalize(it).replace("\r\n", "\n").replace('\r', '\n') }
        val head = normalized.firstOrNull().orEmpty().lines().take(30).joinToString("").replace(Regex("\\s+"), "")
        // NFKC turns full-width brackets into ASCII ones, so the regex matches ASCII and the
        // number is rebuilt with full-width brackets, e.g. groups X, Y罚, 2021, 15 give
        // （X）Y罚〔2021〕15号.
        val number = number.find(head)?.groupValues?.let { "（" + it[1] + "）" + it[2] + "〔" + it[3] + "〕" + it[4] + "号" }
        val company = company.findAll(normalized.firstOrNull().orEmpty()).map { it.groupValues[1].replace(Regex("[\\p{Zs}\\t]"), "").trim() }
            .filter { it.length in 2..90 }.distinct().toList()
        val dates = normalized.flatMap {
            // Spaces are removed so a spaced-out date still matches; an impossible date such as
            // month 13 makes LocalDate.of throw and is dropped.
            signatureDate.findAll(it.replace(Regex("[\\p{Zs}\\t]+"), "")).mapNotNull { match ->
                val values = match.groupValues
                runCatching { LocalDate.of(values[1].toInt(), values[2].toInt(), values[3].toInt()) }.getOrNull()
            }.toList()
        }.distinct()
        // Two or more distinct dates leave date null and set conflictingDates.
        return DecisionFields(company.singleOrNull(), dates.singleOrNull(), number, dates.size > 1)
    }
    fun extractionCodes(text: String): List<String> {
        // Spaces, tabs and hyphens are stripped per line, so 138-1234-5678 is matched as
        // 13812345678.
        val lines = normalize(text).uppercase().lines().map { it.replace(Regex("[\\p{Zs}\\t-]"), "") }
        fun labeled(pattern: Regex) = pattern.findAll(lines.joinToString("\n")).map { it.groupValues[1] }
        // Labeled matches come first, so after distinct they keep the front positions; at most 12
        // codes are returned.
        val values = labeled(Regex("统一(?:社会)?信用代码[：:]?\\n?([0123456789ABCDEFGHJKLMNPQRTUWXY]{18})(?![0-9A-Z])")).filter(::validCredit) +
            labeled(Regex("(?:联系电话|联系手机|手机号码|手机号|移动电话)[：:]?\\n?(1[3-9]\\d{9})(?!\\d)")) +
            lines.asSequence().flatMap { credit.findAll(it) }.map { it.value }.filter(::validCredit) +
            lines.asSequence().flatMap { phone.findAll(it) }.map { it.value }
        return values.distinct().take(12).toList()
    }
    fun acquisitionFields(text: String): Map<String, String> {
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n'); val codes = extractionCodes(text)
        // The lazy capture stops at the next known label, a line break or the end, so two labels
        // on one line give separate values.
        fun labeled(labels: String): String = Regex("(?:$labels)[：:] *\\n? *([^\\n:：]+?)(?= *(?:$acquisitionLabels)[：:]|\\n|$)").find(normalized)?.groupValues?.get(1).orEmpty().trim()
        // A value that fails normalizeKeyword becomes an empty string rather than being left out
        // of the map.
        return mapOf("company" to labeled("被处罚单位(?:名称)?|企业名称|单位名称|当事人(?:[（(]单位[）)])?名称"), "creditCode" to codes.firstOrNull(::validCredit).orEmpty(),
            "responsible" to labeled("法定代表人(?:[（(]负责人[）)])?|负责人|当事人姓名"), "phone" to codes.firstOrNull { phone.matches(it) }.orEmpty()).mapValues { (key, value) -> normalizeKeyword(key, value).orEmpty() }
    }

    fun normalizeKeyword(kind: String, raw: String): String? {
        val trimmed = raw.trim()
        val value = normalize(trimmed).replace(Regex("[\\s-]+"), "")
        when (kind) {
            "company", "responsible" -> {
                val max = if (kind == "company") 90 else 30
                // Han characters count as letters here; the trimmed raw text is returned, not the
                // spaceless value.
                if (trimmed.length !in 2..max || trimmed.none(Char::isLetter) || trimmed.any(Char::isISOControl)) return null
                return trimmed
            }
            "creditCode" -> { val code = value.uppercase(); if (!validCredit(code)) return null; return code }
            "phone" -> if (!phone.matches(value)) return null
            else -> return null
        }
        return value
    }
    internal fun validCredit(value: String): Boolean {
        // The regex ensures 18 allowed characters, so indexOf below never returns -1.
        if (!credit.matches(value)) return false
        // Check character: weighted sum of the first 17 characters, modulo 31.
        val sum = creditWeights.indices.sumOf { creditWeights[it] * creditAlphabet.indexOf(value[it]) }
        // The outer modulo maps remainder 0 to index 0 ('0') instead of 31; remainder 5 gives
        // index 26, which is 'T'.
        return creditAlphabet[(31 - sum % 31) % 31] == value.last()
    }
}
