package app.clock

/**
 * One label and value pair. The value is text that is already formatted.
 */
data class TodayMetric(val label: String, val value: String)

// The stat cards name the same pair after their own screen.
typealias StatItem = TodayMetric
