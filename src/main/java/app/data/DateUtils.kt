/*
 * Steps a yyyy-MM-dd string back one calendar day through a single shared US-locale formatter.
 */
package app.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateUtils {
    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    
    fun previousDay(date: String): String {
        val cal = Calendar.getInstance()
        cal.time = DATE_FORMAT.parse(date) ?: return date
        // Calendar carries across months and years.
        cal.add(Calendar.DATE, -1)
        return DATE_FORMAT.format(cal.time)
    }
}
