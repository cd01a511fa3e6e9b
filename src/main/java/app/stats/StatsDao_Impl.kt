package app.stats

import com.quaralio.pomodoro.data.AppDatabase_Impl
import focus.FocusSession
import kotlin.coroutines.coroutineContext

/**
 * Serves two roles chosen by kind; the two fields hold different things in each role.
 */
class StatsDao_Impl : StatsDao {
    val database: Any
    val helper: Any

    // 0 for the DAO; 1 when holding an animation result (end state in database, end reason in helper).
    val kind: Int

    constructor(database: AppDatabase_Impl) : super() {
        this.kind = 0
        this.database = database
        this.helper = SessionInsertAdapter(database)
    }

    constructor(endState: m.l_2, endReason: m.h_2) : super() {
        this.kind = 1
        this.database = endState
        this.helper = endReason
    }

    /**
     * Emits completed FOCUS day keys, newest first, and re-emits whenever focus_session changes.
     */
    override fun observeDayKeys(): M1.D_2<List<String>> {
        val stmt = O0.l_2.a(
            0,
            "SELECT DISTINCT dayKey FROM focus_session WHERE type = 'FOCUS' AND completed ORDER BY dayKey DESC"
        )
        val callable = ObserveDayKeysCallable(this, stmt)
        return M1.D_2(O0.b_2(database as AppDatabase_Impl, arrayOf("focus_session"), callable, null))
    }

    override suspend fun insertSession(session: FocusSession): Long {
        val callable = SessionInsertCall(this, session)
        val dbImpl = database as AppDatabase_Impl
        // Already inside an open transaction: run on the calling thread.
        val openDb = dbImpl.a
        if (openDb != null && openDb.c.isOpen && dbImpl.e().B().G()) {
            return callable.call()
        }
        coroutineContext.get(O0.n_2.c)
        val backingMap = dbImpl.j
        // The dispatcher is created once and cached in the map, so later inserts reuse the same
        // executor.
        var dispatcher = backingMap.get("TransactionDispatcher")
        if (dispatcher == null) {
            val executor = dbImpl.c
                ?: throw UninitializedPropertyAccessException("lateinit property internalTransactionExecutor has not been initialized")
            dispatcher = J1.Z_2(executor)
            backingMap.put("TransactionDispatcher", dispatcher)
        }
        // Blocks until the insert finishes on the transaction dispatcher and returns its row id.
        return J1.G_2.g(dispatcher as J1.y_2, O0.c_2(callable, null)) as Long
    }

    /**
     * Days with no rows in the range are absent from the result rather than returned as zeros.
     */
    override fun observeStatsBetween(start: String, end: String): M1.D_2<List<DailyStat>> {
        val stmt = O0.l_2.a(
            2,
            ("\n" +
                    "        SELECT dayKey AS dayKey,\n" +
                    "               SUM(CASE WHEN type = 'FOCUS' AND completed THEN 1 ELSE 0 END) AS pomodoroCount,\n" +
                    "               SUM(CASE WHEN type = 'FOCUS' THEN actualMillis ELSE 0 END) AS focusMillis,\n" +
                    "               SUM(CASE WHEN type <> 'FOCUS' THEN actualMillis ELSE 0 END) AS breakMillis,\n" +
                    "               SUM(CASE WHEN type = 'FOCUS' THEN distractionCount ELSE 0 END) AS distractionCount\n" +
                    "        FROM focus_session\n" +
                    "        WHERE dayKey BETWEEN ? AND ?\n" +
                    "        GROUP BY dayKey\n" +
                    "        ")
        )
        stmt.j(1, start)
        stmt.j(2, end)
        val callable = ObserveStatsBetweenCallable(this, stmt)
        return M1.D_2(O0.b_2(database as AppDatabase_Impl, arrayOf("focus_session"), callable, null))
    }

    override fun observeStatsForDay(dayKey: String): M1.D_2<DailyStat> {
        val stmt = O0.l_2.a(
            2,
            ("\n" +
                    "        SELECT ? AS dayKey,\n" +
                    "               COALESCE(SUM(CASE WHEN type = 'FOCUS' AND completed THEN 1 ELSE 0 END), 0) AS pomodoroCount,\n" +
                    "               COALESCE(SUM(CASE WHEN type = 'FOCUS' THEN actualMillis ELSE 0 END), 0) AS focusMillis,\n" +
                    "               COALESCE(SUM(CASE WHEN type <> 'FOCUS' THEN actualMillis ELSE 0 END), 0) AS breakMillis,\n" +
                    "               COALESCE(SUM(CASE WHEN type = 'FOCUS' THEN distractionCount ELSE 0 END), 0) AS distractionCount\n" +
                    "        FROM focus_session WHERE dayKey = ?\n" +
                    "        ")
        )
        // The same key fills both placeholders: the echoed dayKey column and the filter.
        stmt.j(1, dayKey)
        stmt.j(2, dayKey)
        val callable = ObserveStatsForDayCallable(this, stmt)
        return M1.D_2(O0.b_2(database as AppDatabase_Impl, arrayOf("focus_session"), callable, null))
    }

    override fun toString(): String {
        // Only the kind 1 holder prints its fields; the DAO keeps the default form.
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
