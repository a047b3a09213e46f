package com.lormefen.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        listOf("/down.mp4" to 503, "/gone.mp4" to 404).forEach { (path, status) ->
            server.createContext(path) { exchange ->
                hits.incrementAndGet()
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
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

    @Test fun aStatusThatIsNotTemporaryFailsAtOnce() {
        val answer = CompletableFuture.supplyAsync { intercept("http://127.0.0.1:8080/api/stream?session=s3&url=$origin/gone.mp4") }
        assertNull(answer.get(5, TimeUnit.SECONDS))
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

        val page = """<script>var tmdbId = "1399"; var mediaType = "tv"; var sources = [{file: 'a.m3u8'}]; jwplayer('p').setup({});
            var megaSeasonEpisodes = [{"season":1,"epi_num":1},{"season":1,"epi_num":2}];</script>""".toByteArray()
        server.createContext("/embed/") { exchange ->
            val moved = exchange.requestURI.host == "mgeb.space"
            if (moved) exchange.responseHeaders.add("Location", "https://mgeb.cc/embed/1399/1/1")
            exchange.sendResponseHeaders(if (moved) 301 else 200, if (moved) -1 else page.size.toLong())
            if (!moved) exchange.responseBody.write(page)
            exchange.close()
        }
        ProviderDomainManager.learnFromPage("https://mgeb.space/", String(page), ProviderDomainManager.revisionForUrl("https://mgeb.space/"))
        httpsProxy = server.address
        try {
            val listed = intercept("http://127.0.0.1:8080/api/episodes?contentId=megaembed-series-1399&tmdbId=1399&season=1&providers=megaembed")!!
            assertEquals(2, JSONObject(listed.data.use { String(it.readBytes()) }).getJSONArray("episodes").length())
            assertEquals("https://mgeb.cc", ProviderDomainManager.getMegaEmbedActiveOrigin())
        } finally { httpsProxy = null }
    }

    companion object {
        /** While set, https requests go in plain text through this HTTP proxy, so mirror names reach the test's server. */
        @Volatile private var httpsProxy: InetSocketAddress? = null

        init {
            val handler = URL::class.java.getDeclaredField("handler").apply { isAccessible = true }
            val open = URLStreamHandler::class.java.getDeclaredMethod("openConnection", URL::class.java, Proxy::class.java)
                .apply { isAccessible = true }
            val http = handler.get(URL("http://h"))
            val https = handler.get(URL("https://h"))
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun getDefaultPort() = 443
                    override fun openConnection(url: URL) = (httpsProxy?.let { open.invoke(http, url, Proxy(Proxy.Type.HTTP, it)) }
                        ?: open.invoke(https, url, Proxy.NO_PROXY)) as URLConnection
                }
            }
        }
    }
}
