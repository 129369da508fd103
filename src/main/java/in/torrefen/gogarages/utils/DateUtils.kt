// Formats order dates.
package `in`.torrefen.gogarages.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * hh is the 12-hour clock from 01 to 12, and a is the AM/PM marker.
     */
    const val DIS_TIME_FORMAT_PATTERN_12 = "hh:mm a"
    const val DIS_DATE_FORMAT_PATTERN = "dd MMM yyyy"

    /**
     * Formats in UTC, the zone MakeAnOrderHistoryResponse parses in, so the stored wall time is
     * shown unchanged. Example: 05-03-2021 14:30 gives "02:30 PM" and "05 Mar 2021".
     */
    fun getFormattedDate(date: Date, pattern: String): String {
        // A new SimpleDateFormat is made on each call because instances of that class are not
        // thread-safe to share. Locale.getDefault() sets the month names and the AM/PM text, so
        // MMM reads differently under another locale.
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
