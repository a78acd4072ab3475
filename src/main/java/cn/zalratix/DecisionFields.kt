/*
 * Holds the company, date and decision number read from a document, and merges two readings so
 * that each missing field is taken from a fallback reading.
 */
package cn.zalratix

import java.time.LocalDate

data class DecisionFields(
    val company: String?,
    val date: LocalDate?,
    val number: String?,
    val conflictingDates: Boolean = false,
) {
    val complete: Boolean get() = company != null && date != null && number != null

    fun withFallback(other: DecisionFields): DecisionFields = DecisionFields(
        company = company ?: other.company,
        date = when {
            // A known date conflict always yields a null date, so a fallback date cannot hide the
            // conflict.
            conflictingDates -> null
            date != null -> date
            else -> other.date
        },
        number = number ?: other.number,
        conflictingDates = conflictingDates || (date == null && other.conflictingDates),
    )
}
