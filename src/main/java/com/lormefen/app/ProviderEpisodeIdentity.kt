/*
 * Extracts a season's episode numbers from provider pages and picks the identifier a MegaEmbed
 * probe may use. For megaembed, episodeNumbers first rejects pages whose reported TMDB id or movie
 * media type contradicts the request. It then uses assignedJson to cut the JSON literal assigned
 * to megaSeasonEpisodes out of the page and reads the requested season's rows. Other providers and
 * any parse failure give an empty map.
 */
package com.lormefen.app

import org.json.JSONArray

/** Parses provider-owned episode inventories. */
internal object ProviderEpisodeIdentity {
    /** Returns the provider media identifier the MegaEmbed caller is allowed to probe. */
    fun megaEmbedIdentity(
        tmdbId: String?,
        imdbId: String?,
    ): String = tmdbId?.trim().orEmpty()
        .takeIf { it.matches(Regex("^[1-9]\\d{0,11}$")) }
        ?: imdbId?.trim()?.takeIf { it.matches(Regex("^tt\\d{7,9}$")) }.orEmpty()

    /**
     * Scans each assignment of name whose value starts with { or [ and tracks nesting with a
     * bracket stack, ignoring brackets inside double-quoted strings with backslash escapes. It
     * returns the text up to the bracket that closes the first one, and a mismatched bracket
     * abandons that match for the next.
     */
    private fun assignedJson(html: String, name: String): String? {
        // The lookbehind skips names that are part of a longer identifier or a property path such
        // as obj.name.
        val marker = Regex("""(?<![\w$.])(?:(?:var|let|const)\s+|window\.)?${Regex.escape(name)}\s*=\s*""")
        marker.findAll(html).forEach { match ->
            val start = match.range.last + 1
            if (html.getOrNull(start) !in listOf('{', '[')) return@forEach
            val stack = mutableListOf<Char>()
            var quoted = false
            var escaped = false
            for (index in start until html.length) {
                val char = html[index]
                if (quoted) {
                    when {
                        escaped -> escaped = false
                        char == '\\' -> escaped = true
                        char == '"' -> quoted = false
                    }
                    continue
                }
                when (char) {
                    '"' -> quoted = true
                    '[', '{' -> stack += char
                    ']', '}' -> {
                        val expected = if (char == ']') '[' else '{'
                        if (stack.isEmpty() || stack.removeAt(stack.lastIndex) != expected) return@forEach
                        if (stack.isEmpty()) return html.substring(start, index + 1)
                    }
                }
            }
        }
        return null
    }

    fun episodeNumbers(
        html: String,
        provider: String,
        season: Int,
        /** TMDB id the MegaEmbed page must report, when the caller knows it. */
        expectedTmdbId: String? = null,
    ): Map<Int, List<Int>> {
        val result = sortedMapOf<Int, List<Int>>()
        if (provider == "megaembed") {
            if (!expectedTmdbId.isNullOrBlank()) {
                // A TMDB id reported by the page must match the requested one.
                val pageTmdbId = Regex("""(?:var|let|const)\s+tmdbId\s*=\s*["']?(\d+)""")
                    .find(html)?.groupValues?.getOrNull(1)
                    ?: Regex("""data-tmdb-id=["'](\d+)["']""").find(html)?.groupValues?.getOrNull(1)
                // A page without a detectable id is still accepted, and only a differing id
                // rejects it.
                if (!pageTmdbId.isNullOrBlank() && pageTmdbId != expectedTmdbId) return emptyMap()
                // A movie document yields no episodes.
                Regex("""(?:var|let|const)\s+mediaType\s*=\s*["']([^"']+)""")
                    .find(html)?.groupValues?.getOrNull(1)
                    ?.takeIf { it.equals("movie", ignoreCase = true) }?.let { return emptyMap() }
            }
        }
        return try {
            if (provider == "megaembed") {
                val raw = assignedJson(html, "megaSeasonEpisodes") ?: return emptyMap()
                fun readRows(rows: JSONArray, number: Int) {
                    val numbers = sortedSetOf<Int>()
                    repeat(rows.length()) { index ->
                        val row = rows.optJSONObject(index) ?: return@repeat
                        // Skip rows marked unavailable or belonging to another season.
                        if (row.has("available") && !row.optBoolean("available", true)) return@repeat
                        // Rows without a season field are kept, so a single-season array needs no
                        // per-row tag.
                        if (row.has("season") && row.optInt("season") != number) return@repeat
                        // The first of these keys holding a positive integer wins, so a missing
                        // epi_num and an episode_number of "3" give 3.
                        listOf("epi_num", "episode_number", "number").firstNotNullOfOrNull {
                            row.optString(it).toIntOrNull()?.takeIf { value -> value > 0 }
                        }?.let { numbers += it }
                    }
                    // A season of 0 or below, or one with no usable rows, leaves the map empty.
                    if (number > 0 && numbers.isNotEmpty()) result[number] = numbers.toList()
                }
                readRows(JSONArray(raw), season)
            }
            result
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
