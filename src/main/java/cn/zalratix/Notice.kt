/*
 * Holds one notice's company, number, level, issuer and two dates.
 */
package cn.zalratix

import java.time.LocalDate

data class Notice(
    val company: String,
    val date: LocalDate,
    val number: String,
    val level: Int,
    val issuer: String,
    val issuerDate: LocalDate,
)
