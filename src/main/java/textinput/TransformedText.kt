/*
 * Pairs transformed display text with the mapping between its original and transformed offsets.
 */
package textinput

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping

data class TransformedText(val text: AnnotatedString, val offsetMapping: OffsetMapping)
