/*
 * Bundles the arguments of one of three composables into an object that can be invoked as
 * composable content. The payload is stored untyped and cast only when invoked, so a kind paired
 * with the wrong payload type fails at composition time, not at construction.
 */
package permission

import androidx.compose.runtime.Composable
import app.stats.DailyStat
import theme.AppPalette as AppColors
import ui.stats.DailyStatCard
import app.settings.ui.PermissionCenterEntry

/**
 * One class serves three composables; isNarrow is passed on as the narrow (or compact) flag.
 */
class ActionLambda private constructor(
    val kind: Int,
    val payload: Any,
    val colors: AppColors,
    val isNarrow: Boolean,
) : @Composable () -> Unit {
    /**
     * This public constructor takes the kind last; callers must pair kind 0 with a String and any
     * kind other than 0 or 1 with a DailyStat.
     */
    constructor(
        payload: Any,
        colors: AppColors,
        isNarrow: Boolean,
        kind: Int,
    ) : this(kind, payload, colors, isNarrow)
    /**
     * This constructor fixes kind to 1, so the click callback always goes to
     * PermissionCenterEntry.
     */
    constructor(
        colors: AppColors,
        isNarrow: Boolean,
        onClick: () -> Unit,
    ) : this(1, onClick, colors, isNarrow)

    // kind selects which composable the payload is handed to
    @Composable
    override fun invoke() {
        when (kind) {
            0 -> SectionLabel(
                title = payload as String,
                colors = colors,
                narrow = isNarrow,
            )
            1 -> PermissionCenterEntry(
                colors = colors,
                compact = isNarrow,
                onClick = payload as () -> Unit,
            )
            else -> DailyStatCard(
                stat = payload as DailyStat,
                colors = colors,
                narrow = isNarrow,
            )
        }
    }
}
