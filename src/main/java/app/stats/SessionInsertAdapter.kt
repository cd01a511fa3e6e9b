package app.stats

import androidx.sqlite.db.SupportSQLiteStatement
import com.quaralio.pomodoro.data.AppDatabase_Impl
import focus.FocusSession
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The focus_session insert statement, compiled once and shared: [acquired] marks the cached
 * [statement] as in use, and a caller that finds it taken compiles its own.
 */
class SessionInsertAdapter(val db: AppDatabase_Impl) {
    val acquired = AtomicBoolean(false)

    val statement: Lazy<SupportSQLiteStatement> = lazy { db.compileStatement(createQuery()) }

    fun createQuery(): String =
        "INSERT OR ABORT INTO `focus_session` (`id`,`startedAt`,`endedAt`,`plannedMillis`,`actualMillis`,`completed`,`distractionCount`,`dayKey`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    /** Binds the session's fields in the column order of [createQuery]. */
    fun bind(statement: SupportSQLiteStatement, entity: FocusSession) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAtEpochMs)
        statement.bindLong(3, entity.endedAtEpochMs)
        statement.bindLong(4, entity.plannedMillis)
        statement.bindLong(5, entity.actualMillis)
        statement.bindLong(6, if (entity.completed) 1L else 0L)
        statement.bindLong(7, entity.distractionCount.toLong())
        statement.bindString(8, entity.dayKey)
        statement.bindString(9, entity.phaseType)
    }
}
