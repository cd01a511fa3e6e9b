package data

import app.data.DateUtils
import java.text.DateFormat

/** The day key of a session, "yyyy-MM-dd": the one format of DateUtils. */
object DayKey {
    val formatter: DateFormat get() = DateUtils.DATE_FORMAT
}
