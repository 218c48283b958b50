/*
 * Picks one of five overlapping windows in an NV21 frame, cuts it out as its own NV21 buffer,
 * moves boxes found in it back into the rotated full-frame coordinates, and merges them with boxes
 * found on the whole frame. Calls run in the order at, crop, toFrame on each box, then merge, and
 * every step must get the same width, height and region.
 */
package ai.evlalio.head_count

/**
 * Kafa sayımı için karede uzamsal pencereler: merkezde ve dört köşede,
 * her kenarın 3/5'i boyunda beş örtüşen bölge.
 *
 * Bölge konumları ve boyutları 2'nin katıdır. Böylece NV21'de (4:2:0)
 * kroma düzlemi her bölgede Y düzleminin alt aralığını birebir izler.
 */
object CountRegions {
    /**
     * Each window is three fifths of a side, at least 2, rounded down to even, so 640x480 gives
     * 384x288. The index is taken modulo 5, which lets a running counter cycle through the
     * windows.
     */
    fun at(width: Int, height: Int, index: Int): CountRegion {
        val w = ((width * 3 / 5).coerceAtLeast(2) / 2) * 2
        val h = ((height * 3 / 5).coerceAtLeast(2) / 2) * 2
        return when (index % 5) {
            // The centre offset is half the leftover margin, made even by halving twice and then
            // doubling; 640x480 gives (128, 96).
            0 -> CountRegion(
                ((width - w) / 4) * 2,
                ((height - h) / 4) * 2,
                w,
                h,
            )
            1 -> CountRegion(0, 0, w, h)
            2 -> CountRegion(width - w, 0, w, h)
            3 -> CountRegion(0, height - h, w, h)
            else -> CountRegion(width - w, height - h, w, h)
        }
    }

    fun crop(
        bytes: ByteArray,
        width: Int,
        height: Int,
        region: CountRegion,
    ): ByteArray {
        // The checks require even sizes and offsets, a region inside the frame, and a buffer of
        // exactly width*height*3/2 bytes, computed in Long.
        require(width % 2 == 0 && height % 2 == 0 && width > 0 && height > 0)
        require(
            region.left % 2 == 0 &&
                region.top % 2 == 0 &&
                region.width % 2 == 0 &&
                region.height % 2 == 0,
        )
        require(
            region.left >= 0 &&
                region.top >= 0 &&
                region.width > 0 &&
                region.height > 0,
        )
        require(
            region.left + region.width <= width &&
                region.top + region.height <= height,
        )
        require(bytes.size.toLong() == width.toLong() * height * 3 / 2)
        val out = ByteArray(region.width * region.height * 3 / 2)

        for (row in 0 until region.height) {
            val source = (region.top + row) * width + region.left
            bytes.copyInto(
                out,
                row * region.width,
                source,
                source + region.width,
            )
        }

        val targetChroma = region.width * region.height
        // Chroma has half the rows and interleaved VU pairs, so each region row is region.width
        // bytes from column region.left. An even left keeps the pairs whole, and an even top maps
        // to chroma row top/2.
        for (row in 0 until region.height / 2) {
            val source = width * height +
                (region.top / 2 + row) * width +
                region.left
            bytes.copyInto(
                out,
                targetChroma + row * region.width,
                source,
                source + region.width,
            )
        }
        return out
    }

    /**
     * Bölgede bulunan kutuyu, verilen rotasyonla döndürülmüş tam kare
     * çerçevesine taşır. rotation yalnız 0, 90, 180 veya 270 olabilir.
     */
    fun toFrame(
        box: CountBounds,
        region: CountRegion,
        width: Int,
        height: Int,
        rotation: Int,
    ): CountBounds {
        // Only the region origin is rotated; box extents are added unchanged. At 90 degrees, x is
        // the region's distance from the bottom edge and y is its left. Any other rotation throws
        // IllegalStateException.
        val frameOrigin = when (rotation) {
            0 -> region.left to region.top
            90 -> (
                height - region.top - region.height
                ) to region.left
            180 -> (
                width - region.left - region.width
                ) to (
                height - region.top - region.height
                )
            270 -> region.top to (
                width - region.left - region.width
                )
            else -> error("Invalid rotation")
        }
        val dx = frameOrigin.first
        val dy = frameOrigin.second
        return CountBounds(
            left = box.left + dx,
            top = box.top + dy,
            right = box.right + dx,
            bottom = box.bottom + dy,
        )
    }

    /**
     * Tam kareden gelen kutular ana, tam kare çerçevesine çevrilmiş
     * bölge kutuları yardımcı görüştür. Çift sayımı yalnız geometri ve
     * alan oranıyla siler; eşleşmede alanı büyük olan kutu kalır.
     */
    fun merge(
        full: List<CountBounds>,
        region: List<CountBounds>,
    ): List<CountBounds> {
        // Zero-area boxes are dropped, which keeps the divisions below nonzero. Region boxes are
        // also checked against region boxes accepted earlier.
        val merged = full.filter { it.area > 0L }.toMutableList()
        region.filter { it.area > 0L }.forEach { candidate ->
            val match = merged.indexOfFirst { existing ->
                val intersection = maxOf(
                    0,
                    minOf(candidate.right, existing.right) -
                        maxOf(candidate.left, existing.left),
                ).toLong() * maxOf(
                    0,
                    minOf(candidate.bottom, existing.bottom) -
                        maxOf(candidate.top, existing.top),
                )
                val union = candidate.area + existing.area - intersection
                // A duplicate has IoU of at least 0.35 or covers 70% of the smaller box. For areas
                // 100 and 400 overlapping by 80, IoU is 80/420 ≈ 0.19 but 80/100 = 0.8.
                intersection.toDouble() / union >= 0.35 ||
                    intersection.toDouble() /
                    minOf(candidate.area, existing.area) >= 0.7
            }
            // Only the first match counts, and a larger candidate replaces it in place.
            if (match < 0) {
                merged += candidate
            } else if (candidate.area > merged[match].area) {
                merged[match] = candidate
            }
        }
        return merged
    }
}
