/*
 * Tests provider-origin handling under Robolectric. It covers ProviderDomainManager's saved and
 * learned origins, ProviderDomainPolicy's origin and player-page rules, redirect-following probes
 * and health checks, discovery over candidates, the playback route across replacement origins, and
 * the episode inventory read from a provider page. Network access is replaced by pages, which
 * serves canned ProviderDomainPage responses by exact URL, answers 404 to anything else and
 * records every request in order, so the tests can assert both results and the request sequence.
 */
package com.lormefen.app

import android.content.Context
import java.net.URL
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProviderDomainTest {
    /**
     * A minimal page with a sources array and a jwplayer setup call, which hasPlayer accepts for
     * megaembed.
     */
    private val player = "<script>var sources = [{file: 'a.m3u8'}]; jwplayer('p').setup({});</script>"

    private fun pages(vararg routes: Pair<String, ProviderDomainPage>): Pair<MutableList<String>, (URL, Long) -> ProviderDomainPage?> {
        val asked = mutableListOf<String>()
        // The deadline argument is ignored, and the route map is looked up by the full URL string,
        // including its trailing slash.
        return asked to { url, _ -> asked += url.toString(); routes.toMap()[url.toString()] ?: ProviderDomainPage(404) }
    }

    @Test fun savedOriginIsRestoredAndLoadedPagesMoveTheActiveOrigin() {
        val context: Context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("lormefen_provider_config", Context.MODE_PRIVATE)
        prefs.edit().putString("megaembed_active_origin", "https://mgeb.top").putString("clickhost_active_origin", "http://clickhost.to").commit()
        ProviderDomainManager.init(context)
        // The saved https origin is restored and listed first.
        assertEquals("https://mgeb.top", ProviderDomainManager.getActiveOrigin())
        assertEquals("https://mgeb.top", ProviderDomainManager.getOrigins().first())
        // The saved clickhost value uses http, so it is not restored and a different https origin
        // is returned.
        assertEquals("https://embed-api.clickhost.xyz", ProviderDomainManager.getClickHostActiveOrigin())

        val revision = ProviderDomainManager.revisionForUrl("https://mgeb.cc/embed/1")
        // A page without a player leaves the active origin where it was.
        ProviderDomainManager.learnFromPage("https://mgeb.cc/embed/1", "parked", revision)
        assertEquals("https://mgeb.top", ProviderDomainManager.getMegaEmbedActiveOrigin())
        // A page with a player moves the active origin to its own origin and writes the new origin
        // back to preferences.
        ProviderDomainManager.learnFromPage("https://mgeb.cc/embed/1", player, revision)
        assertEquals("https://mgeb.cc", ProviderDomainManager.getMegaEmbedActiveOrigin())
        assertEquals("https://mgeb.cc", prefs.getString("megaembed_active_origin", null))
        // This call reuses the revision taken before the move, and the test expects the active
        // origin to stay at mgeb.cc.
        ProviderDomainManager.learnFromPage("https://mgeb.live/embed/1", player, revision)
        assertEquals("https://mgeb.cc", ProviderDomainManager.getMegaEmbedActiveOrigin())
    }

    @Test fun originPolicy() {
        // A bare host gains https, and the www prefix, letter case, trailing dot, default port and
        // path are removed. Plain http, another port, credentials, a .net domain and a hyphenated
        // lookalike are rejected.
        mapOf(
            "mgeb.space" to "https://mgeb.space",
            "https://www.MGEB.space.:443/embed/1" to "https://mgeb.space",
            "https://megaembed.com.br" to "https://megaembed.com.br",
            "http://mgeb.space" to null,
            "https://mgeb.space:8443" to null,
            "https://u:p@mgeb.space" to null,
            "https://megaembed.net" to null,
            "https://mgeb-space.com" to null,
        ).forEach { (value, expected) -> assertEquals(value, expected, ProviderDomainPolicy.origin(value, "megaembed")) }
        // For clickhost, an api subdomain and streamapi.site are accepted but a cdn subdomain is
        // not, and an unknown provider name rejects every origin.
        assertEquals("https://api.clickhost.xyz", ProviderDomainPolicy.origin("https://api.clickhost.xyz/x", "clickhost"))
        assertNull(ProviderDomainPolicy.origin("https://cdn.clickhost.xyz", "clickhost"))
        assertEquals("https://streamapi.site", ProviderDomainPolicy.origin("streamapi.site", "clickhost"))
        assertEquals("https://a.redeflixapi.bar", ProviderDomainPolicy.origin("https://a.redeflixapi.bar", "redeflix"))
        assertNull(ProviderDomainPolicy.origin("https://mgeb.space", "other"))

        assertTrue(ProviderDomainPolicy.hasPlayer(player, "megaembed"))
        // "Domain expired" text overrides an otherwise valid player, and merely mentioning the
        // host name is not enough.
        assertFalse(ProviderDomainPolicy.hasPlayer("$player Domain expired", "megaembed"))
        assertFalse(ProviderDomainPolicy.hasPlayer("<p>mgeb</p>", "megaembed"))
        assertTrue(ProviderDomainPolicy.hasPlayer("servers: [1] clickhost", "clickhost"))
        assertTrue(ProviderDomainPolicy.hasPlayer("playerKys()", "redeflix"))
    }

    @Test fun probeFollowsRedirectsUnderThePolicyAndStopsAtLoopsAndTheDeadline() {
        val (_, redirected) = pages(
            "https://mgeb.space/" to ProviderDomainPage(302, location = "https://www.mgeb.top/"),
            "https://www.mgeb.top/" to ProviderDomainPage(200, player),
        )
        assertEquals("https://mgeb.top", ProviderDomainProbe(redirected).verify("mgeb.space", "megaembed")?.origin)
        val (asked, looping) = pages(
            "https://mgeb.space/" to ProviderDomainPage(301, location = "https://mgeb.top/"),
            "https://mgeb.top/" to ProviderDomainPage(301, location = "https://mgeb.space/"),
            "https://mgeb.space/embed/10543" to ProviderDomainPage(302, location = "https://evil.example/"),
        )
        // The origins redirect to each other, so the probe falls back to embed paths. The first
        // embed path redirects off-policy, and the recorded requests show that the evil.example
        // target is never fetched before the 404 on /embed/550.
        assertNull(ProviderDomainProbe(looping).verify("https://mgeb.space", "megaembed"))
        assertEquals(listOf("https://mgeb.space/", "https://mgeb.top/", "https://mgeb.space/embed/10543", "https://mgeb.space/embed/550"), asked)
        var clock = 0L
        val (late, slow) = pages()
        // The fetcher sets the clock to the deadline it receives, so after the first request the
        // deadline has passed and the probe stops after exactly one request.
        assertNull(ProviderDomainProbe({ url, deadline -> clock = deadline; slow(url, deadline) }, { clock }).verify("mgeb.space", "megaembed"))
        assertEquals(1, late.size)
    }

    @Test fun healthCheckNamesAReplacement() {
        val (_, moved) = pages(
            "https://mgeb.space/" to ProviderDomainPage(302, location = "https://mgeb.top/"),
            "https://mgeb.top/" to ProviderDomainPage(200, player),
        )
        // A redirect to a valid player origin marks the origin unhealthy and names the target as
        // its replacement, while a server error gives no replacement.
        assertEquals(ProviderOriginHealth(false, "https://mgeb.top"), ProviderOriginHealthProbe(moved).check("https://mgeb.space", "megaembed"))
        val (_, same) = pages("https://mgeb.space/" to ProviderDomainPage(200, player))
        assertEquals(ProviderOriginHealth(true), ProviderOriginHealthProbe(same).check("https://mgeb.space", "megaembed"))
        val (_, down) = pages("https://mgeb.space/" to ProviderDomainPage(522))
        assertEquals(ProviderOriginHealth(false), ProviderOriginHealthProbe(down).check("https://mgeb.space", "megaembed"))
    }

    @Test fun discoveryTakesTheFirstVerifiedOriginThatIsNotExcluded() {
        val verified = mapOf("https://a.example" to "https://mgeb.top", "https://b.example" to "https://mgeb.cc")
        // x.example does not verify, and a.example verifies to an origin in the excluded set, so
        // the result comes from b.example.
        val found = discoverProviderDomain(listOf("https://x.example", "https://a.example", "https://b.example"), "megaembed",
            excludedFinalOrigins = setOf("https://mgeb.top")) { candidate, _ -> verified[candidate]?.let(::VerifiedProviderDomain) }
        assertEquals("https://mgeb.cc", found?.origin)
        assertNull(discoverProviderDomain(emptyList(), "megaembed"))
    }

    @Test fun playbackRouteMovesToAReplacementThenRecoveryAndNeverRepeats() {
        // A names B and B names A, so the walk cannot cycle between them; C names no replacement.
        val health = mapOf("A" to ProviderOriginHealth(false, "B"), "B" to ProviderOriginHealth(false, "A"), "C" to ProviderOriginHealth(false))
        val recovered = ArrayDeque(listOf("C", "A"))
        val excluded = mutableListOf<Set<String>>()
        val moved = mutableListOf<String>()
        val route = ProviderPlaybackRoute(
            initial = { "A" }, online = { true }, pageSeen = { _, _ -> false },
            health = { CompletableFuture.completedFuture(health.getValue(it)) },
            recover = { excluded += it; CompletableFuture.completedFuture(recovered.removeFirst()) },
            moved = { moved += it },
        )
        // B is reached by replacement, and C by recovery excluding A and B. The second recovery
        // excludes A, B and C and returns A, which has already been used, so the walk ends.
        assertEquals(listOf("A", "B", "C"), route.origins { true }.toList())
        assertEquals(listOf("B"), moved)
        assertEquals(listOf(setOf("A", "B"), setOf("A", "B", "C")), excluded)
    }

    @Test fun episodeInventoryReadsTheSeasonFromAMegaEmbedPage() {
        val page = """<script>var tmdbId = "1399"; var mediaType = "tv";
            var megaSeasonEpisodes = [{"season":1,"epi_num":2},{"season":1,"epi_num":"1"},{"season":1,"epi_num":3,"available":false},{"season":2,"epi_num":1}];</script>"""
        val asked = mutableListOf<String>()
        fun load(html: String, tmdbId: String = "1399") =
            LocalEpisodeInventory { url -> asked += url; html }.load("megaembed-series-1399", tmdbId, setOf(), 1, "dub")
        val listed = load(page)
        assertEquals("${ProviderDomainManager.getMegaEmbedActiveOrigin()}/embed/1399/1/1", asked.single())
        assertEquals("listed", listed.getString("inventoryStatus"))
        val episodes = listed.getJSONArray("episodes")
        // Only season 1 episodes that are not marked unavailable are kept, sorted by number, so
        // the string "1" sorts before 2 and episode 3 is dropped.
        assertEquals(listOf("megaembed-series-1399-s1e1", "megaembed-series-1399-s1e2"), (0 until episodes.length()).map { episodes.getJSONObject(it).getString("id") })
        // A page whose tmdbId or media type differs from the request yields no episodes.
        assertEquals(0, load(page.replace("\"1399\"", "\"1400\"")).getJSONArray("episodes").length())
        assertEquals(0, load(page.replace("\"tv\"", "\"movie\"")).getJSONArray("episodes").length())
        asked.clear()
        // A tmdbId of "0" returns "unconfirmed" without fetching any page.
        assertEquals("unconfirmed", load(page, tmdbId = "0").getString("inventoryStatus"))
        assertTrue(asked.isEmpty())
    }
}
