/*
 * Reads video metadata straight from file bytes and compares it with expected catalogue values.
 * `container` picks a parser by format: `matroska` walks EBML elements to find the largest track
 * frame size, and `mp4` walks MP4/MOV boxes for frame size, duration and tag text. Both parsers
 * pass an immutable `Info` through recursive walks and return it. `evidence` folds titles,
 * compares year, date, duration, title and genres, and gives a state of "conflict", "compatible"
 * or "unverified". `durationMinutes` parses the expected runtime for `evidence`.
 */
package com.lormefen.app

import java.text.Normalizer

object MediaMetadata {
    /**
     * Every token is lowercase, and Set membership is case-sensitive, so any text tested against
     * it has to be lowercased first.
     */
    val EPISODE_MODIFIERS = setOf(
        "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9",
        "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9",
        "temporada", "episodio", "capitulo", "ep", "piloto", "pilot",
        "dublado", "legendado", "completo", "hd", "fullhd", "4k",
    )

    /** What is known about the physical file and how much it agrees with the expected target. */
    data class Evidence(
        val state: String,
        val checked: List<String>,
        val missing: List<String>,
        val conflicts: List<String>,
        val warnings: List<String> = emptyList(),
    )

    /** Metadata read deterministically from the bytes of the actual file. */
    data class Info(
        val width: Int? = null,
        val height: Int? = null,
        val durationMinutes: Int? = null,
        val title: String? = null,
        val date: String? = null,
        val genres: String? = null,
    )

    /** Reconcile the extracted file metadata with the expected catalogue values. */
    fun evidence(
        title: String?,
        date: String?,
        genres: String?,
        duration: Int?,
        expectedTitle: String?,
        originalTitle: String?,
        expectedYear: String?,
        expectedDate: String?,
        expectedGenres: String?,
        expectedDuration: String?,
        episodic: Boolean = false,
    ): Evidence {
        val checked = mutableListOf<String>()
        // Nothing below ever checks "tmdbId", so every Evidence lists it as missing.
        val missing = mutableListOf("tmdbId")
        val conflicts = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // The year is the first four characters of the date: "2019-05-01" gives 2019, and "May
        // 2019" gives null.
        val actualYear = date?.take(4)?.toIntOrNull()
        // An explicit expected year wins, and the expected date's prefix is only the fallback.
        val expectedExternalYear = expectedYear?.toIntOrNull()
            ?: expectedDate?.take(4)?.toIntOrNull()
        var yearConflict = false
        val yearCompatible = if (actualYear != null && expectedExternalYear != null) {
            // Episodic files may carry a later year than the catalogue, but at most
            // one year earlier; other media allow a gap of up to three years.
            if (episodic) actualYear >= expectedExternalYear - 1
            else kotlin.math.abs(actualYear - expectedExternalYear) <= 3
        } else {
            // When either year is unknown, `check` records "year" as missing and ignores this
            // flag.
            actualYear == expectedExternalYear
        }
        check(missing, checked, conflicts, "year", actualYear?.toString(), expectedExternalYear?.toString(), yearCompatible)
        // Episodic example: against an expected 2010, an actual 2009 passes and 2008 conflicts.
        // Otherwise, 2010 against 2014 differs by 4, which is more than 3, so it conflicts.
        if (actualYear != null && expectedExternalYear != null && !yearCompatible) yearConflict = true

        // Only a full yyyy-mm-dd prefix counts, so "2019-05-01T00:00Z" gives "2019-05-01". A date
        // mismatch lands in conflicts but does not change the state on its own.
        val actualDate = date?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
        val expectedDateEvidence = expectedDate?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
        val dateCompatible = actualDate == expectedDateEvidence
        check(missing, checked, conflicts, "releaseDate", actualDate, expectedDateEvidence, dateCompatible)

        val expectedRuntime = durationMinutes(expectedDuration)
        var durationDivergent = false
        if (duration != null && expectedRuntime != null && expectedRuntime > 0) {
            checked += "duration"
            // The gap is relative to the expected runtime. Against 100 minutes, 131 gives 0.31 and
            // a warning, while 130 gives exactly 0.3 and passes. A duration gap is never a
            // conflict, only a warning.
            if (kotlin.math.abs(duration - expectedRuntime).toDouble() / expectedRuntime > 0.3) {
                warnings += "duration"
                durationDivergent = true
            }
        } else missing += "duration"

        val rawMetadataTitle = title.orEmpty().trim()
        val actualTitle = fold(rawMetadataTitle)
        // The catalogue and original titles are folded and de-duplicated, so each spelling is
        // compared once.
        val expectedTitles = listOfNotNull(expectedTitle, originalTitle).map(::fold).filter { it.isNotBlank() }.distinct()
        var titleDefinitivelyDifferent = false
        if (actualTitle.isNotBlank() && expectedTitles.isNotEmpty()) {
            checked += "title"
            var titleCompatible = actualTitle in expectedTitles
            if (!titleCompatible) {
                // Compare the part before an episode separator, with years removed.
                val separators = Regex("\\s*(?:[-–—|:]|\\b(?:t\\d+\\s*e\\d+|s\\d+\\s*e\\d+|\\d+\\s*x\\s*\\d+|temporada|season|episodio|episode|capitulo)\\b)\\s*", RegexOption.IGNORE_CASE)
                // The raw, unfolded title is split so that dash, colon and pipe characters are
                // still present. "Show Name - S01E02" yields "Show Name" as its first part.
                val parts = rawMetadataTitle.split(separators).map { it.trim() }.filter { it.isNotEmpty() }
                // Four-digit years starting 19 or 20 are removed before folding, so "Show Name
                // 2019" becomes "show name".
                val beforeSeparator = fold((parts.firstOrNull() ?: rawMetadataTitle).replace(Regex("\\b(19\\d\\d|20\\d\\d)\\b"), ""))
                if (beforeSeparator in expectedTitles) titleCompatible = true
                else {
                    titleCompatible = expectedTitles.any { expected ->
                        val expectedWords = expected.split(' ').filter { it.isNotBlank() }
                        val actualWords = beforeSeparator.split(' ').filter { it.isNotBlank() }
                        // This is an order-free word match: every expected word must appear, and
                        // any extra word must be all digits. "show name 2" matches "show name".
                        expectedWords.isNotEmpty() && expectedWords.all(actualWords::contains) && actualWords.all { it in expectedWords || it.all(Char::isDigit) }
                    }
                    if (!titleCompatible) {
                        titleCompatible = expectedTitles.any { expected ->
                        val expectedWords = expected.split(' ').filter { it.isNotBlank() }
                        val actualWords = actualTitle.split(' ').filter { it.isNotBlank() }
                        // This is a prefix match on the whole folded title. The expected words
                        // must open it, and the next word, if there is one, must be an episode
                        // token such as "s01", "3", "ep" or "1x02". In episodic mode, any word
                        // other than "la" is also accepted.
                        expectedWords.isNotEmpty()
                            && expectedWords.size <= actualWords.size
                            && expectedWords.indices.all { actualWords[it] == expectedWords[it] }
                            && (actualWords.getOrNull(expectedWords.size)?.let {
                                it.matches(Regex("^(?:t\\d+|s\\d+|\\d+|ep|e\\d+|\\d+x\\d+)$", RegexOption.IGNORE_CASE))
                                    || (episodic && it != "la")
                            } ?: true)
                            && actualWords.getOrNull(expectedWords.size) != "la"
                        }
                    }
                }
            }
            if (!titleCompatible) {
                conflicts += "title"
                titleDefinitivelyDifferent = true
            }
        } else missing += "title"

        // Genres are only tested for presence on both sides and never compared, so they cannot
        // conflict.
        if (genres.isNullOrBlank() || expectedGenres.isNullOrBlank()) missing += "genres"
        else checked += "genres"

        // A conflict needs a different title, or a year conflict together with a duration discrepancy.
        val verificationState = when {
            // A year conflict alone leaves the state "compatible". It needs the duration warning
            // as well to become a conflict.
            titleDefinitivelyDifferent || (yearConflict && durationDivergent) -> "conflict"
            // Duration by itself is not enough: if only duration was checked, the state is
            // "unverified".
            checked.any { it != "duration" } -> "compatible"
            else -> "unverified"
        }
        return Evidence(verificationState, checked, missing, conflicts, warnings)
    }

    private fun check(
        missing: MutableList<String>,
        checked: MutableList<String>,
        conflicts: MutableList<String>,
        name: String,
        actual: String?,
        expected: String?,
        compatible: Boolean,
    ) {
        // A blank value on either side counts as missing, whatever `compatible` says.
        if (actual.isNullOrBlank() || expected.isNullOrBlank()) {
            missing += name
        } else {
            checked += name
            if (!compatible) conflicts += name
        }
    }

    /**
     * Accents are stripped after NFD decomposition, and punctuation runs collapse to single
     * spaces: "Café-Noir!" becomes "cafe noir".
     */
    private fun fold(value: String?): String =
        Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * Maps a widescreen frame to its standard height. The standard height is used
     * only when the actual width confirms a traditional frame family.
     */
    fun traditionalResolution(width: Int?, height: Int?): Int? {
        // A missing height cannot be mapped, while a missing width leaves the height unchanged.
        if (height == null || height <= 0) return null
        if (width == null || width <= 0) return height
        val ratio = width.toDouble() / height.toDouble()
        // Frames outside a width/height ratio of 1.70 to 2.60 keep their height: 1440x1080 (ratio
        // 1.33) stays 1080.
        if (ratio !in 1.70..2.60) return height
        val families = listOf(
            256 to 144, 426 to 240, 640 to 360, 854 to 480, 1280 to 720,
            1920 to 1080, 2560 to 1440, 3840 to 2160, 7680 to 4320,
        )
        // A width within 2% of a family width picks that family's height. 1920x800 gives 1080, and
        // 1900x800 (about 1.04% off) also gives 1080.
        return families.firstOrNull { kotlin.math.abs(width - it.first).toDouble() / it.first <= 0.02 }?.second ?: height
    }

    /** Read the maximum pixel dimensions from the EBML segment metadata. */
    fun matroska(bytes: ByteArray, length: Int = bytes.size): Info {
        // This clamps the declared length to the buffer, so every bounds test below uses a real
        // size.
        val used = minOf(length, bytes.size)
        return matroskaWalk(Info(), used, bytes, 0, used, 0, null)
    }

    /**
     * A leading zero byte is rejected, since its length would be more than 8.
     */
    private fun matroskaVint(used: Int, bytes: ByteArray, at: Int, id: Boolean = false): MatroskaVInt? {
        if (at >= used || bytes[at].toInt() == 0) return null
        var length = 1
        var mask = 0x80
        val first = bytes[at].toInt() and 0xff
        // The length is one plus the number of leading zero bits: 0x82 has length 1, and 0x40 has
        // length 2.
        while (first and mask == 0) { length++; mask = mask ushr 1 }
        if (length > (if (id) 4 else 8) || at + length > used) return null
        // IDs keep their marker bit in the value, while sizes drop it. The size bytes 0x40 0x05
        // give 5.
        var value = if (id) first.toLong() else (first and (mask - 1)).toLong()
        // A size counts as unknown only when every value bit is 1, as in the single byte 0xFF.
        var unknown = !id && value == (mask - 1).toLong()
        for (i in 1 until length) {
            val b = bytes[at + i].toInt() and 0xff
            value = value * 256 + b
            unknown = unknown && b == 255
        }
        return MatroskaVInt(value, length, unknown)
    }

    /**
     * This is big-endian, and any field longer than 6 bytes reads as 0.
     */
    private fun matroskaUint(bytes: ByteArray, start: Int, end: Int): Long =
        if (end - start > 6) 0 else (start until end).fold(0L) { n, i -> n * 256 + (bytes[i].toInt() and 255) }

    private fun matroskaWalk(acc: Info, used: Int, bytes: ByteArray, start: Int, end: Int, depth: Int, track: MutableMap<Long, Long>?): Info {
        var best = acc
        // The depth cap of 8 bounds the recursion on nested or malformed input.
        if (depth > 8) return best
        var at = start
        while (at < end) {
            val id = matroskaVint(used, bytes, at, id = true) ?: break
            val size = matroskaVint(used, bytes, at + id.length) ?: break
            val data = at + id.length + size.length
            // An unknown size runs to the parent's end, and a known size is clamped to it.
            val stop = if (size.unknown) end else minOf(end.toLong(), data + size.value).toInt()
            if (stop < data) break
            when (id.value) {
                // These three IDs are containers and are only descended. The current track map is
                // passed down, so values nested under 0xe0 still reach the enclosing 0xae map.
                0x18538067L, 0x1654ae6bL, 0xe0L -> best = matroskaWalk(best, used, bytes, data, stop, depth + 1, track)
                0xaeL -> {
                    val tags = mutableMapOf<Long, Long>()
                    // Each 0xae element gets a fresh map, so values from one track never mix with
                    // another's.
                    best = matroskaWalk(best, used, bytes, data, stop, depth + 1, tags)
                    val width = tags[0xb0L] ?: 0L
                    val height = tags[0xbaL] ?: 0L
                    // A track counts only when its 0x83 child equals 1 and both sizes lie in
                    // 1..16384. The largest pixel area wins, and it replaces the whole Info.
                    if (tags[0x83L] == 1L && width in 1L..16384L && height in 1L..16384L && width * height > (best.width ?: 0) * (best.height ?: 0)) {
                        best = Info(width.toInt(), height.toInt())
                    }
                }
                // Values are stored only inside a track and only when the element fits within the
                // parent.
                0x83L, 0xb0L, 0xbaL -> if (track != null && data + size.value <= end) track[id.value] = matroskaUint(bytes, data, stop)
            }
            // After an unknown or overrunning size, the next sibling's position cannot be known,
            // so this level stops.
            if (size.unknown || data + size.value > end) break
            at = (data + size.value).toInt()
        }
        return best
    }

    /** Dispatch only the metadata supported by each container family. */
    fun container(bytes: ByteArray, length: Int, format: String): Info {
        if (format == "mkv" || format == "webm") return matroska(bytes, length)
        // Any format other than mkv, webm or mp4 gives an empty Info.
        if (format != "mp4") return Info()
        val result = mp4(bytes, length)
        if (result.height != null) return result

        // Look for further moov boxes and decode each self-consistent candidate
        // instead of trusting only the first occurrence.
        val used = minOf(bytes.size, length)
        // This fallback runs only when the normal walk found no height. It scans every byte
        // position for the "moov" type.
        for (at in 4 until used - 4) {
            if (bytes[at] != 'm'.code.toByte() || bytes[at + 1] != 'o'.code.toByte() || bytes[at + 2] != 'o'.code.toByte() || bytes[at + 3] != 'v'.code.toByte()) continue
            // The four bytes before the type are read as the big-endian box size.
            val candidateSize = (at - 4 until at).fold(0L) { n, i -> n * 256 + (bytes[i].toInt() and 255) }
            // The size must be at least a header (8 bytes) and must end within the used bytes,
            // since at - 4 + size <= used.
            if (candidateSize in 8..used - at + 4) {
                // Copying the box lets `mp4` start at offset 0 with the candidate as the whole
                // buffer.
                val candidate = mp4(bytes.copyOfRange(at - 4, at - 4 + candidateSize.toInt()))
                if (candidate.height != null) return candidate
            }
        }
        // If no candidate has a height, the first result is returned, which may still carry a
        // duration or tags.
        return result
    }

    /** Normalize durations from factual fields without inventing insufficient data. */
    fun durationMinutes(value: String?): Int? {
        val text = value?.trim()?.lowercase().orEmpty()
        // A plain number is taken as minutes and rounded: "92.6" gives 93, and "92,4" gives 92.
        text.replace(',', '.').toDoubleOrNull()?.let { return kotlin.math.round(it).toInt() }
        Regex("^(\\d+):(\\d{2})(?::(\\d{2}))?$").matchEntire(text)?.let {
            // "1:32" and "1:32:10" both give 92. The first group counts as hours, and seconds are
            // dropped.
            return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()
        }
        // "1h 30min" gives 1 hour and 30 minutes, so 90. "2 horas" gives 120, and "90 min" gives
        // 90.
        val hours = Regex("(\\d+)\\s*(?:h|hora)").find(text)?.groupValues?.get(1)?.toIntOrNull()
        val minutes = Regex("(\\d+)\\s*(?:m|min)").find(text)?.groupValues?.get(1)?.toIntOrNull()
        // Text with no recognisable number, including null or empty input, gives null rather than
        // 0.
        return if (hours != null || minutes != null) (hours ?: 0) * 60 + (minutes ?: 0) else null
    }

    /** Read pixel dimensions, duration and tag text from MP4/MOV atoms. */
    fun mp4(bytes: ByteArray, length: Int = bytes.size): Info {
        val used = minOf(bytes.size, length)
        return mp4Walk(Info(), bytes, 0, used, 0)
    }

    private fun mp4U16(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 255) shl 8) or (bytes[at + 1].toInt() and 255)

    private fun mp4U32(bytes: ByteArray, at: Int): Long =
        (0..3).fold(0L) { n, i -> (n shl 8) or (bytes[at + i].toLong() and 255L) }

    private fun mp4U64(bytes: ByteArray, at: Int): Long =
        (0..7).fold(0L) { n, i -> (n shl 8) or (bytes[at + i].toLong() and 255L) }

    private fun mp4Walk(acc: Info, bytes: ByteArray, start: Int, end: Int, depth: Int): Info {
        var info = acc
        // The depth cap of 12 bounds the recursion through nested boxes.
        if (depth > 12) return info
        var at = start
        while (at >= 0 && at + 8 <= end) {
            var size = mp4U32(bytes, at)
            var header = 8
            // ISO-8859-1 maps the byte 0xA9 to '©', so tag types such as "©nam" compare as
            // written.
            val type = String(bytes, at + 4, 4, Charsets.ISO_8859_1)
            // A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes.
            if (size == 1L) { if (at + 16 > end) break; size = mp4U64(bytes, at + 8); header = 16 }
            // A size of 0 extends the box to the end of the current range.
            if (size == 0L) size = (end - at).toLong()
            // A size smaller than its own header, or beyond the Int range, stops this level.
            if (size < header || size > Int.MAX_VALUE) break
            val stop = minOf(at + size, end.toLong()).toInt()
            val data = at + header
            when (type) {
                "moov", "trak", "mdia", "minf", "stbl", "udta", "ilst" -> info = mp4Walk(info, bytes, data, stop, depth + 1)
                "meta" -> info = mp4Walk(info, bytes, data + 4, stop, depth + 1)
                "stsd" -> info = mp4Walk(info, bytes, data + 8, stop, depth + 1)
                "avc1", "avc3", "hvc1", "hev1", "av01", "vp09", "mp4v" -> if (data + 28 <= stop) {
                    // The frame size is read as two 16-bit values 24 and 26 bytes into the sample
                    // entry.
                    val width = mp4U16(bytes, data + 24); val height = mp4U16(bytes, data + 26)
                    // The values must lie in 160..7680 by 120..4320, and the largest pixel area
                    // across entries is kept.
                    if (width in 160..7680 && height in 120..4320 && width * height > (info.width ?: 0) * (info.height ?: 0)) info = info.copy(width = width, height = height)
                }
                "mvhd" -> if (data + 20 <= stop) {
                    val version = bytes[data].toInt() == 1
                    // In version 1, the wider time fields move the timescale from offset 12 to
                    // offset 20, and the duration becomes 64-bit.
                    val scaleAt = data + if (version) 20 else 12
                    if (scaleAt + 4 + (if (version) 8 else 4) <= stop) {
                        val scale = mp4U32(bytes, scaleAt)
                        val rawDuration = if (version) mp4U64(bytes, scaleAt + 4) else mp4U32(bytes, scaleAt + 4)
                        // A timescale of 1000 with a raw duration of 5,400,000 gives 5400 seconds,
                        // so 90 minutes.
                        if (scale > 0 && rawDuration > 0) info = info.copy(durationMinutes = kotlin.math.round(rawDuration.toDouble() / scale / 60.0).toInt())
                    }
                }
                "©nam", "©day", "©gen" -> if (data + 16 <= stop) {
                    // The text starts 16 bytes into the tag box, reads at most 1024 bytes, and has
                    // NUL characters removed. A later tag of the same type overwrites an earlier
                    // one.
                    val text = String(bytes, data + 16, minOf(stop - data - 16, 1024), Charsets.UTF_8).replace("\u0000", "").trim().takeIf { it.isNotBlank() }
                    info = when (type) {
                        "©nam" -> info.copy(title = text)
                        "©day" -> info.copy(date = text)
                        else -> info.copy(genres = text)
                    }
                }
            }
            // A box running past the range end is the last one read at this level.
            if (size > end - at) break
            at += size.toInt()
        }
        return info
    }
}
