package textinput

import textinput.w_2

/**
 * Holds the transformed text together with its offset mapping.
 */
data class TransformedText(val text: e0.b_2, val offsetMapping: w_2)
