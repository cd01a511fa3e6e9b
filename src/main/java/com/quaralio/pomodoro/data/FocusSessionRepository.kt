package com.quaralio.pomodoro.data

import android.content.Context
import app.data.DateUtils
import app.stats.DailyStat
import app.stats.StatsDao
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** The stored focus sessions of the app's one database. */
class FocusSessionRepository(context: Context) {
    val dao: StatsDao = AppDatabase.get(context).statsDao()

    // Kept as one instance each, so a screen that remembers the repository keeps collecting the
    // same flow; the day is read when collection starts.
    private val todayStatFlow: Flow<DailyStat?> = flow {
        emitAll(dao.observeStatsForDay(DateUtils.DATE_FORMAT.format(Date())))
    }

    private val streakDaysFlow: Flow<Int> = dao.observeDayKeys().map { keys ->
        val days = keys.toHashSet()
        var day = DateUtils.DATE_FORMAT.format(Date())
        // No pomodoro yet today does not break the streak: it still counts up to yesterday.
        if (day !in days) {
            day = DateUtils.previousDay(day)
        }
        var count = 0
        while (day in days) {
            count++
            day = DateUtils.previousDay(day)
        }
        count
    }

    /** Today's figures. */
    fun todayStat(): Flow<DailyStat?> = todayStatFlow

    /** Consecutive days, up to today, with a completed pomodoro. */
    fun streakDays(): Flow<Int> = streakDaysFlow
}

/** The timer screen's name for the same repository. */
typealias FocusRepository = FocusSessionRepository
