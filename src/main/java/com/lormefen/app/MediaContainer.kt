/*
 * Identifies a media container from the first bytes of a response and its Content-Type, and checks
 * whether an HLS playlist lists any playable media.
 */
package com.lormefen.app

object MediaContainer {
    /**
     * True if any trimmed line is a non-comment URI line, or a partial-segment or I-frame tag with
     * a non-empty quoted URI; a playlist holding only #EXTM3U and #EXT-X-ENDLIST gives false.
     */
    fun hasHlsMedia(text: String): Boolean = text.lineSequence().any { rawLine ->
        val line = rawLine.trim()
        (line.isNotEmpty() && !line.startsWith("#")) ||
            (line.startsWith("#EXT-X-PART:") && Regex("""URI\s*=\s*"[^"]+"""").containsMatchIn(line)) ||
            (line.startsWith("#EXT-X-I-FRAME-STREAM-INF:") && Regex("""URI\s*=\s*"[^"]+"""").containsMatchIn(line))
    }

    fun detect(prefix: ByteArray, length: Int, contentType: String): String? {
        val available = length.coerceAtMost(prefix.size)
        val mime = contentType.substringBefore(';').trim().lowercase()
        val head = String(prefix, 0, available, Charsets.UTF_8).trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        if (head.startsWith("#EXTM3U")) return "hls"
        if (available >= 8 && String(prefix, 4, 4, Charsets.ISO_8859_1) == "ftyp") return "mp4"
        // EBML header magic shared by Matroska and WebM
        if (available >= 4 && prefix.take(4).map { it.toInt() and 0xff } == listOf(0x1a, 0x45, 0xdf, 0xa3)) {
            return if (head.contains("webm")) "webm" else "mkv"
        }
        // Fallback on the media type alone, e.g. "video/MP4; codecs=x" becomes "video/mp4" and
        // gives "mp4", "video/x-flv" gives "x-flv", and an mpegurl type without the #EXTM3U text
        // gives null.
        return when {
            mime.contains("matroska") -> "mkv"
            mime.contains("webm") -> "webm"
            mime.contains("mpegurl") -> null
            mime.startsWith("video/") || mime.startsWith("audio/") -> when (mime) {
                "video/mp4", "audio/mp4" -> "mp4"
                "video/quicktime" -> "mov"
                "video/mp2t" -> "mpegts"
                else -> mime.substringAfter('/')
            }
            else -> null
        }
    }
}
