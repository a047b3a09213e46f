/*
 * Checks whether a candidate domain serves a working player for a provider. Each probe path is
 * fetched in turn, with redirects followed for up to five hops, and the first 2xx page that
 * contains the player returns the origin it was served from. One eight-second deadline and thread
 * interruption bound the whole check rather than each path.
 */
package com.lormefen.app

import java.net.URL
import java.util.concurrent.TimeUnit

internal class ProviderDomainProbe(
    private val load: (URL, Long) -> ProviderDomainPage? = ::loadDomainPage,
    private val now: () -> Long = System::nanoTime,
) {
    fun verify(candidate: String, provider: String): VerifiedProviderDomain? {
        val origin = ProviderDomainPolicy.origin(candidate, provider) ?: return null
        val paths = if (provider == "megaembed") {
            listOf("/", "/embed/10543", "/embed/550")
        } else {
            listOf("/embed/filme/10543?ad_played=1", "/embed/filme/550?ad_played=1", "/")
        }
        // The deadline is shared by every path and hop, and is passed to load so a single fetch
        // can also stop at it.
        val deadline = now() + TimeUnit.SECONDS.toNanos(8)
        paths.forEach { path ->
            if (Thread.currentThread().isInterrupted || now() >= deadline) return null
            var url = URL(origin + path)
            val seen = linkedSetOf<String>()
            // Follow at most five redirects per path.
            var hop = 0
            while (hop < 5) {
                if (Thread.currentThread().isInterrupted || now() >= deadline) break
                if (!seen.add(url.toString())) break
                // Each hop is checked against the policy again, so a redirect that leaves the
                // accepted origins ends this path.
                val finalOrigin = ProviderDomainPolicy.origin(url.toString(), provider) ?: break
                val page = runCatching { load(url, deadline) }.getOrNull() ?: break
                if (page.status in setOf(301, 302, 303, 307, 308)) {
                    val next = page.location ?: break
                    url = runCatching { URL(url, next) }.getOrNull() ?: break
                    hop++
                    continue
                }
                if (page.status in 200..299 && ProviderDomainPolicy.hasPlayer(page.body, provider)) {
                    return VerifiedProviderDomain(finalOrigin)
                }
                break
            }
        }
        return null
    }
}
