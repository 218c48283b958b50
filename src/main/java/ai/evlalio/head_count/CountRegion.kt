/*
 * Holds a rectangle given by its left and top corner and its size.
 */
package ai.evlalio.head_count

data class CountRegion(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
