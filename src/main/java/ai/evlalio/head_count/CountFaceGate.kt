/*
 * Accepts boxes at least 32 wide and 40 tall lying more than 2 pixels inside every frame edge.
 */
package ai.evlalio.head_count

object CountFaceGate {
    const val MIN_WIDTH = 32
    const val MIN_HEIGHT = 40

    fun usable(box: CountBounds, frameWidth: Int, frameHeight: Int): Boolean =
        box.height >= MIN_HEIGHT && box.width >= MIN_WIDTH &&
            box.left > 2 && box.top > 2 && box.right < frameWidth - 2 && box.bottom < frameHeight - 2
}
