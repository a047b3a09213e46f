/*
 * Tracks which catalog works have already been seen and builds release notifications for newly
 * appearing titles and episodes. observe is the entry point: it keys each item with workKey,
 * compresses its episode lists with inventory, checks incoming episodes against the stored runs
 * with contains, and folds them into the stored runs with mergeInventory. The returned state holds
 * an initialized flag, a known map from key to inventory, and a capped notification list, and it
 * is meant to be passed back as previous on the next call.
 */
package com.lormefen.app

import org.json.JSONArray
import org.json.JSONObject

object CatalogNovelty {
    /**
     * state is the object to persist for the next call; added holds only the notifications created
     * during this call.
     */
    data class Result(val state: JSONObject, val added: List<JSONObject>)

    fun workKey(item: JSONObject): String {
        /**
         * Any type other than "movie" is keyed as series, and a blank result tells observe to skip
         * the item.
         */
        val type = if (item.optString("type") == "movie") "movie" else "series"
        // Fall back to the provider id, reduced to its numeric part when it has a known provider prefix
        val bare = item.optString("tmdbId").ifBlank {
            val foreign = item.optString("id")
            // An id matching this pattern keeps only its digits, so a movie whose id ends in
            // "-movie-42" gets key "movie:42", the same key as an item with tmdbId 42; any other
            // id is used unchanged.
            Regex("^(?:clickhost|clickrush|megaembed)-(?:movie|series)-(\\d+)$", RegexOption.IGNORE_CASE)
                .matchEntire(foreign)?.groupValues?.get(1) ?: foreign
        }
        return if (bare.isBlank()) "" else "$type:$bare"
    }

    // Compresses each season's episode numbers into comma-separated runs such as "1-4,7"
    private fun inventory(item: JSONObject): JSONObject {
        val output = JSONObject()
        val source = item.optJSONObject("episodeInventory") ?: return output
        source.keys().forEach { season ->
            val episodes = source.optJSONArray(season) ?: return@forEach
            // optInt returns 0 for non-numeric entries, so those and negatives are dropped;
            // [3,1,2,2,7] becomes "1-3,7".
            val numbers = (0 until episodes.length()).map { episodes.optInt(it) }
                .filter { it > 0 }.distinct().sorted()
            val ranges = mutableListOf<String>()
            var index = 0
            while (index < numbers.size) {
                val first = numbers[index]
                var last = first
                // Extends the current run while the next number is exactly one higher.
                while (index + 1 < numbers.size && numbers[index + 1] == last + 1) {
                    index++
                    last = numbers[index]
                }
                ranges += if (first == last) first.toString() else "$first-$last"
                index++
            }
            // Seasons left with no valid episodes are omitted from the result.
            if (ranges.isNotEmpty()) output.put(season, ranges.joinToString(","))
        }
        return output
    }

    /**
     * A single number such as "5" parses to one bound, which acts as both ends; an empty string
     * yields no bounds and so never matches.
     */
    private fun contains(encoded: String, number: Int): Boolean {
        return encoded.split(',').any { part ->
            val bounds = part.split('-').mapNotNull { it.toIntOrNull() }
            bounds.isNotEmpty() && number >= bounds.first() && number <= bounds.last()
        }
    }

    // Unions the stored runs with the incoming ones, joining overlapping or adjacent runs
    private fun mergeInventory(before: JSONObject?, incoming: JSONObject): JSONObject {
        // Copies the stored inventory so the caller's previous state is not modified.
        val merged = if (before != null) JSONObject(before.toString()) else JSONObject()
        // Only seasons present in incoming are rewritten; other stored seasons stay as they were.
        incoming.keys().forEach { season ->
            val ranges = (merged.optString(season) + "," + incoming.optString(season))
                .split(',').filter { it.isNotBlank() }
                .mapNotNull { part ->
                    val bounds = part.split('-').mapNotNull { it.toIntOrNull() }
                    if (bounds.isEmpty()) null else bounds.first() to bounds.last()
                }.sortedBy { it.first }
            val output = mutableListOf<Pair<Int, Int>>()
            ranges.forEach { range ->
                val previous = output.lastOrNull()
                // Runs join when they overlap or touch: 1-3 and 4-6 become 1-6 because 4 is not
                // above 3+1, while 1-3 and 5-6 stay separate.
                if (previous == null || range.first > previous.second + 1) output += range
                else output[output.lastIndex] = previous.first to maxOf(previous.second, range.second)
            }
            merged.put(season, output.joinToString(",") {
                if (it.first == it.second) it.first.toString() else "${it.first}-${it.second}"
            })
        }
        return merged
    }

    fun observe(previous: JSONObject?, items: JSONArray, baseline: Boolean, now: String): Result {
        // known is copied so the caller's previous state is not modified as entries are added.
        val known = previous?.optJSONObject("known")?.let { JSONObject(it.toString()) } ?: JSONObject()
        val notifications = previous?.optJSONArray("notifications") ?: JSONArray()
        val added = mutableListOf<JSONObject>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val key = workKey(item)
            val title = item.optString("title")
            if (key.isBlank() || title.isBlank()) continue
            val before = known.optJSONObject(key)
            val nextInventory = inventory(item)
            var event: String? = null; var heading = ""; var message = ""
            // On the first call or a baseline pass, no notifications are made, but inventories are
            // still recorded below, so the existing catalog is not announced later.
            if (previous?.optBoolean("initialized") == true && !baseline) {
                if (before == null) {
                    event = "title"; heading = "Novo no LormeFen: $title"; message = "$title chegou ao catálogo."
                } else {
                    val oldInventory = before.optJSONObject("inventory")
                    // Known works with no stored episode runs never produce an episode
                    // notification.
                    if (oldInventory != null && oldInventory.length() > 0) {
                        val incoming = item.optJSONObject("episodeInventory") ?: JSONObject()
                        val newEpisodes = mutableListOf<Pair<Int, Int>>()
                        incoming.keys().forEach { season ->
                            val values = incoming.optJSONArray(season) ?: return@forEach
                            for (episodeIndex in 0 until values.length()) {
                                val episode = values.optInt(episodeIndex)
                                if (episode > 0 && !contains(oldInventory.optString(season), episode)) {
                                    // A season key that is not a number is recorded as season 0.
                                    newEpisodes += (season.toIntOrNull() ?: 0) to episode
                                }
                            }
                        }
                        // Only the latest new episode (highest season, then episode) is announced
                        newEpisodes.maxWithOrNull(compareBy({ it.first }, { it.second }))?.let {
                            event = "s${it.first}e${it.second}"
                            heading = "Novo episódio: $title"
                            message = "Temporada ${it.first}, episódio ${it.second} disponível."
                        }
                    }
                }
            }
            // Every keyed item is stored, whether or not it produced a notification.
            known.put(key, JSONObject().put("inventory", mergeInventory(before?.optJSONObject("inventory"), nextInventory)))
            if (event != null) {
                // The id joins the work key and the event, so detecting the same title or episode
                // again gives the same id and replaces the earlier entry.
                added += JSONObject()
                    .put("id", "local-catalog:$key:$event").put("userId", "local")
                    .put("type", "release").put("title", heading).put("message", message)
                    .put("link", "/details/${if (item.optString("type") == "movie") "movie" else "series"}/${item.optString("id").ifBlank{item.optString("tmdbId")}}")
                    .put("imageUrl", item.optString("posterUrl").ifBlank { item.optString("backdropUrl") })
                    .put("createdAt", now).put("read", false)
            }
        }
        // The map keeps the first-seen order and drops duplicate ids, with the newer entry taking
        // the place of the older one.
        val byId = LinkedHashMap<String, JSONObject>()
        for (index in 0 until notifications.length()) {
            val item = notifications.optJSONObject(index) ?: continue
            byId[item.optString("id")] = item
        }
        added.forEach { byId[it.optString("id")] = it }
        // createdAt values are compared as strings, and only the 50 that sort highest are kept.
        val merged = JSONArray(); byId.values.sortedByDescending { it.optString("createdAt") }.take(50).forEach { merged.put(it) }
        return Result(JSONObject().put("initialized", true).put("known", known).put("notifications", merged), added)
    }
}
