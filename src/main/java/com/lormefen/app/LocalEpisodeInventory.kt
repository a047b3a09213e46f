/*
 * Lists a season's episodes by scraping one provider page and merging the episode numbers it
 * reports for each season. load queues the fetch job, runs it on a small pool under a ten-second
 * limit, folds the results into a sorted map, and emits JSON for the requested season.
 */
package com.lormefen.app

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LocalEpisodeInventory(private val fetchText: (String) -> String) {
    fun load(contentId: String, tmdbId: String, providers: Set<String>, season: Int, audio: String): JSONObject {
        val jobs = ArrayList<Callable<Map<Int, List<Int>>>>()
        // The id must be 1 to 12 digits with no leading zero; an empty provider set allows every
        // provider.
        if (tmdbId.matches(Regex("^[1-9]\\d{0,11}$")) && (providers.isEmpty() || "megaembed" in providers)) jobs += Callable {
            // Use the first mirror that returns a non-blank page for the season's first episode
            val html = ProviderDomainManager.getMegaEmbedOrigins().firstNotNullOfOrNull { origin ->
                val url = "$origin/embed/$tmdbId/$season/1"
                // Failures and blank pages give null, so the next origin is tried.
                runCatching { fetchText(url) }.getOrNull()?.takeIf { it.isNotBlank() }?.also { ProviderDomainManager.updateIfValid(url) }
            }.orEmpty()
            if (html.isBlank()) emptyMap() else ProviderEpisodeIdentity.episodeNumbers(html, "megaembed", season, tmdbId)
        }
        val inventory = sortedMapOf<Int, MutableSet<Int>>()
        if (jobs.isNotEmpty()) {
            val pool = Executors.newFixedThreadPool(minOf(3, jobs.size))
            try {
                // Jobs still unfinished after ten seconds come back cancelled and count as empty.
                pool.invokeAll(jobs, 10, TimeUnit.SECONDS).forEach { job ->
                    val result = runCatching { if (job.isCancelled) emptyMap() else job.get() }.getOrDefault(emptyMap())
                    result.forEach { (groupSeason, episodes) -> inventory.getOrPut(groupSeason) { sortedSetOf() }.addAll(episodes) }
                }
            } finally { pool.shutdownNow() }
        }
        // Ids look like abc-s2e5 for content abc, season 2, episode 5.
        val episodes = JSONArray()
        (inventory[season] ?: emptySet<Int>()).forEach { episode -> episodes.put(JSONObject().put("id", "$contentId-s${season}e$episode").put("number", episode).put("title", "Episódio $episode").put("available", true)) }
        // The status is listed if any season was found, even when the requested season has none.
        return JSONObject()
            .put("canEdit", false)
            .put("episodes", episodes)
            .put("availableSeasons", JSONArray(inventory.keys.toList()))
            .put("inventoryStatus", if (inventory.isEmpty()) "unconfirmed" else "listed")
    }
}
