/*
 * Implements one three-argument composable body whose behavior depends on tag. When tag is 0, it
 * draws a DatePicker using the state held in delegate and the colors held in scope, and it returns
 * Unit. For any other tag, it builds an indication modifier from the InteractionSource in scope
 * and the nullable Indication in delegate. It stores that modifier in the composer and returns it.
 * The opt-in is needed because DatePicker is an experimental Material3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package ui.stats

import androidx.compose.foundation.indication
import androidx.compose.material3.DatePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerState
import androidx.compose.ui.Modifier

/**
 * The meaning of delegate and scope depends on tag: a state and its colors for tag 0, or an
 * indication and its interaction source otherwise.
 */
class ComposeLambda(
    @JvmField val tag: Int,
    @JvmField val delegate: Any?,
    @JvmField val scope: Any?,
) : (Any?, Composer, Int) -> Any? {

    override fun invoke(receiver: Any?, composer: Composer, changed: Int): Any? {
        return when (tag) {
            0 -> {
                // Content of the themed date picker dialog
                if ((changed and 0x51) == 16 && composer.skipping) {
                    // If the changed mask test passes and the composer reports skipping, the date
                    // picker is not recomposed.
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1515899601, changed, -1,
                            "com.example.pomodoro.ui.stats.ThemedDatePickerDialog.<anonymous> (StatsScreen.kt:246)"
                        )
                    }
                    // These casts throw if an object built with tag 0 was given arguments of other
                    // types.
                    val colors = scope as DatePickerColors
                    val state = delegate as DatePickerState

                    (@Composable { DatePicker(state, colors = colors) } as (Composer, Int) -> Unit)(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                Unit
            }

            else -> {
                // Remembers the indication modifier for the current indication instance
                composer.startReplaceableGroup(-353972293)
                if (isTraceInProgress()) {
                    traceEventStart(
                        -353972293, changed, -1,
                        "androidx.compose.foundation.indication.<anonymous> (Indication.kt:108)"
                    )
                }
                // A null Indication draws no indication; scope must still be an
                // InteractionSource.
                val indication = delegate as Indication?
                val effect = Modifier.indication(scope as InteractionSource, indication)

                // The inner group keeps the remembered slot in a fixed position relative to the
                // outer group.
                composer.startReplaceableGroup(1157296644)
                // changed compares effect with the value stored in this slot and records the new
                // value.
                val invalid = composer.changed(effect)
                var result = composer.rememberedValue()
                // On the first composition the slot holds Composer.Empty, so the value is stored
                // at that point. On later passes the value is replaced only when effect differs
                // from what was stored, and otherwise the stored Modifier is reused.
                if (invalid || result === Composer.Empty) {
                    result = effect
                    composer.updateRememberedValue(result)
                }
                // The groups must be ended in reverse order: this call closes the inner group, and
                // the one below closes the outer group.
                composer.endReplaceableGroup()
                val modifier = result as Modifier
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                composer.endReplaceableGroup()
                // Returns the remembered modifier as this call's result.
                modifier
            }
        }
    }
}
