package textinput

import textinput.m_2
import textinput.o_2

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
class SetComposingTextCommand(text: String, val newCursorPosition: Int) : m_2 {
    val annotatedText = e0.b_2(text, null, 6)

    override fun a(buffer: o_2) {
        // -1 means there is no composition region
        val compositionStart = buffer.d
        // A composition exists, so its span is replaced from compositionStart to buffer.e.
        if (compositionStart != -1) {
            buffer.d(
                compositionStart,
                buffer.e, annotatedText.a
            )
            // Empty text sets no new span, so a zero-length region is never marked.
            if (annotatedText.a.length > 0) {
                buffer.e(compositionStart, compositionStart + annotatedText.a.length)
            }
        } else {
            val selectionStart = buffer.b
            buffer.d(
                selectionStart,
                buffer.c, annotatedText.a
            )
            if (annotatedText.a.length > 0) {
                buffer.e(selectionStart, selectionStart + annotatedText.a.length)
            }
        }

        // This is -1 when the selection is not collapsed. The index below then goes negative and
        // clamps to 0.
        val cursorIndex = if (buffer.b == buffer.c) buffer.c else -1

        // Suppose the cursor ends at 5 after "xyz" is inserted at 2. A position of 1 gives 5. A
        // position of 0 gives 5 - 3 = 2, the start of the text.
        val newCursorIndex = if (newCursorPosition > 0) {
            // Offset is relative to the cursor
            cursorIndex + newCursorPosition - 1
        } else {
            // Offset is relative to the start of the inserted text
            cursorIndex + newCursorPosition - annotatedText.a.length
        }

        // The cursor is clamped to 0..buffer.a.h(), so out-of-range positions land at an end.
        val clampedIndex = newCursorIndex.coerceIn(0, buffer.a.h())
        buffer.f(clampedIndex, clampedIndex)
    }

    /**
     * Only the plain text (.a) and the position are compared. Other data in annotatedText does not
     * affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is SetComposingTextCommand) return false

        if (annotatedText.a != other.annotatedText.a) return false
        if (newCursorPosition != other.newCursorPosition) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal commands hash equally.
     */
    override fun hashCode(): Int {
        var result = annotatedText.a.hashCode()
        result = 31 * result + newCursorPosition
        return result
    }

    override fun toString(): String =
        "SetComposingTextCommand(text='${annotatedText.a}', newCursorPosition=$newCursorPosition)"
}
