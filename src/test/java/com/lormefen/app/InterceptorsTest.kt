package com.lormefen.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    private val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val media = byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(5000) { it.toByte() }
    private lateinit var activity: MainActivity
    private val origin get() = "http://127.0.0.1:${server.address.port}"

    @Before fun setUp() {
        server.createContext("/media.mp4") { exchange ->
            val status = if (hits.incrementAndGet() == 1) 503 else 200
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.responseHeaders.add("Retry-After", "0")
            exchange.sendResponseHeaders(status, if (status == 200) media.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(media)
            exchange.close()
        }
        server.createContext("/down.mp4") { exchange ->
            hits.incrementAndGet()
            exchange.sendResponseHeaders(503, -1)
            exchange.close()
        }
        server.createContext("/live/canal/index.m3u8") { exchange ->
            val playlist = "#EXTM3U\n#EXTINF:2,\nseg1.ts\n".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.sendResponseHeaders(200, playlist.size.toLong())
            exchange.responseBody.write(playlist)
            exchange.close()
        }
        server.start()
        activity = TestHost.launch().get()
    }

    @After fun tearDown() {
        server.stop(0)
        TestHost.stopWorkManager()
    }

    private fun intercept(url: String) = shadowOf(TestHost.webView(activity)).webViewClient
        .shouldInterceptRequest(TestHost.webView(activity), TestHost.request(url))

    @Test fun localStreamRetriesATemporaryStatusThenServesTheBytesWithTheirType() {
        val response = intercept("http://127.0.0.1:8080/api/stream?session=s1&url=$origin/media.mp4")!!
        assertEquals("video/mp4", response.mimeType)
        assertArrayEquals(media, response.data.use { it.readBytes() })
        assertEquals(2, hits.get())
    }

    @Test fun closingTheSessionStopsItsRetries() {
        val pending = CompletableFuture.supplyAsync { intercept("http://127.0.0.1:8080/api/stream?session=s2&url=$origin/down.mp4") }
        TestHost.waitUntil(5_000) { hits.get() > 0 }
        assertEquals(204, intercept("http://127.0.0.1:8080/api/stream/close?session=s2")!!.statusCode)
        assertEquals(204, pending.get(5, TimeUnit.SECONDS)!!.statusCode)
        Thread.sleep(1500)
        assertEquals(1, hits.get())
    }

    @Test fun channelPlaylistServedAsTextGetsTheHlsType() {
        assertEquals(null, intercept("$origin/live/canal/index.m3u8"))
        activity.playbackNavigation.updatePage("http://127.0.0.1:8080/player-channel/globo")
        val response = intercept("$origin/live/canal/index.m3u8")!!
        assertEquals("application/vnd.apple.mpegurl", response.mimeType)
        assertEquals("#EXTM3U\n#EXTINF:2,\nseg1.ts\n", response.data.use { String(it.readBytes()) })
    }

    @Test fun episodesRouteAnswersTheInventoryJson() {
        val response = intercept("http://127.0.0.1:8080/api/episodes?contentId=megaembed-series-1&tmdbId=0123&season=1&providers=megaembed")!!
        assertEquals("application/json", response.mimeType)
        val json = JSONObject(response.data.use { String(it.readBytes()) })
        assertEquals(0, json.getJSONArray("episodes").length())
        assertEquals("unconfirmed", json.getString("inventoryStatus"))
    }
}
