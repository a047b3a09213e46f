/*
 * Runs a periodic background job that polls a server for user notifications and catalog releases
 * and posts them as system notifications, plus a once-a-day local reminder when stored access has
 * ended. doWork runs the reminder check first, then the catalog feed sync, then the user
 * notification fetch. It returns the catalog sync's result unless the notification request gets a
 * server error. All progress lives in one private SharedPreferences file: seen ids, an ETag, a
 * clear time, the catalog version and a serialized novelty state that observeLocalCatalog reads
 * and writes. schedule enqueues the work, and calling it again keeps the existing schedule.
 */
package com.lormefen.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LormefenNotificationWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    /**
     * Returns retry only on a 5xx from the notification endpoint or when the catalog sync asked
     * for it. 304, 401, other non-200 codes, parse errors and exceptions all fall back to the
     * catalog result.
     */
    override fun doWork(): Result {
        // Without the notification permission on Android 13 and later, the run succeeds at once
        // and skips the reminder, catalog sync and polling, so nothing is fetched or recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.success()
        }

        val preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The reminder check swallows its own exceptions, so it cannot abort the polling that
        // follows.
        checkLocalTrialRemarketing(preferences)
        
        // --- POLLING DE LANÇAMENTOS DO CATÁLOGO ---
        val catalogResult = checkPublicCatalogReleases(preferences)

        // Reuses the WebView session cookie for the origin, so the request is made as the
        // signed-in user. With no cookie the header is left off, and a 401 answer ends the run
        // quietly.
        val cookie = CookieManager.getInstance().getCookie(LORMEFEN_ORIGIN).orEmpty()
        val connection = URL("$LORMEFEN_ORIGIN/api/user/notifications").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            if (cookie.isNotBlank()) connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("User-Agent", "LormeFen-Android-Background/1.0")
            // A stored ETag lets the server answer 304, which skips parsing and showing entirely.
            preferences.getString(KEY_ETAG, null)?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("If-None-Match", it)
            }

            val status = connection.responseCode
            if (status == 304 || status == 401) return catalogResult
            if (status != 200) return if (status in 500..599) Result.retry() else catalogResult

            val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            val notifications = json.optJSONArray("notifications")
            // The later of the server and local clear times wins: server 1000 and local 1500 gives
            // 1500. A missing value counts as 0.
            val serverClearedAt = json.optLong("clearedAt", 0)
            val localClearedAt = preferences.getLong(KEY_CLEARED_AT_MS, 0)
            val effectiveClearedAt = maxOf(serverClearedAt, localClearedAt)

            // Copied into a new mutable set, because the set returned by SharedPreferences must
            // not be changed in place.
            val shownIds = preferences.getStringSet(KEY_SHOWN_NOTIFICATION_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
            val isInitialized = preferences.getBoolean(KEY_IS_INITIALIZED, false)

            // Initial sync to respect "Clear All": if never initialized, mark everything as shown and save current time as clearedAt.
            if (shownIds.isEmpty() && !isInitialized) {
                if (notifications != null) {
                    for (index in 0 until notifications.length()) {
                        val item = notifications.optJSONObject(index) ?: continue
                        val id = item.optString("id")
                        if (id.isNotBlank()) shownIds.add(id)
                    }
                }
                // effectiveClearedAt was read before this block. On this first run every listed id
                // is already in shownIds, so nothing is posted, and the new clear time only takes
                // effect from the next run.
                preferences.edit()
                    .putStringSet(KEY_SHOWN_NOTIFICATION_IDS, shownIds)
                    .putBoolean(KEY_IS_INITIALIZED, true)
                    .putLong(KEY_CLEARED_AT_MS, System.currentTimeMillis())
                    .apply()
            }

            val candidates = mutableListOf<JSONObject>()
            if (notifications != null) {
                for (index in 0 until notifications.length()) {
                    val item = notifications.optJSONObject(index) ?: continue
                    // Release-type entries are skipped here; catalog releases come through
                    // checkPublicCatalogReleases instead.
                    if (item.optString("type") == "release") continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue

                    // 1. Se já mostrou antes, não repete
                    if (shownIds.contains(id)) continue

                    // 2. Verifica se foi criada depois do 'Limpar Tudo'
                    val createdAtStr = item.optString("createdAt")
                    // Parses only the first 19 characters as UTC seconds, which drops any fraction
                    // or zone suffix. A blank or malformed value yields 0.
                    val createdTime = runCatching {
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                        format.timeZone = TimeZone.getTimeZone("UTC")
                        format.parse(createdAtStr.take(19))?.time ?: 0L
                    }.getOrDefault(0L)

                    // Keeps an item when no clear time exists, when its time is unknown, or when
                    // it is newer than the clear. For example, with a clear time of 1000, an item
                    // created at 1500 is kept and one created at 900 is dropped.
                    if (effectiveClearedAt <= 0 || createdTime <= 0 || createdTime > effectiveClearedAt) {
                        candidates += item
                    }
                }
            }

            // The ETag is stored once the body has parsed, before any notification is posted.
            connection.getHeaderField("ETag")?.let {
                preferences.edit().putString(KEY_ETAG, it).apply()
            }

            if (candidates.isEmpty()) return catalogResult

            // Candidates keep server order. Those past the fifth are not added to shownIds, so a
            // later run that reads the list can still show them.
            for (item in candidates.take(5)) { // Limit to 5 per run
                val id = item.optString("id")
                val rawImage = item.optString("imageUrl")
                // Only https or root-relative image paths are used, and root-relative ones get the
                // origin prefix. Anything else shows no image.
                val image = when {
                    rawImage.startsWith("https://") -> rawImage
                    rawImage.startsWith("/") -> "$LORMEFEN_ORIGIN$rawImage"
                    else -> null
                }
                val rawLink = item.optString("link", "/notifications")
                // Relative links are resolved against the local portal origin.
                val link = when {
                    rawLink.startsWith("https://") || rawLink.startsWith("http://127.0.0.1") -> rawLink
                    else -> "http://127.0.0.1:8080" + if (rawLink.startsWith("/")) rawLink else "/$rawLink"
                }
                // The id's hashCode is the system notification id, so the same server id always
                // reuses one notification slot.
                LormefenNotificationManager.init(applicationContext)
                LormefenNotificationManager.showNotification(
                    applicationContext,
                    item.optString("title", "LormeFen"),
                    item.optString("message", "Você tem uma nova atualização no LormeFen."),
                    image,
                    link,
                    id.hashCode()
                )
                shownIds.add(id)
            }

            // The stored set comes back in no set order, so the ids the server still returns are the
            // ones kept when it is trimmed.
            val returnedIds = notifications?.let { list -> (0 until list.length()).map { list.optJSONObject(it)?.optString("id") } }.orEmpty().toSet()
            // sortedBy on a Boolean puts ids the server no longer returns first, so takeLast(200)
            // drops those first. For example, 250 stored ids with 30 still returned keeps those 30
            // plus 170 others.
            preferences.edit()
                .putStringSet(KEY_SHOWN_NOTIFICATION_IDS, shownIds.sortedBy { it in returnedIds }.takeLast(200).toSet())
                .putBoolean(KEY_IS_INITIALIZED, true)
                .apply()
            return catalogResult
        } catch (e: Exception) {
            return catalogResult
        } finally {
            // Runs on every return path, including the early status returns.
            connection.disconnect()
        }
    }

    /**
     * Fetches the manifest and downloads the snapshot only when the manifest version differs from
     * the stored one. It then validates the snapshot, passes its items to observeLocalCatalog and
     * records the version. Any exception, including a failed check, yields retry.
     */
    private fun checkPublicCatalogReleases(preferences: SharedPreferences): Result {
        return try {
            val manifest = readJson(URL("$LORMEFEN_ORIGIN/api/catalog-feed/manifest"))
            val version = manifest.optString("version")
            // A blank or unchanged version ends with success and no download.
            if (version.isBlank() || version == preferences.getString("catalog_version_v2", "")) return Result.success()
            // snapshotUrl may be relative and is resolved against the origin. The check rejects a
            // snapshot on another host or port.
            val snapshotUrl = URL(URL(LORMEFEN_ORIGIN), manifest.getString("snapshotUrl"))
            check(snapshotUrl.host == URL(LORMEFEN_ORIGIN).host && snapshotUrl.port == URL(LORMEFEN_ORIGIN).port)
            val snapshot = readJson(snapshotUrl)
            // If the snapshot version differs from the manifest version, this throws, nothing is
            // stored and the run retries.
            check(snapshot.optString("version") == version)
            val items = snapshot.getJSONArray("allSummary")
            // baseline is true only when no catalog version has been stored yet.
            observeLocalCatalog(applicationContext, items, preferences.getString("catalog_version_v2", "").isNullOrBlank())
            // The version is committed only after observeLocalCatalog returns, so a failure there
            // keeps the old version and the next run downloads again. This also marks incoming
            // sync as initialized, whatever observeLocalCatalog wrote.
            preferences.edit()
                .putString("catalog_version_v2", version)
                .putBoolean("catalog_incoming_initialized_v2", true)
                .putString("catalog_items_v2", items.toString())
                .commit()
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    /**
     * Throws IllegalStateException on any status other than 200; checkPublicCatalogReleases turns
     * that into a retry.
     */
    private fun readJson(url: URL): JSONObject {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "LormeFen-Android-Background/1.0")
        try {
            check(connection.responseCode == 200)
            return JSONObject(BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts at most one reminder per local calendar day, from 19:00 on, when the stored access end
     * time has passed or the plan status reads expired.
     */
    private fun checkLocalTrialRemarketing(preferences: SharedPreferences) {
        try {
            val calendar = java.util.Calendar.getInstance()
            val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
            if (hour < 19) return // Só verifica e envia após as 19:00 (horário local)
            
            val todayDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val lastDateStr = preferences.getString("last_remarketing_date", "")
            if (lastDateStr == todayDateStr) return // Já notificou hoje. Evita repetição (1 vez ao dia).
            
            // Session details come from a separate preferences file, not the sync file.
            val authPrefs = applicationContext.getSharedPreferences("lormefen_auth_session", Context.MODE_PRIVATE)
            val email = authPrefs.getString("session_email", "") ?: ""
            
            // Conta excluída do lembrete
            if (email.equals("admin@account.example", ignoreCase = true)) return
            
            val accessEndsAt = authPrefs.getString("access_ends_at", "") ?: ""
            val planStatus = authPrefs.getString("plan_status", "active") ?: ""
            val nowMs = System.currentTimeMillis()
            
            // On API 26 and later the value must be a full ISO-8601 instant. Older versions parse
            // the first 19 characters in the device time zone. Blank or bad input gives 0.
            val endMs = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Instant.parse(accessEndsAt).toEpochMilli()
                } else {
                    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    format.parse(accessEndsAt.take(19))?.time ?: 0L
                }
            }.getOrDefault(0L)
            
            // An endMs of 0 falls outside 1..nowMs, so an unreadable end time counts as expired
            // only through planStatus.
            val isExpired = (endMs in 1..nowMs) || planStatus == "expired"
            
            if (isExpired) {
                LormefenNotificationManager.init(applicationContext)
                // A fixed notification id means a new reminder replaces an earlier one instead of
                // stacking.
                LormefenNotificationManager.showNotification(
                    applicationContext,
                    "⏰ Seu teste de 24 horas terminou!",
                    "Garanta seu plano no LormeFen para continuar assistindo aos seus filmes e séries favoritos sem interrupções.",
                    null,
                    "http://127.0.0.1:8080/settings",
                    190024
                )
                // The date is recorded only after posting, so on an evening when access has not
                // ended, later runs check again.
                preferences.edit().putString("last_remarketing_date", todayDateStr).apply()
            }
        } catch (e: Exception) {
            // Silencioso
        }
    }

    companion object {
        private const val WORK_NAME = "lormefen-background-notifications"
        private const val PREFERENCES = "lormefen_notification_sync"
        /**
         * The getter reads the system property on every access and falls back to the default when
         * it is unset.
         */
        private val LORMEFEN_ORIGIN get() = System.getProperty("lormefen.origin", "http://203.0.113.10:8080")
        private const val KEY_LAST_ID = "last_id"
        private const val KEY_LAST_CREATED_AT = "last_created_at"
        private const val KEY_ENABLED_AT = "enabled_at"
        private const val KEY_CATALOG_INITIALIZED = "catalog_initialized"
        private const val KEY_ETAG = "etag"
        private const val KEY_LAST_CATALOG_ID = "last_catalog_id"
        private const val KEY_LAST_CATALOG_CREATED_AT = "last_catalog_created_at"
        private const val KEY_SHOWN_NOTIFICATION_IDS = "shown_notification_ids"
        private const val KEY_IS_INITIALIZED = "is_initialized"
        private const val KEY_CLEARED_AT_MS = "cleared_at_ms"
        private const val KEY_SHOWN_CATALOG_IDS = "shown_catalog_ids"

        @Synchronized
        fun observeLocalCatalog(context: Context, items: JSONArray, baseline: Boolean = false): JSONObject {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // Missing or malformed stored state parses to null.
            val storedState = runCatching { JSONObject(preferences.getString("catalog_novelty_v2", "").orEmpty()) }.getOrNull()
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val now = formatter.format(Date())
            // With no stored state, a first state is derived from the bundled catalog asset with
            // baseline forced to true.
            val state = storedState ?: run {
                val bundledItems = context.assets.open("www/api/data/catalog-index.json").bufferedReader().use {
                    JSONObject(it.readText()).getJSONArray("allSummary")
                }
                CatalogNovelty.observe(null, bundledItems, true, now).state
            }
            val incomingInitialized = preferences.getBoolean("catalog_incoming_initialized_v2", false)
            val firstRunBaseline = baseline || !incomingInitialized
            // The flag written below stays false only for a forced baseline: uninitialized with
            // baseline false writes true, and with baseline true it writes false.
            val observation = CatalogNovelty.observe(state, items, firstRunBaseline, now)
            // Stays uninitialized when only a forced baseline ran before the first incoming sync.
            check(preferences.edit()
                .putString("catalog_novelty_v2", observation.state.toString())
                .putBoolean("catalog_incoming_initialized_v2", incomingInitialized || !baseline)
                .commit())
            // Notifications are posted only after the checked commit succeeds; a failed write
            // throws first, so nothing is shown.
            for (notification in observation.added) {
                LormefenNotificationManager.init(context)
                LormefenNotificationManager.showNotification(
                    context,
                    notification.getString("title"),
                    notification.getString("message"),
                    notification.optString("imageUrl").takeIf { it.startsWith("http") },
                    "http://127.0.0.1:8080${notification.getString("link")}",
                    notification.getString("id").hashCode()
                )
            }
            return localCatalogNotifications(context)
        }

        /**
         * Reads without taking the lock. Malformed stored JSON falls back to empty arrays.
         */
        fun localCatalogNotifications(context: Context): JSONObject {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val state = runCatching { JSONObject(preferences.getString("catalog_novelty_v2", "").orEmpty()) }.getOrNull()
            return JSONObject()
                .put("notifications", state?.optJSONArray("notifications") ?: JSONArray())
                .put("items", runCatching { JSONArray(preferences.getString("catalog_items_v2", "[]")) }.getOrDefault(JSONArray()))
        }

        /**
         * KEEP leaves an already enqueued periodic job untouched, so calling this on every start
         * does not reset its timer. Fifteen minutes is the WorkManager minimum period.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<LormefenNotificationWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
