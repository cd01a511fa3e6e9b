package ui.stats

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Moves the selected date to the first day of the shown month when it lies outside it.
fun selectedDateEffect(
    year: MutableState<Int>,
    month: MutableState<Int>,
    selectedDate: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    val monthPrefix = String.format(Locale.US, "%04d-%02d-", year.value, month.value)
    if (!selectedDate.value.startsWith(monthPrefix)) {
        // For year 2024 and month 3 the prefix is "2024-03-", and a date outside it is replaced by
        // the first day of that month.
        selectedDate.value = formatDate(year.value, month.value, 1)
    }
}
