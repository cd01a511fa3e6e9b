package app.stats

import androidx.room.RoomSQLiteQuery
import com.quaralio.pomodoro.data.AppDatabase_Impl
import java.util.concurrent.Callable

/** Runs the one-day query of [StatsDao_Impl.observeStatsForDay] once per invalidation. */
class ObserveStatsForDayCallable(
    val dao: StatsDao_Impl,
    val statement: RoomSQLiteQuery,
) : Callable<DailyStat> {

    override fun call(): DailyStat {
        val cursor = (dao.database as AppDatabase_Impl).query(statement, null)
        try {
            // The query aggregates without GROUP BY, so it yields one row even for an empty day.
            if (!cursor.moveToFirst()) {
                throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <app.stats.DailyStat>.")
            }
            return DailyStat(cursor.getString(0), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4))
        } finally {
            cursor.close()
        }
    }

    // The query goes back to the pool once the flow holding this callable is gone.
    protected fun finalize() {
        statement.release()
    }
}
