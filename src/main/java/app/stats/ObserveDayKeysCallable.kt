package app.stats

import androidx.room.RoomSQLiteQuery
import com.quaralio.pomodoro.data.AppDatabase_Impl
import java.util.concurrent.Callable

/** Runs the day-key query of [StatsDao_Impl.observeDayKeys] once per invalidation. */
class ObserveDayKeysCallable(
    val dao: StatsDao_Impl,
    val statement: RoomSQLiteQuery,
) : Callable<List<String>> {

    override fun call(): List<String> {
        val cursor = (dao.database as AppDatabase_Impl).query(statement, null)
        try {
            val result = ArrayList<String>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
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
