package app.util.collections

/**
 * Shared zero-length arrays, so empty containers can reuse one instance.
 */
internal object SortedArrays {
    @JvmField
    val EMPTY_INTS = IntArray(0)
    @JvmField
    val EMPTY_LONGS = LongArray(0)
    @JvmField
    val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

    // Binary search over the first [size] elements. Returns the index of [value], or the
    // inverted insertion point when the value is absent.
    fun binarySearchInts(
        array: IntArray,
        size: Int,
        value: Int,
    ): Int {
        // The first size elements must be sorted in ascending order. With size 0 the loop never
        // runs and -1 is returned. With duplicates, any matching index may be returned.
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high).ushr(1) // safe from overflows
            val midValue = array[mid]
            if (midValue < value) {
                low = mid + 1
            } else if (midValue > value) {
                high = mid - 1
            } else {
                return mid // value found
            }
        }
        // The value was not found, so ~low is the inverted insertion point. For example, searching
        // 5 in [1, 3, 7] ends with low = 2 and returns -3. The caller applies inv() to get 2.
        return low.inv()
    }

    // Same as binarySearchInts but for LongArray.
    fun binarySearchLongs(
        array: LongArray,
        size: Int,
        value: Long,
    ): Int {
        // Same rules as binarySearchInts: the first size elements must be in ascending order, and
        // a miss returns ~insertionPoint.
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high).ushr(1) // safe from overflows
            val midValue = array[mid]
            if (midValue < value) {
                low = mid + 1
            } else if (midValue > value) {
                high = mid - 1
            } else {
                return mid // value found
            }
        }
        return low.inv()
    }
}
