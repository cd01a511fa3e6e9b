// EditingBuffer's members are internal to Compose UI text.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package textinput

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditingBuffer

/**
 * Sets the composing text in the text buffer. If there is already a composition region, replace the text in that
 * range with [annotatedText]. Otherwise, insert [annotatedText] at offset of the cursor.
 *
 * The new composition will have a cursor position of [newCursorPosition]. If `newCursorPosition > 0`, then the cursor
 * is placed after the composing text. If `newCursorPosition <= 0`, the cursor is placed before the composing text.
 *
 * @param text The text to be marked as the composing text.
 * @param newCursorPosition The cursor position to apply after setting the composing text. This is interpreted in
 * different ways according to the rule described above.
 */
class SetComposingTextCommand(text: String, val newCursorPosition: Int) : EditCommand {
    val annotatedText = AnnotatedString(text)

    override fun applyTo(buffer: EditingBuffer) {
        // -1 means there is no composition region
        val compositionStart = buffer.compositionStart
        // A composition exists, so its span is replaced from compositionStart to buffer.compositionEnd.
        if (compositionStart != -1) {
            buffer.replace(
                compositionStart,
                buffer.compositionEnd, annotatedText.text
            )
            // Empty text sets no new span, so a zero-length region is never marked.
            if (annotatedText.text.length > 0) {
                buffer.setComposition(compositionStart, compositionStart + annotatedText.text.length)
            }
        } else {
            val selectionStart = buffer.selectionStart
            buffer.replace(
                selectionStart,
                buffer.selectionEnd, annotatedText.text
            )
            if (annotatedText.text.length > 0) {
                buffer.setComposition(selectionStart, selectionStart + annotatedText.text.length)
            }
        }

        // This is -1 when the selection is not collapsed. The index below then goes negative and
        // clamps to 0.
        val cursorIndex = if (buffer.selectionStart == buffer.selectionEnd) buffer.selectionEnd else -1

        // Suppose the cursor ends at 5 after "xyz" is inserted at 2. A position of 1 gives 5. A
        // position of 0 gives 5 - 3 = 2, the start of the text.
        val newCursorIndex = if (newCursorPosition > 0) {
            // Offset is relative to the cursor
            cursorIndex + newCursorPosition - 1
        } else {
            // Offset is relative to the start of the inserted text
            cursorIndex + newCursorPosition - annotatedText.text.length
        }

        // The cursor is clamped to 0..buffer.length, so out-of-range positions land at an end.
        val clampedIndex = newCursorIndex.coerceIn(0, buffer.length)
        buffer.setSelection(clampedIndex, clampedIndex)
    }

    /**
     * Only the plain text (.text) and the position are compared. Other data in annotatedText does not
     * affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is SetComposingTextCommand) return false

        if (annotatedText.text != other.annotatedText.text) return false
        if (newCursorPosition != other.newCursorPosition) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal commands hash equally.
     */
    override fun hashCode(): Int {
        var result = annotatedText.text.hashCode()
        result = 31 * result + newCursorPosition
        return result
    }

    override fun toString(): String =
        "SetComposingTextCommand(text='${annotatedText.text}', newCursorPosition=$newCursorPosition)"
}
