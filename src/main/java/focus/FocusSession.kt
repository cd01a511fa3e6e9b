package focus

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One finished focus or break phase, stored as a row of focus_session. */
@Entity(tableName = "focus_session")
data class FocusSession(
    // 0 lets SQLite assign the next id on insert.
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "startedAt") val startedAtEpochMs: Long,
    @ColumnInfo(name = "endedAt") val endedAtEpochMs: Long,
    val plannedMillis: Long,
    val actualMillis: Long,
    val completed: Boolean,
    val distractionCount: Int,
    val dayKey: String,
    // "FOCUS" or the name of the break phase.
    @ColumnInfo(name = "type") val phaseType: String,
)
