package com.lormefen.app

import java.net.URL

object ProviderDomainPolicy {
    /**
     * Matches either one label of 2 to 20 letters or one of the listed two-part suffixes.
     */
    private const val PUBLIC_SUFFIX = """(?:[a-z]{2,20}|(?:com|net|org)\.(?:br|au)|co\.uk)"""

    fun origin(value: String, provider: String): String? = runCatching {
        val url = URL(if ("://" in value) value else "https://$value")
        // `URL.port` is -1 when no port is given, so only an implicit port or an explicit 443
        // passes.
        if (url.protocol != "https" || url.userInfo != null || url.port !in listOf(-1, 443)) return null
        val host = url.host.lowercase().removeSuffix(".")
        val canonical = when (provider) {
            "megaembed" -> Regex("""(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)*(mgeb|megaembed)\.($PUBLIC_SUFFIX)""")
                .matchEntire(host)?.let { "${it.groupValues[1]}.${it.groupValues[2]}".takeUnless { value -> value == "megaembed.net" } }
            "redeflix" -> host.takeIf { it == "pobreflixtv.cards" || Regex("""(?:[a-z0-9-]+\.)*(?:redeflixapi|pobreflix)\.$PUBLIC_SUFFIX""").matches(it) }
            "clickhost" -> host.takeIf { it == "streamapi.site" || Regex("""(?:(?:embed-api|api|embed)\.)?clickhost\.$PUBLIC_SUFFIX""").matches(it) }
            else -> null
        } ?: return null
        "https://$canonical"
    }.getOrNull()

    fun hasPlayer(body: String, provider: String): Boolean {
        val text = body.lowercase()
        // Parked, expired or unreachable domains never count as a player page.
        if (listOf("domain expired", "buy this domain", "domain is for sale", "dns points to", "error 521", "error 522").any(text::contains)) return false
        val hasVideoId = Regex("""(?:tmdb_?id|data-tmdb-id)\s*[=:"']""", RegexOption.IGNORE_CASE).containsMatchIn(body)
        return when (provider) {
            "megaembed" -> Regex("""(?:["']?sources["']?\s*[:=]\s*\[)""", RegexOption.IGNORE_CASE).containsMatchIn(body) &&
                (hasVideoId || "jwplayer" in text || "mgeb" in text || "megaembed" in text) ||
                "megaembed - video streaming api" in text && "/embed/" in text && "tmdb" in text
            "redeflix" -> "fastlaunchtickets" in text || "playbackresolveticket" in text || "playerkys" in text || "redeflix" in text || "pobreflix" in text
            "clickhost" -> Regex("""(?:["']?servers["']?\s*[:=]\s*\[|["']?streamurl["']?\s*[:=])""", RegexOption.IGNORE_CASE).containsMatchIn(body) &&
                (hasVideoId || "/embed/stream/" in text || "clickhost" in text)
            else -> false
        }
    }
}
