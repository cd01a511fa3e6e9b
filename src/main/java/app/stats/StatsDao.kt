package app.stats

import androidx.room.Dao
import androidx.room.Insert
import focus.FocusSession
import kotlinx.coroutines.flow.Flow

/** Reads and writes focus_session; the SQL of each member is in [StatsDao_Impl]. */
@Dao
interface StatsDao {
    /** Day keys with a completed focus session, newest first. */
    fun observeDayKeys(): Flow<List<String>>

    /** Stores one session and returns its row id. */
    @Insert
    suspend fun insertSession(session: FocusSession): Long

    /** Per-day figures for the days from [start] to [end] (day keys, both included) that have rows. */
    fun observeStatsBetween(start: String, end: String): Flow<List<DailyStat>>

    /** The figures of one day; zeros when it has no rows. */
    fun observeStatsForDay(dayKey: String): Flow<DailyStat>
}
