// EditingBuffer's members are internal to Compose UI text.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package textinput

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditingBuffer

/**
 * Commit text to the text buffer and set the cursor at the end of the committed text.
 *
 * If there is a composition, composing text will be replaced with [annotatedText] and then tb.cursor will be placed at
 * the end of the new text. If there is no composition, the text will be inserted at the cursor point and then tb.cursor
 * will be placed at the end of the new text.
 *
 * @param annotatedText The text to be committed.
 * @param newCursorPosition The cursor position to apply after setting the text. This is interpreted in the following
 * way:
 *   If `newCursorPosition > 0`, then the new cursor position is at `newCursorPosition` - 1 offset
 *   If `newCursorPosition <= 0`, then the new cursor position is at `text.length + newCursorPosition`.
 */
class CommitTextCommand(val annotatedText: AnnotatedString, val newCursorPosition: Int) : EditCommand {
    /**
     * @param text The text to be committed.
     * @param newCursorPosition The cursor position to apply after setting the text. This is interpreted in the following
     * way:
     *   If `newCursorPosition > 0`, then the new cursor position is at `newCursorPosition` - 1 offset
     *   If `newCursorPosition <= 0`, then the new cursor position is at `text.length + newCursorPosition`.
     */
    constructor(text: String, newCursorPosition: Int) : this(
        annotatedText = AnnotatedString(text),
        newCursorPosition = newCursorPosition
    )

    /**
     * Unlike SetComposingTextCommand, no composition span is set after the text is inserted.
     */
    override fun applyTo(buffer: EditingBuffer) {
        // -1 means there is no composition region
        if (buffer.compositionStart != -1) {
            buffer.replace(
                buffer.compositionStart,
                buffer.compositionEnd, annotatedText.text
            )
        } else {
            buffer.replace(
                buffer.selectionStart,
                buffer.selectionEnd, annotatedText.text
            )
        }

        // This is -1 when the selection is not collapsed. The result then usually goes negative
        // and clamps to 0.
        val cursorIndex = if (buffer.selectionStart == buffer.selectionEnd) buffer.selectionEnd else -1

        val newCursorIndex = if (newCursorPosition > 0) {
            // The newCursorPosition is expressed in the following way:
            // When newCursorPosition > 0:
            // - Since text is inserted at <cursor> or start of composing region,
            //   the new cursor position is appended at the end of the text.
            //   i.e. |cursorIndex + text.length| <- this is the correct position for cursor
            // - however, when newCursorPosition = 1, we won't need to move to the
            //   calculated newCursorIndex (i.e. |cursorIndex + text.length|).
            //   The cursor position we want to go is at cursorIndex + text.length, not
            //   cursorIndex + text.length + 1;
            // - thus we'll calculate the newCursorIndex as startCursorIndex + text.length + -1
            cursorIndex + newCursorPosition - 1
        } else {
            // When newCursorPosition <= 0:
            // - the new cursor position is expressed as relative position of the cursor
            //   from the end position of the text.
            // - this means that 0 represents the cursor position at the end of a text
            //   and -1 for the end of before character of text.
            cursorIndex + newCursorPosition - annotatedText.text.length
        }

        // The cursor is clamped to 0..buffer.length. For example, with the cursor at 5 after
        // committing "xyz", a position of 3 gives 7. In a buffer of length 5 that clamps to 5, and
        // a position of -10 gives 5 - 10 - 3 = -8, which clamps to 0.
        val clampedIndex = newCursorIndex.coerceIn(0, buffer.length)
        buffer.setSelection(clampedIndex, clampedIndex)
    }

    /**
     * Only the plain text (.text) and the position are compared. Other data in annotatedText does not
     * affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is CommitTextCommand) return false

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

    /**
     * Shows only the plain text and the position, matching the fields used in equals.
     */
    override fun toString(): String = "CommitTextCommand(text='${annotatedText.text}', " +
        "newCursorPosition=$newCursorPosition)"
}
