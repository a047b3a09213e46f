/*
 * Follows at most five redirects from a provider's origin within an eight-second budget and
 * decides whether that origin still serves the provider. Each hop must still map to an origin
 * through ProviderDomainPolicy.origin and is fetched with the injected load, which shares the
 * deadline. Parked-domain text or certain error statuses mean unreachable. A 2xx page with a
 * player on a different origin means unreachable, and that origin is returned as the replacement.
 */
package com.lormefen.app

import java.net.URL
import java.util.concurrent.TimeUnit

internal class ProviderOriginHealthProbe(
    private val load: (URL, Long) -> ProviderDomainPage? = ::loadDomainPage,
    private val now: () -> Long = System::nanoTime
) {
    fun check(candidate: String, provider: String): ProviderOriginHealth {
        val original = ProviderDomainPolicy.origin(candidate, provider) ?: return ProviderOriginHealth(false)
        // A single deadline is shared by all hops, so slow redirects use up the time left for
        // later ones.
        val deadline = now() + TimeUnit.SECONDS.toNanos(8)
        var url = URL("$original/")
        val visited = mutableSetOf<String>()

        repeat(5) {
            // The visited set ends redirect loops: for A→B→A, the third hop fails because A was
            // already added.
            if (Thread.currentThread().isInterrupted || now() >= deadline || !visited.add(url.toString())) {
                return ProviderOriginHealth(false)
            }

            val currentOrigin = ProviderDomainPolicy.origin(url.toString(), provider)
                ?: return ProviderOriginHealth(false)
            val page = runCatching { load(url, deadline) }.getOrNull()
                ?: return ProviderOriginHealth(false)

            if (page.status in setOf(301, 302, 303, 307, 308)) {
                val nextValue = page.location
                    ?: return ProviderOriginHealth(true)
                // Relative locations are resolved against the current URL.
                url = runCatching { URL(url, nextValue) }.getOrNull()
                    ?: return ProviderOriginHealth(false)
                return@repeat
            }

            if (
                Regex("domain expired|buy this domain|domain is for sale|dns points to", RegexOption.IGNORE_CASE)
                    .containsMatchIn(page.body) ||
                page.status in setOf(521, 522, 523, 525, 526)
            ) {
                return ProviderOriginHealth(false)
            }

            // The check reaches here only for a page that is not a redirect. It counts as moved
            // only if the page is on a new origin and has the provider's player.
            return if (
                page.status in 200..299 &&
                currentOrigin != original &&
                ProviderDomainPolicy.hasPlayer(page.body, provider)
            ) {
                ProviderOriginHealth(false, currentOrigin)
            } else {
                ProviderOriginHealth(true)
            }
        }
        // Reached only after five redirects in a row.
        return ProviderOriginHealth(false)
    }
}
