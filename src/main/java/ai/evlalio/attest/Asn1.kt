/*
 * Eagerly parses a DER buffer into a tree of Element nodes, recursing into every constructed
 * value, and offers lookups by index and by tag over a node's child list. Callers first get a
 * child list from readSequence or readOctetStringWrappedSequence, then pass that list to the
 * accessor helpers. Every node keeps its own copy of its content bytes. Truncated input or an
 * unsupported length throws IllegalArgumentException.
 */
package ai.evlalio.attest

/**
 * Minimum DER okuyucu: SEQUENCE okuma, etiketli alan okuma, enumerated/octet/set
 * cozumleme. Her dilime erismeden once uzunluk dogrulanir.
 */
internal object Asn1 {

    /** Cozumlenmis bir TLV dugumu. */
    data class Element(
        val tag: Int,
        val constructed: Boolean,
        val tagNumber: Int,
        val content: ByteArray,
        /** Yalniz constructed elemanlarda dolu (cocuk elemanlar). */
        val children: List<Element>?,
    )

    /** Kok tlv'yi okur ve SEQUENCE olarak yorumlar; cocuklarini dondurur. */
    fun readSequence(bytes: ByteArray): List<Element> {
        /**
         * Only the first TLV is read and any trailing bytes are ignored; the check requires only
         * the constructed bit, not a specific tag.
         */
        val root = parseOne(bytes, 0).first
        if (!root.constructed) throw IllegalArgumentException("SEQUENCE bekleniyordu")
        return root.children ?: emptyList()
    }

    /** extension degerini (OCTET STRING icindeki SEQUENCE) tek adimda acar. */
    fun readOctetStringWrappedSequence(extensionValue: ByteArray): List<Element> {
        val outer = parseOne(extensionValue, 0).first // OCTET STRING
        // The outer node's content is parsed as a fresh buffer, and only its first TLV is used.
        val inner = parseOne(outer.content, 0).first // SEQUENCE
        return inner.children ?: emptyList()
    }

    /**
     * Returns the child list at the index, or null when the index is out of range or the element
     * is primitive; setAt behaves identically.
     */
    fun sequenceAt(seq: List<Element>, index: Int): List<Element>? = seq.getOrNull(index)?.children

    fun setAt(seq: List<Element>, index: Int): List<Element>? = seq.getOrNull(index)?.children

    /**
     * The content is folded big-endian as unsigned, so 01 00 gives 256.
     */
    fun enumeratedAt(seq: List<Element>, index: Int): Int? =
        seq.getOrNull(index)?.content?.toInt()

    fun octetStringAt(seq: List<Element>, index: Int): ByteArray? = seq.getOrNull(index)?.content

    /** Baglam-ozel etiketli ([n] EXPLICIT) bir alanin ICINDEKI SEQUENCE'i dondurur. */
    fun taggedSequence(seq: List<Element>, tagNumber: Int): List<Element>? {
        // The match compares only tag numbers, ignoring class bits, and the first matching element
        // wins.
        val tagged = seq.firstOrNull { it.tagNumber == tagNumber } ?: return null
        // EXPLICIT sarmalayici -> icinde gercek SEQUENCE
        val inner = tagged.children?.singleOrNull()
        // A single constructed child is unwrapped. Otherwise the wrapper's own children are
        // returned, which covers a wrapper that holds the fields directly.
        return if (inner != null && inner.constructed) inner.children else tagged.children
    }

    /** [n] altindaki INTEGER'i int olarak okur. */
    fun taggedInteger(seq: List<Element>, tagNumber: Int): Int? {
        val tagged = seq.firstOrNull { it.tagNumber == tagNumber } ?: return null
        // A primitive tagged node is read as the value itself, while a constructed one is read
        // through its first child.
        val valueNode = tagged.children?.firstOrNull() ?: tagged
        return valueNode.content.toInt()
    }

    /** [n] altindaki OCTET STRING icerigini dondurur. */
    fun taggedOctets(seq: List<Element>, tagNumber: Int): ByteArray? {
        val tagged = seq.firstOrNull { it.tagNumber == tagNumber } ?: return null
        val valueNode = tagged.children?.firstOrNull() ?: tagged
        return valueNode.content
    }

    /** Verilen etiket numarali bir alan var mi. */
    fun hasTag(seq: List<Element>, tagNumber: Int): Boolean =
        seq.any { it.tagNumber == tagNumber }

    /** [n] altindaki uzun tamsayiyi okur. */
    fun taggedLong(seq: List<Element>, tagNumber: Int): Long? {
        val tagged = seq.firstOrNull { it.tagNumber == tagNumber } ?: return null
        val valueNode = tagged.children?.firstOrNull() ?: tagged
        return valueNode.content.toLong()
    }

    // Ic yardimcilar

    private fun ByteArray.toLong(): Long {
        var r = 0L
        // Bytes are shifted in unsigned, so FF FF gives 65535, and beyond eight bytes the high
        // bytes fall off.
        for (b in this) r = (r shl 8) or (b.toLong() and 0xFF)
        return r
    }

    private fun ByteArray.toInt(): Int {
        var r = 0
        // Same folding as toLong, so only the last four bytes survive in the result.
        for (b in this) r = (r shl 8) or (b.toInt() and 0xFF)
        return r
    }

    /**
     * DER TLV cozumler; elemani ve ondan sonraki ofseti dondurur.
     */
    private fun parseOne(data: ByteArray, offset: Int): Pair<Element, Int> {
        var i = offset
        if (i >= data.size) throw IllegalArgumentException("DER: beklenmedik son")

        val firstByte = data[i].toInt() and 0xFF
        i += 1
        // Bit 0x20 marks a constructed node, and a low-five-bit value of 0x1F means the tag number
        // continues in the following bytes.
        val constructed = (firstByte and 0x20) != 0
        var tagNumber = firstByte and 0x1F
        // Yuksek etiket numarasi bicimi
        if (tagNumber == 0x1F) {
            tagNumber = 0
            do {
                if (i >= data.size) throw IllegalArgumentException("DER: etiket numarasi kesildi")
                val b = data[i].toInt() and 0xFF
                i += 1
                // Each byte adds seven bits while its top bit is set, so 1F 81 01 gives tag number
                // 129.
                tagNumber = (tagNumber shl 7) or (b and 0x7F)
            } while ((b and 0x80) != 0)
        }

        if (i >= data.size) throw IllegalArgumentException("DER: uzunluk yok")
        var len = data[i].toInt() and 0xFF
        i += 1
        // In long form, the low seven bits count the length bytes, so 82 01 00 means 256 content
        // bytes.
        if ((len and 0x80) != 0) {
            val lenBytes = len and 0x7F
            // The indefinite form 0x80 and lengths needing more than four bytes are rejected.
            if (lenBytes !in 1..4) throw IllegalArgumentException("DER: desteklenmeyen uzunluk bicimi")
            var value = 0
            repeat(lenBytes) {
                if (i >= data.size) throw IllegalArgumentException("DER: uzunluk kesildi")
                value = (value shl 8) or (data[i].toInt() and 0xFF)
                i += 1
            }
            len = value
        }
        // Content is checked against the buffer end before copying, so a declared length past the
        // data throws.
        if (i + len > data.size) throw IllegalArgumentException("DER: icerik tasiyor")

        val content = data.copyOfRange(i, i + len)
        i += len

        // Constructed content is parsed recursively here, so the whole subtree exists before the
        // node is returned.
        val children = if (constructed) parseAll(content) else null
        return Element(firstByte, constructed, tagNumber, content, children) to i
    }

    private fun parseAll(data: ByteArray): List<Element> {
        val out = mutableListOf<Element>()
        var i = 0
        // Children are parsed back to back until the content is used up, and a truncated child
        // throws instead of being skipped.
        while (i < data.size) {
            val (element, consumed) = parseOne(data, i)
            out.add(element)
            // parseOne consumes at least the tag and length bytes, so the offset always advances.
            if (consumed <= i) break // ilerlemiyorsa sonsuz dongudu; savunmali cik
            i = consumed
        }
        return out
    }
}
