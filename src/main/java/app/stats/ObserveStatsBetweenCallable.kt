package app.stats

import androidx.room.RoomSQLiteQuery
import com.quaralio.pomodoro.data.AppDatabase_Impl
import java.util.concurrent.Callable

/** Runs the per-day query of [StatsDao_Impl.observeStatsBetween] once per invalidation. */
class ObserveStatsBetweenCallable(
    val dao: StatsDao_Impl,
    val statement: RoomSQLiteQuery,
) : Callable<List<DailyStat>> {

    override fun call(): List<DailyStat> {
        val cursor = (dao.database as AppDatabase_Impl).query(statement, null)
        try {
            val result = ArrayList<DailyStat>(cursor.count)
            while (cursor.moveToNext()) {
                // Columns in the order of the SELECT list.
                result.add(
                    DailyStat(cursor.getString(0), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4))
                )
            }
            return result
        } finally {
            cursor.close()
        }
    }

    // The query goes back to the pool once the flow holding this callable is gone.
    protected fun finalize() {
        statement.release()
    }
}
