/*
 * Keeps one active origin per provider key in volatile fields, restores them from shared
 * preferences at init, and replaces them only through remember. remember checks each origin
 * against ProviderDomainPolicy and a per-provider revision counter before it persists it.
 * Recovery, health checks and validation run on daemon thread pools. recover and originHealth
 * deduplicate concurrent requests through maps keyed by provider plus exclusion set or origin, all
 * guarded by stateLock. Playback callers get a lazy sequence of origins from
 * ProviderPlaybackRoute, wired to this object's health, recovery and page-confirmation state. init
 * should run first: without a context nothing is restored or saved, and the online check reports
 * true.
 */
package com.lormefen.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object ProviderDomainManager {
    private const val PREFS_NAME = "lormefen_provider_config"
    private const val KEY_MEGAEMBED_ORIGIN = "megaembed_active_origin"
    private const val KEY_CLICKHOST_ORIGIN = "clickhost_active_origin"
    private const val KEY_REDEFLIX_ORIGIN = "redeflix_active_origin"

    private const val DEFAULT_MEGAEMBED = "https://mgeb.space"
    private const val DEFAULT_CLICKHOST = "https://embed-api.clickhost.xyz"
    private const val DEFAULT_REDEFLIX = "https://redeflixapi.bar"

    /**
     * Volatile so readers on any thread see the latest origin written by remember or
     * restoreSavedOrigins; the getters read it without taking stateLock.
     */
    @Volatile
    private var currentMegaEmbedOrigin: String = DEFAULT_MEGAEMBED

    @Volatile
    private var currentClickHostOrigin: String = DEFAULT_CLICKHOST

    @Volatile
    private var currentRedeFlixOrigin: String = DEFAULT_REDEFLIX

    /**
     * Null until init receives a non-null context; while null, nothing is read from or written to
     * preferences.
     */
    private var appContext: Context? = null
    private const val TAG = "ProviderDomainManager"

    /**
     * Stores the application context rather than the passed one, then loads the three saved
     * origins; any exception from preferences access is logged and leaves the current origins in
     * place.
     */
    fun init(context: Context?) {
        if (context == null) return
        appContext = context.applicationContext
        try {
            appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.let { prefs ->
                restoreSavedOrigins(
                    megaEmbed = prefs.getString(KEY_MEGAEMBED_ORIGIN, null),
                    clickHost = prefs.getString(KEY_CLICKHOST_ORIGIN, null),
                    redeFlix = prefs.getString(KEY_REDEFLIX_ORIGIN, null)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Restauração de domínios: ${e.message}")
        }
    }

    internal fun restoreSavedOrigins(
        megaEmbed: String?,
        clickHost: String?,
        redeFlix: String? = null
    ) {
        // Each saved value goes through the same policy check as live candidates, and whenever the
        // policy returns null the provider's default is used instead. These writes bypass
        // stateLock and leave revisions unchanged.
        currentMegaEmbedOrigin = ProviderDomainPolicy.origin(megaEmbed.orEmpty(), "megaembed") ?: DEFAULT_MEGAEMBED
        currentClickHostOrigin = ProviderDomainPolicy.origin(clickHost.orEmpty(), "clickhost") ?: DEFAULT_CLICKHOST
        currentRedeFlixOrigin = ProviderDomainPolicy.origin(redeFlix.orEmpty(), "redeflix") ?: DEFAULT_REDEFLIX
    }

    // Domínios candidatos conhecidos de cada provedor
    private val candidateMegaEmbedOrigins = listOf(
        DEFAULT_MEGAEMBED, "https://mgeb.site", "https://mgeb.top",
        "https://mgeb.cc", "https://mgeb.io", "https://mgeb.to", "https://mgeb.live",
        "https://mgeb.store", "https://mgeb.co", "https://mgeb.tv", "https://mgeb.xyz",
        "https://mgeb.club", "https://mgeb.online", "https://mgeb.pro", "https://mgeb.me",
        "https://mgeb.click", "https://mgeb.vip", "https://mgeb.icu", "https://mgeb.digital",
        "https://mgeb.cloud", "https://mgeb.app", "https://mgeb.fun", "https://mgeb.cx",
        "https://mgeb.ws",
        "https://megaembed.top", "https://megaembed.cc", "https://megaembed.io",
        "https://megaembed.to", "https://megaembed.lat", "https://megaembed.live",
        "https://megaembed.site", "https://megaembed.tv", "https://megaembed.xyz",
        "https://megaembed.online",
    )

    private val candidateClickHostOrigins = listOf(
        DEFAULT_CLICKHOST, "https://streamapi.site",
        "https://api.clickhost.xyz", "https://embed.clickhost.xyz",
        "https://embed-api.clickhost.to", "https://embed-api.clickhost.cc",
        "https://embed-api.clickhost.lat", "https://embed-api.clickhost.top",
        "https://embed-api.clickhost.co",
        "https://clickhost.to", "https://clickhost.cc", "https://clickhost.xyz",
    )

    private val candidateRedeFlixOrigins = listOf(
        DEFAULT_REDEFLIX, "https://redeflixapi.site", "https://redeflixapi.online",
        "https://redeflixapi.top", "https://redeflixapi.me", "https://pobreflixtv.cards",
    )

    /**
     * Guards revisions, inFlight and pendingHealth, which are plain mutable maps; the concurrent
     * collections validating and confirmedPages are used without it.
     */
    private val stateLock = Any()
    // Contador de trocas de domínio por provedor
    private val revisions = mutableMapOf<String, Long>()
    /**
     * One pending recovery future per provider plus exclusion set, so repeated failure reports for
     * the same origin share one search.
     */
    private val inFlight = mutableMapOf<String, CompletableFuture<String?>>()
    /**
     * Origins currently being probed by updateIfValid; add returns false for a duplicate, which
     * skips a second probe of the same origin.
     */
    private val validating = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps provider:origin to the System.nanoTime value taken when learnFromPage last saw a player
     * page on that origin.
     */
    private val confirmedPages = ConcurrentHashMap<String, Long>()
    private val pendingHealth = mutableMapOf<String, CompletableFuture<ProviderOriginHealth>>()
    /**
     * Two threads for recovery searches, daemon so queued work does not keep the JVM alive.
     */
    private val discoveryExecutor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "LormeFenDomainRecovery").apply { isDaemon = true }
    }
    private val validationExecutor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "LormeFenDomainValidation").apply { isDaemon = true }
    }
    /**
     * A separate four-thread pool per provider key, handed to discoverProviderDomain, so probes
     * for one provider never queue behind another provider's probes.
     */
    private val probeExecutors = listOf("megaembed", "clickhost", "redeflix").associateWith { provider ->
        Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "LormeFenDomainProbe-$provider").apply { isDaemon = true }
        }
    }

    /**
     * Reports true when there is no context or the check throws. Reports false when the
     * connectivity service is missing or the active network lacks the internet capability,
     * including when there is no active network, because null capabilities do not equal true.
     */
    fun isDeviceGloballyOnline(): Boolean {
        val context = appContext ?: return true
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (_: Exception) { true }
    }

    /**
     * Any key other than megaembed or redeflix reads the clickhost origin.
     */
    private fun active(provider: String): String =
        when (provider) {
            "megaembed" -> currentMegaEmbedOrigin
            "redeflix" -> currentRedeFlixOrigin
            else -> currentClickHostOrigin
        }

    private fun revision(provider: String): Long = synchronized(stateLock) {
        revisions[provider] ?: 0L
    }

    /**
     * Returns true when the origin is now active and false when it is rejected. The origin must
     * equal the exact normalized form the policy returns. When expectedRevision is given, the
     * revision must not have moved: for example, recover captures 3, a concurrent switch bumps it
     * to 4, and the later discovery is dropped.
     */
    private fun remember(
        candidate: VerifiedProviderDomain,
        provider: String,
        expectedRevision: Long? = null
    ): Boolean = synchronized(stateLock) {
        val origin = candidate.origin
        if (ProviderDomainPolicy.origin(origin, provider) != origin) return false
        if (expectedRevision != null && (revisions[provider] ?: 0L) != expectedRevision) return false
        // An origin that is already active counts as success without bumping the revision or
        // writing preferences.
        if (active(provider) == origin) return true
        if (provider == "megaembed") currentMegaEmbedOrigin = origin
        else if (provider == "redeflix") currentRedeFlixOrigin = origin
        else currentClickHostOrigin = origin
        // Each real switch increments the counter, which invalidates any pending work that
        // captured the older revision.
        revisions[provider] = (revisions[provider] ?: 0L) + 1
        try {
            val key = when (provider) {
                "megaembed" -> KEY_MEGAEMBED_ORIGIN
                "redeflix" -> KEY_REDEFLIX_ORIGIN
                else -> KEY_CLICKHOST_ORIGIN
            }
            // apply writes asynchronously; a failure here is only logged, and the in-memory switch
            // stays.
            appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()?.putString(key, origin)?.apply()
        } catch (e: Exception) { Log.w(TAG, "Persistência do domínio: ${e.message}") }
        Log.i(TAG, "Domínio $provider verificado e salvo: $origin")
        true
    }

    fun getMegaEmbedActiveOrigin(): String = currentMegaEmbedOrigin

    fun getClickHostActiveOrigin(): String = currentClickHostOrigin

    fun getClickHostOrigin(): String = currentClickHostOrigin

    fun getRedeFlixActiveOrigin(): String = currentRedeFlixOrigin

    fun getRedeFlixOrigin(): String = currentRedeFlixOrigin

    /**
     * Puts the current origin first, then the fixed candidates; distinct drops the repeat, so with
     * the default active the result equals the candidate list.
     */
    fun getMegaEmbedOrigins(): List<String> =
        (listOf(currentMegaEmbedOrigin) + candidateMegaEmbedOrigins).distinct()

    fun getClickHostOrigins(): List<String> =
        (listOf(currentClickHostOrigin) + candidateClickHostOrigins).distinct()

    fun getRedeFlixOrigins(): List<String> =
        (listOf(currentRedeFlixOrigin) + candidateRedeFlixOrigins).distinct()

    /**
     * pageSeen treats an origin as confirmed only if learnFromPage recorded it at or after
     * startedAt. An absent entry becomes Long.MIN_VALUE, so it fails unless startedAt is that
     * minimum. moved calls remember without an expected revision, so it switches whenever the
     * policy accepts the origin unchanged.
     */
    internal fun originsForPlayback(
        provider: String,
        isActive: () -> Boolean
    ): Sequence<String> = ProviderPlaybackRoute(
        initial = { active(provider) },
        online = ::isDeviceGloballyOnline,
        pageSeen = { origin, startedAt ->
            (confirmedPages["$provider:$origin"] ?: Long.MIN_VALUE) >= startedAt
        },
        health = { origin -> originHealth(origin, provider) },
        recover = { excluded -> recover(provider, excluded) },
        moved = { origin -> remember(VerifiedProviderDomain(origin), provider) }
    ).origins(isActive)

    /**
     * Concurrent callers for the same provider:origin share one future. The entry is removed
     * before completion, so a later call starts a fresh probe. A probe that throws completes the
     * future with reachable = false rather than exceptionally.
     */
    private fun originHealth(
        origin: String,
        provider: String
    ): CompletableFuture<ProviderOriginHealth> = synchronized(stateLock) {
        val key = "$provider:$origin"
        pendingHealth[key]?.let { return it }
        val future = CompletableFuture<ProviderOriginHealth>()
        pendingHealth[key] = future
        validationExecutor.execute {
            val health = runCatching {
                ProviderOriginHealthProbe().check(origin, provider)
            }.getOrElse { ProviderOriginHealth(reachable = false) }
            synchronized(stateLock) {
                if (pendingHealth[key] === future) pendingHealth.remove(key)
            }
            future.complete(health)
        }
        future
    }

    /**
     * The key joins the sorted exclusions, so their order does not matter: clickhost with {b, a}
     * gives clickhost:a|b.
     */
    private fun recover(
        provider: String,
        excluded: Set<String> = emptySet()
    ): CompletableFuture<String?> = synchronized(stateLock) {
        val key = "$provider:${excluded.sorted().joinToString("|")}"
        // A finished future still left in the map is ignored and replaced by a new search.
        inFlight[key]?.takeUnless(CompletableFuture<String?>::isDone)?.let { return it }
        val future = CompletableFuture<String?>()
        inFlight[key] = future
        // Captured before the search starts, so a switch made meanwhile by another path wins over
        // this result.
        val expected = revision(provider)
        discoveryExecutor.execute {
            var discovered: VerifiedProviderDomain? = null
            try {
                // While offline nothing is probed, and the future completes with null.
                if (isDeviceGloballyOnline()) {
                    val candidates = when (provider) {
                        "megaembed" -> getMegaEmbedOrigins()
                        "redeflix" -> getRedeFlixOrigins()
                        else -> getClickHostOrigins()
                    }.filterNot(excluded::contains)
                    discovered = discoverProviderDomain(candidates, provider, probeExecutors.getValue(provider), excluded)
                    // Callers still receive the discovered origin even if remember rejects it as
                    // stale.
                    discovered?.let { remember(it, provider, expected) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Busca de domínio $provider: ${e.message}")
            }
            // Removal and completion happen together under the lock, so no concurrent recover call
            // can pick up this entry while it is still incomplete and already removed.
            synchronized(stateLock) {
                if (inFlight[key] === future) inFlight.remove(key)
                future.complete(discovered?.origin)
            }
        }
        future
    }

    /**
     * Descobre o domínio ativo do MegaEmbed de forma assíncrona e thread-safe.
     * Atualiza automaticamente a variável de estado de domínios.
     */
    fun discoverActiveMegaEmbedOrigin(onDiscovered: ((String) -> Unit)? = null) {
        // The callback runs only for a non-null result, on the thread that completes the future,
        // or on the caller's thread if the future is already done.
        recover("megaembed").thenAccept { origin ->
            if (origin != null) onDiscovered?.invoke(origin)
        }
    }

    /**
     * Descobre o domínio ativo do ClickHost de forma assíncrona e thread-safe.
     */
    fun discoverActiveClickHostOrigin(onDiscovered: ((String) -> Unit)? = null) {
        recover("clickhost").thenAccept { origin ->
            if (origin != null) onDiscovered?.invoke(origin)
        }
    }

    fun discoverActiveRedeFlixOrigin(onDiscovered: ((String) -> Unit)? = null) {
        recover("redeflix").thenAccept { origin ->
            if (origin != null) onDiscovered?.invoke(origin)
        }
    }

    /**
     * Reporta que o domínio falhou/expirou, forçando a busca por uma nova réplica válida em tempo real.
     */
    fun markMegaEmbedOriginFailed(failedOrigin: String) {
        // Trims whitespace and one trailing slash so the exclusion matches the bare origin form
        // used in the candidate lists; the returned future is discarded.
        recover("megaembed", setOf(failedOrigin.trim().removeSuffix("/")))
    }

    /**
     * Reporta que o domínio ClickHost falhou/expirou, forçando a descoberta automática.
     */
    fun markClickHostOriginFailed(failedOrigin: String) {
        recover("clickhost", setOf(failedOrigin.trim().removeSuffix("/")))
    }

    fun markRedeFlixOriginFailed(failedOrigin: String) {
        recover("redeflix", setOf(failedOrigin.trim().removeSuffix("/")))
    }

    /**
     * True when the probe yields a verified domain; the active origin is never changed here.
     */
    fun probeStructuralLife(candidateOrigin: String, providerType: String): Boolean =
        ProviderDomainProbe().verify(candidateOrigin, providerType) != null

    /**
     * Returns the revision of the first provider whose policy accepts the url, checked in
     * megaembed, clickhost, redeflix order, or null when none does. Passing it to learnFromPage
     * lets a page result be discarded if the origin switched while the page loaded.
     */
    internal fun revisionForUrl(url: String): Long? = listOf("megaembed", "clickhost", "redeflix")
        .firstOrNull { ProviderDomainPolicy.origin(url, it) != null }
        ?.let(::revision)

    /**
     * A url may match several providers. Each match whose body shows that provider's player gets a
     * confirmation timestamp and a remember attempt, and the timestamp is kept even if remember
     * rejects the origin as stale.
     */
    internal fun learnFromPage(url: String, body: String, expectedRevision: Long? = null) {
        listOf("megaembed", "clickhost", "redeflix").forEach { provider ->
            val origin = ProviderDomainPolicy.origin(url, provider) ?: return@forEach
            if (!ProviderDomainPolicy.hasPlayer(body, provider)) return@forEach
            confirmedPages["$provider:$origin"] = System.nanoTime()
            remember(VerifiedProviderDomain(origin), provider, expectedRevision)
        }
    }

    /**
     * Classifies the candidate by the first matching provider and probes it in the background; an
     * origin that is already active or already being probed is skipped.
     */
    fun updateIfValid(candidateUrlOrOrigin: String?) {
        if (candidateUrlOrOrigin.isNullOrBlank()) return
        
        val provider = when {
            isValidMegaEmbedOrigin(candidateUrlOrOrigin) -> "megaembed"
            isValidClickHostOrigin(candidateUrlOrOrigin) -> "clickhost"
            isValidRedeFlixOrigin(candidateUrlOrOrigin) -> "redeflix"
            else -> return
        }
        val origin = ProviderDomainPolicy.origin(candidateUrlOrOrigin, provider) ?: return
        if (origin == active(provider) || !validating.add(origin)) return
        val expected = revision(provider)
        validationExecutor.execute {
            try {
                ProviderDomainProbe().verify(origin, provider)?.let {
                    remember(it, provider, expected)
                }
            } finally {
                // Released in finally so a probe that throws does not block later attempts on the
                // same origin.
                validating.remove(origin)
            }
        }
    }
    
    /**
     * Shorthands that use the megaembed provider.
     */
    fun getActiveOrigin(): String = getMegaEmbedActiveOrigin()
    fun getOrigins(): List<String> = getMegaEmbedOrigins()

    fun isValidMegaEmbedOrigin(originOrHost: String): Boolean =
        ProviderDomainPolicy.origin(originOrHost, "megaembed") != null

    fun isValidClickHostOrigin(originOrHost: String): Boolean =
        ProviderDomainPolicy.origin(originOrHost, "clickhost") != null

    fun isValidRedeFlixOrigin(originOrHost: String): Boolean =
        ProviderDomainPolicy.origin(originOrHost, "redeflix") != null

    /**
     * True when any of the three provider policies accepts the value.
     */
    fun isValidProviderOrigin(origin: String): Boolean =
        isValidMegaEmbedOrigin(origin) || isValidClickHostOrigin(origin) || isValidRedeFlixOrigin(origin)

}
