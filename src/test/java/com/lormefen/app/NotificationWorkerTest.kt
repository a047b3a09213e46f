package com.lormefen.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lormefen.stubs.NotificationBackendStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val data: File = Files.createTempDirectory("backend").toFile()
    private val backend = NotificationBackendStub(data)
    private val zone = TimeZone.getDefault()
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        System.setProperty("lormefen.origin", backend.start().origin)
        TimeZone.setDefault(localHour(12))
        serve(JSONArray(), JSONArray().put(series(1, 2, 3)))
    }

    @After fun tearDown() {
        backend.stop()
        System.clearProperty("lormefen.origin")
        TimeZone.setDefault(zone)
    }

    private fun localHour(hour: Int): TimeZone {
        val offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12
        return TimeZone.getTimeZone("GMT%+d".format(offset))
    }

    private fun series(vararg episodes: Int) = JSONObject().put("id", "megaembed-series-1399").put("tmdbId", "1399")
        .put("type", "series").put("title", "Dark").put("episodeInventory", JSONObject().put("1", JSONArray(episodes.toList())))

    private fun notice(id: String, type: String = "reply", createdAt: String = Instant.now().plusSeconds(60).toString()) =
        JSONObject().put("id", id).put("type", type).put("title", "T $id").put("message", "M").put("createdAt", createdAt)

    private fun serve(notifications: JSONArray, catalog: JSONArray, clearedAt: Long = 0) {
        File(data, "notifications.json").writeText(JSONObject().put("notifications", notifications).put("clearedAt", clearedAt).toString())
        File(data, "catalog.json").writeText(JSONObject().put("allSummary", catalog).toString())
    }

    private fun run(expectedTotal: Int) {
        val worker = TestListenableWorkerBuilder.from(context, LormefenNotificationWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        TestHost.waitUntil { posted.size() >= expectedTotal }
        Thread.sleep(200)
        assertEquals(expectedTotal, posted.size())
    }

    private fun titles() = posted.allNotifications.map { it.extras.getString("android.title") }.toSet()

    @Test fun firstSyncIsABaselineThenNewTitleEpisodeAndNoticeEachPostOnce() {
        serve(JSONArray().put(notice("old")), JSONArray().put(series(1, 2, 3)))
        run(0)
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(data, "covers").mkdirs()
        File(data, "covers/n1.png").writeBytes(cover.toByteArray())
        val movie = JSONObject().put("id", "megaembed-movie-550").put("tmdbId", "550").put("type", "movie").put("title", "Clube da Luta")
        serve(JSONArray().put(notice("old")).put(notice("n1").put("imageUrl", "/covers/n1.png")), JSONArray().put(series(1, 2, 3, 4)).put(movie))
        run(3)
        assertEquals(setOf("Novo no LormeFen: Clube da Luta", "Novo episódio: Dark", "T n1"), titles())
        TestHost.waitUntil { posted.getNotification("n1".hashCode()).getLargeIcon() != null }
        assertNotNull(posted.getNotification("n1".hashCode()).getLargeIcon())
        run(3)
    }

    @Test fun userNoticesSkipReleasesAndClearedOnesAndPostAtMostFive() {
        val clearedAt = Instant.now().toEpochMilli()
        context.getSharedPreferences("lormefen_notification_sync", Context.MODE_PRIVATE).edit()
            .putBoolean("is_initialized", true).commit()
        val notices = JSONArray().put(notice("release", type = "release"))
            .put(notice("cleared", createdAt = Instant.ofEpochMilli(clearedAt - 60_000).toString()))
        (1..6).forEach { notices.put(notice("n$it")) }
        serve(notices, JSONArray().put(series(1, 2, 3)), clearedAt)
        run(5)
        assertEquals((1..5).map { "T n$it" }.toSet(), titles())
    }

    @Test fun idsTheServerStillReturnsStayShownWhenTheRecordIsTrimmed() {
        val returned = (1..150).map { "n$it" }
        context.getSharedPreferences("lormefen_notification_sync", Context.MODE_PRIVATE).edit().putBoolean("is_initialized", true)
            .putStringSet("shown_notification_ids", (returned + (1..100).map { "gone$it" }).toSet()).commit()
        serve(JSONArray((returned + "new").map { notice(it) }), JSONArray().put(series(1, 2, 3)))
        run(1)
        serve(JSONArray((returned + "new" + "newer").map { notice(it) }), JSONArray().put(series(1, 2, 3)))
        run(2)
    }

    @Test fun trialReminderPostsOnceADayAfterSevenForAnyAccountButTheExcludedOne() {
        val auth = context.getSharedPreferences("lormefen_auth_session", Context.MODE_PRIVATE)
        auth.edit().putString("plan_status", "expired").putString("session_email", "ADMIN@account.example").commit()
        TimeZone.setDefault(localHour(21))
        run(0)
        auth.edit().putString("session_email", "user@example.org").commit()
        TimeZone.setDefault(localHour(18))
        run(0)
        TimeZone.setDefault(localHour(21))
        run(1)
        assertNotNull(posted.getNotification(190024))
        run(1)
    }

    @Test fun catalogRunsMergeAndLatestEpisode() {
        val now = "2026-12-16T00:00:00.000Z"
        val first = CatalogNovelty.observe(null, JSONArray().put(series(1, 2, 3, 4, 7)), true, now)
        assertEquals("1-4,7", first.state.getJSONObject("known").getJSONObject("series:1399").getJSONObject("inventory").getString("1"))
        val second = CatalogNovelty.observe(first.state, JSONArray().put(series(1, 2, 3, 4, 5, 7)), false, now)
        assertEquals("Temporada 1, episódio 5 disponível.", second.added.single().getString("message"))
        assertEquals("1-5,7", second.state.getJSONObject("known").getJSONObject("series:1399").getJSONObject("inventory").getString("1"))
        assertEquals("/details/series/megaembed-series-1399", second.added.single().getString("link"))
        val newer = series(8).apply { getJSONObject("episodeInventory").put("2", JSONArray().put(1)) }
        val third = CatalogNovelty.observe(second.state, JSONArray().put(newer), false, now)
        assertEquals("Temporada 2, episódio 1 disponível.", third.added.single().getString("message"))
        assertEquals(2, third.state.getJSONArray("notifications").length())
        assertEquals(0, CatalogNovelty.observe(third.state, JSONArray().put(newer), false, now).added.size)
    }
}
