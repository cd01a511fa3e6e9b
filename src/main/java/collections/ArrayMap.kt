package collections

import app.util.collections.SortedArrays

/**
 * ArrayMap is a generic key->value mapping data structure.
 * It keeps its mappings in an array data structure -- an integer array of hash
 * codes for each item, and an Object array of the key/value pairs.
 */
class ArrayMap<K, V>(capacity:Int=0) {
    /**
     * Number of key/value pairs in the map.
     */
    @JvmField
    val size: Int = 0
    /**
     * The current set of hash codes, sorted in ascending order.
     */
    @JvmField
    val hashes: IntArray = SortedArrays.EMPTY_INTS
    /*
     * This is a parallel array with half the entries of hashes. Each logical key/value pair is
     * two entries in the array. The first index is the key and the second is the value.
     */
    @JvmField
    val array: Array<Any?> = SortedArrays.EMPTY_OBJECTS


    /**
     * Returns the slot of key, or the bitwise inverse of an insertion point when absent. Keys
     * sharing a hash sit next to each other, so equal hashes around the search hit are scanned in
     * both directions.
     */
    fun indexOf(hash: Int, key: K): Int {
        //Javadoc: Returns the index of a key in the set.
        val n: Int = size

        // Important fast case: if nothing is in here, nothing to look for.
        if (n == 0) {
            // On an empty map this is the inverse of 0, meaning insert at the front.
            return -0x1
        }
        var index = SortedArrays.binarySearchInts(hashes, n, hash)

        // If the hash code wasn't found, then we have no entry for this key.
        if (index < 0) {
            return index
        }

        // If the key at the returned index matches, that's what we want.
        if (key == array.get(index shl 1)) {
            return index
        }

        // Search for a matching key after the index.
        var end: Int
        end = index + 1
        while (end < n && hashes.get(end) == hash) {
            if (key == array.get(end shl 1)) return end
            end++
        }

        // Search for a matching key before the index.
        var i = index - 1
        while (i >= 0 && hashes.get(i) == hash) {
            if (key == array.get(i shl 1)) return i
            i--
        }

        // Key not found -- return negative value indicating where a
        // new entry for this key should go.
        return end.inv()
    }
    /**
     * Same search as indexOf, with null keys stored under hash 0.
     */
    fun indexOfNull(): Int {
        //Javadoc: Returns the index of null key in the set.
        val n: Int = size
        // Important fast case: if nothing is in here, nothing to look for.
        if (n == 0) {
            return -0x1
        }
        var index = SortedArrays.binarySearchInts(hashes, n, 0)

        // If the hash code wasn't found, then we have no entry for this key.
        if (index < 0) {
            return index
        }

        // If the key at the returned index matches, that's what we want.
        if (null == array.get(index shl 1)) {
            return index
        }

        // Search for a matching key after the index.
        var end: Int
        end = index + 1
        while (end < n && hashes.get(end) == 0) {
            if (null == array.get(end shl 1)) return end
            end++
        }

        // Search for a matching key before the index.
        var i = index - 1
        while (i >= 0 && hashes.get(i) == 0) {
            if (null == array.get(i shl 1)) return i
            i--
        }

        // Key not found -- return negative value indicating where a
        // new entry for this key should go.
        return end.inv()
    }

    /**
     * Compares entries regardless of order. A null value counts as equal only if the other map
     * really holds the key, so a missing key never equals a null value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return try {
            when (other) {
                is ArrayMap<*, *> -> {
                    // Safe cast because we know it's an ArrayMap<*, *>
                    val otherMap = other as ArrayMap<Any?, Any?>
                    if (size != otherMap.size) return false

                    for (i in 0 until size) {
                        val key = array[i shl 1]
                        val ownValue = array[(i shl 1) + 1]

                        val found = if (key == null) {
                            otherMap.indexOfNull()
                        } else {
                            otherMap.indexOf(key.hashCode(), key)
                        }

                        val otherValue = if (found >= 0) otherMap.array[(found shl 1) + 1] else null

                        if (ownValue == null) {
                            if (otherValue != null) return false
                            if (found < 0) return false
                        } else if (ownValue != otherValue) {
                            return false
                        }
                    }
                    true
                }

                is kotlin.collections.Map<*, *> -> {
                    if (size != other.size) return false

                    for (i in 0 until size) {
                        val key = array[i shl 1]
                        val ownValue = array[(i shl 1) + 1]
                        val otherValue = (other as kotlin.collections.Map<Any?, *>)[key]

                        if (ownValue == null) {
                            if (otherValue != null) return false
                            if (!other.containsKey(key)) return false
                        } else if (ownValue != otherValue) {
                            return false
                        }
                    }
                    true
                }

                else -> false
            }
        } catch (e: NullPointerException) {
            false
        } catch (e: ClassCastException) {
            false
        }
    }
    override fun hashCode(): Int {
        var result = 0
        var i = 0
        var valueIndex = 1
        while (i < size) {
            // Values sit at the odd positions of the array.
            val value = array[valueIndex]
            // Adds the value hash xor the stored key hash per entry; addition keeps the result
            // independent of entry order.
            result += (value?.hashCode() ?: 0) xor hashes[i]

            valueIndex += 2
            i++
        }
        return result
    }
    override fun toString(): String {
        val currentSize: Int = size
        if (currentSize <= 0) {
            return "{}"
        }
        // The estimate of 28 chars per entry only presizes the buffer; longer text still grows it.
        val buffer = StringBuilder(currentSize * 28)
        buffer.append('{')
        for (i in 0..<currentSize) {
            if (i > 0) {
                buffer.append(", ")
            }
            val key: Any? = array.get(i shl 1)
            // A map containing itself prints a marker instead of recursing forever.
            if (key !== this) {
                buffer.append(key)
            } else {
                buffer.append("(this Map)")
            }
            buffer.append('=')
            val value: Any? = array.get((i shl 1) + 1)
            if (value !== this) {
                buffer.append(value)
            } else {
                buffer.append("(this Map)")
            }
        }
        buffer.append('}')
        return buffer.toString()
    }
}
