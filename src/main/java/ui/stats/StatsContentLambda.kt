/*
 * Holds a month's stats keyed by day string, the selected and today dates, a palette, a compact
 * flag and a selection callback, and on invoke renders them through StatsContent.
 */
package ui.stats

import androidx.compose.runtime.Composable
import app.stats.DailyStat
import style.ScreenStyle

private class StatsContentLambda(
    private val year: Int,
    private val month: Int,
    private val statsByDay: Map<String, DailyStat>,
    private val selectedDate: String,
    private val today: String,
    private val palette: ScreenStyle,
    private val compact: Boolean,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun  invoke() {
        StatsContent(year, month, statsByDay, selectedDate, today, palette, compact, onSelect)
    }
}
