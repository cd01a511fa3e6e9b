/*
 * Implements StatsDao over the Room database. The three focus_session queries come back as flows
 * that re-run when that table changes, and inserts go through SessionInsertCall. The second
 * constructor instead stores an animation end state and end reason in the database and helper
 * fields and sets kind to 1, which only toString reads. The DAO methods cast database to
 * AppDatabase_Impl, so they work only on instances built with the first constructor.
 */
package app.stats

import androidx.compose.animation.core.AnimationEndReason
import androidx.compose.animation.core.AnimationState
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import com.quaralio.pomodoro.data.AppDatabase_Impl
import focus.FocusSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class StatsDao_Impl : StatsDao {
    /**
     * Typed as Any because it holds either the AppDatabase_Impl or an AnimationState, depending on
     * the constructor.
     */
    val database: Any
    val helper: Any

    // 0 for the DAO; 1 when holding an animation result (end state in database, end reason in helper).
    val kind: Int

    constructor(database: AppDatabase_Impl) : super() {
        this.kind = 0
        this.database = database
        // The adapter owns the cached insert statement and the in-use flag that SessionInsertCall
        // claims.
        this.helper = SessionInsertAdapter(database)
    }

    constructor(endState: AnimationState<*, *>, endReason: AnimationEndReason) : super() {
        this.kind = 1
        this.database = endState
        this.helper = endReason
    }

    override fun observeDayKeys(): Flow<List<String>> {
        val stmt = RoomSQLiteQuery.acquire(
            "SELECT DISTINCT dayKey FROM focus_session WHERE type = 'FOCUS' AND completed ORDER BY dayKey DESC",
            0,
        )
        val callable = ObserveDayKeysCallable(this, stmt)
        // false means the query is not wrapped in a transaction; the flow re-queries whenever
        // focus_session is invalidated.
        return CoroutinesRoom.createFlow(database as AppDatabase_Impl, false, arrayOf("focus_session"), callable)
    }

    override suspend fun insertSession(session: FocusSession): Long {
        val callable = SessionInsertCall(this, session)
        val dbImpl = database as AppDatabase_Impl
        // Already inside an open transaction: run on the calling thread.
        val dbIsOpen = dbImpl.isOpenInternal
        // Running here lets the insert join the open transaction rather than wait for it on
        // another thread.
        if (dbIsOpen && dbImpl.inTransaction()) {
            return callable.call()
        }
        val backingMap = dbImpl.backingFieldMap
        // The dispatcher is built from the transaction executor once and cached in the backing map
        // under this key for later calls.
        var dispatcher = backingMap.get("TransactionDispatcher")
        if (dispatcher == null) {
            val executor = dbImpl.transactionExecutor
                ?: throw UninitializedPropertyAccessException("lateinit property internalTransactionExecutor has not been initialized")
            dispatcher = executor.asCoroutineDispatcher()
            backingMap.put("TransactionDispatcher", dispatcher)
        }
        return withContext(dispatcher as CoroutineDispatcher) { callable.call() }
    }

    /**
     * Days with no rows produce no entry, so the list can have gaps; completed FOCUS rows count as
     * pomodoros, and every other type's actualMillis goes into breakMillis.
     */
    override fun observeStatsBetween(start: String, end: String): Flow<List<DailyStat>> {
        val stmt = RoomSQLiteQuery.acquire(
            ("\n" +
                    "        SELECT dayKey AS dayKey,\n" +
                    "               SUM(CASE WHEN type = 'FOCUS' AND completed THEN 1 ELSE 0 END) AS pomodoroCount,\n" +
                    "               SUM(CASE WHEN type = 'FOCUS' THEN actualMillis ELSE 0 END) AS focusMillis,\n" +
                    "               SUM(CASE WHEN type <> 'FOCUS' THEN actualMillis ELSE 0 END) AS breakMillis,\n" +
                    "               SUM(CASE WHEN type = 'FOCUS' THEN distractionCount ELSE 0 END) AS distractionCount\n" +
                    "        FROM focus_session\n" +
                    "        WHERE dayKey BETWEEN ? AND ?\n" +
                    "        GROUP BY dayKey\n" +
                    "        "),
            2,
        )
        stmt.bindString(1, start)
        stmt.bindString(2, end)
        val callable = ObserveStatsBetweenCallable(this, stmt)
        return CoroutinesRoom.createFlow(database as AppDatabase_Impl, false, arrayOf("focus_session"), callable)
    }

    /**
     * With no GROUP BY the query always yields exactly one row; COALESCE turns an empty day's NULL
     * sums into 0.
     */
    override fun observeStatsForDay(dayKey: String): Flow<DailyStat> {
        val stmt = RoomSQLiteQuery.acquire(
            ("\n" +
                    "        SELECT ? AS dayKey,\n" +
                    "               COALESCE(SUM(CASE WHEN type = 'FOCUS' AND completed THEN 1 ELSE 0 END), 0) AS pomodoroCount,\n" +
                    "               COALESCE(SUM(CASE WHEN type = 'FOCUS' THEN actualMillis ELSE 0 END), 0) AS focusMillis,\n" +
                    "               COALESCE(SUM(CASE WHEN type <> 'FOCUS' THEN actualMillis ELSE 0 END), 0) AS breakMillis,\n" +
                    "               COALESCE(SUM(CASE WHEN type = 'FOCUS' THEN distractionCount ELSE 0 END), 0) AS distractionCount\n" +
                    "        FROM focus_session WHERE dayKey = ?\n" +
                    "        "),
            2,
        )
        // The same key fills both placeholders: the echoed dayKey column and the WHERE filter.
        stmt.bindString(1, dayKey)
        stmt.bindString(2, dayKey)
        val callable = ObserveStatsForDayCallable(this, stmt)
        return CoroutinesRoom.createFlow(database as AppDatabase_Impl, false, arrayOf("focus_session"), callable)
    }

    override fun toString(): String {
        // Only the animation-result form has its own text; the DAO form uses the inherited
        // toString.
        if (kind != 1) {
            return super.toString()
        }
        val sb = StringBuilder("AnimationResult(")
        sb.append("endReason=")
        sb.append(helper)
        sb.append(", endState=")
        sb.append(database)
        sb.append(')')
        return sb.toString()
    }
}
