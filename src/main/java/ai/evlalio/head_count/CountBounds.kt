/*
 * Integer rectangle; inverted edges give zero width or height, and area is Long.
 */
package ai.evlalio.head_count

data class CountBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = maxOf(0, right - left)
    val height: Int get() = maxOf(0, bottom - top)
    val area: Long get() = width.toLong() * height
}
