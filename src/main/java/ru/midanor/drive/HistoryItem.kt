/*
 * Holds one history entry whose date is a millisecond timestamp.
 */
package ru.midanor.drive

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class HistoryItem(
    val id: Int,
    val type: String,
    val date: Long,
    val description: String,
    val sum: Double
) {
    /**
     * Formats date as day.month.year in the Russian locale, building a new formatter on each
     * access.
     */
    val formattedDate: String get() {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
        return sdf.format(Date(date))
    }
}
