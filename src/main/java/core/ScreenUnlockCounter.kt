package core

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Counts screen unlocks (keyguard dismissals) between two instants from the usage events. Unlocks
 * closer than 1.5 s to the previous counted one are one unlock, as in ScreenUnlockReceiver.
 * Returns -1 when the count is unavailable: no usage access, or no keyguard events before API 28.
 */
object ScreenUnlockCounter {
    private const val MIN_GAP_MS = 1_500L

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        )
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    fun count(context: Context, fromEpochMs: Long, toEpochMs: Long): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        if (!hasUsageAccess(context)) return -1
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usm.queryEvents(fromEpochMs, toEpochMs) ?: return -1
        val event = UsageEvents.Event()
        var unlocks = 0
        var lastCounted = Long.MIN_VALUE
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType != UsageEvents.Event.KEYGUARD_HIDDEN) continue
            val at = event.timeStamp
            if (lastCounted == Long.MIN_VALUE || at - lastCounted >= MIN_GAP_MS) {
                unlocks++
                lastCounted = at
            }
        }
        return unlocks
    }
}
