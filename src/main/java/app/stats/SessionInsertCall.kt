// InvalidationTracker.syncTriggers is internal to Room.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats

import androidx.sqlite.db.SupportSQLiteStatement
import com.quaralio.pomodoro.data.AppDatabase_Impl
import focus.FocusSession
import java.util.concurrent.Callable

/**
 * Inserts one FocusSession in a write transaction and returns the row id from executeInsert;
 * StatsDao_Impl.insertSession either calls it directly or runs it on the transaction dispatcher.
 */
class SessionInsertCall(
    val dao: StatsDao_Impl,
    val session: FocusSession
) : Callable<Long> {

    override fun call(): Long {
        val dbImpl = dao.database as AppDatabase_Impl
        dbImpl.assertNotMainThread()
        dbImpl.assertNotMainThread()
        val sqlite = dbImpl.openHelper.writableDatabase

        // Triggers are synced before the transaction opens, so this write reaches the invalidation
        // tracker that re-runs the focus_session flows.
        dbImpl.invalidationTracker.syncTriggers(sqlite)
        // With write-ahead logging a non-exclusive transaction is used, so readers are not blocked
        // during the insert.
        if (sqlite.isWriteAheadLoggingEnabled) {
            sqlite.beginTransactionNonExclusive()
        } else {
            sqlite.beginTransaction()
        }

        var rowId = 0L
        try {
            (dao.helper as SessionInsertAdapter).db.assertNotMainThread()

            val statementSlot = (dao.helper as SessionInsertAdapter).statement
            val cachedInUse = (dao.helper as SessionInsertAdapter).acquired

            // The cached statement is claimed only if no other caller holds it; when the flag is
            // already set, a new statement is compiled from the same SQL.
            val ownsCachedStatement = cachedInUse.compareAndSet(false, true)
            val stmt: SupportSQLiteStatement = if (!ownsCachedStatement) {
                val adapter = dao.helper as SessionInsertAdapter
                adapter.db.assertNotMainThread()
                val alreadyInTransaction = adapter.db.openHelper.writableDatabase.inTransaction()
                if (!alreadyInTransaction) {
                    val suspendingTxId = adapter.db.suspendingTransactionId.get()
                    if (suspendingTxId != null) {
                        throw IllegalStateException("Cannot access database on a different coroutine context inherited from a suspending transaction.")
                    }
                }
                // nullif turns an id of 0 into NULL, so a session with id 0 gets a row id assigned
                // by SQLite.
                val rawSql = "INSERT OR ABORT INTO `focus_session` (`id`,`startedAt`,`endedAt`,`plannedMillis`,`actualMillis`,`completed`,`distractionCount`,`dayKey`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"
                adapter.db.openHelper.writableDatabase.compileStatement(rawSql)
            } else {
                statementSlot.value
            }

            try {
                (dao.helper as SessionInsertAdapter).bind(stmt, session)
                rowId = stmt.executeInsert()
            } catch (ex: Throwable) {
                // Only the cached statement is released, on failure and on success alike, so the
                // next caller can claim it again.
                if (stmt === statementSlot.value) {
                    cachedInUse.set(false)
                }
                throw ex
            }
            if (stmt === statementSlot.value) {
                cachedInUse.set(false)
            }

            // Success is marked only after the insert; any throw reaches endTransaction without
            // it, so the transaction is rolled back.
            dbImpl.openHelper.writableDatabase.setTransactionSuccessful()
        } catch (ex: Throwable) {
            dbImpl.endTransaction()
            throw ex
        }

        dbImpl.endTransaction()
        return rowId
    }
}
