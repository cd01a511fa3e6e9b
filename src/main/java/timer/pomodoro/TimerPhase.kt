/*
 * Lists the timer's phases; only SHORT_BREAK and LONG_BREAK count as breaks.
 */
package timer.pomodoro

enum class TimerPhase {
    IDLE, FOCUS, SHORT_BREAK, LONG_BREAK;

    val isBreak: Boolean get() = this == SHORT_BREAK || this == LONG_BREAK

    @JvmName("isBreakPhase")
    fun isBreak(): Boolean = isBreak
}
