/*
 * Tests the playback helpers with plain JUnit and no Android runtime. It covers retry and
 * cancellation in PlaybackRecovery together with PlaybackSessions, the per-session close rules, a
 * two-source quarantine probe bound by one deadline, Streamtape link evaluation, container
 * detection from leading bytes or MIME type, MP4 and Matroska metadata parsing, and duration and
 * evidence scoring. The metadata test builds its inputs byte by byte with the private helpers u32,
 * box, tag, ebml and track. The executor direct runs each task on the calling thread.
 */
package com.lormefen.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackCallsTest {
    private val direct = Executor { it.run() }

    /**
     * The first attempt throws a temporary failure that asks for 1,500 ms, and the second returns
     * "ok".
     */
    @Test fun recoveryRetriesWithBackoffAndRetryAfter() {
        val sessions = PlaybackSessions()
        val attempts = AtomicInteger()
        val waiting = CompletableFuture<Pair<Boolean, Boolean>>()
        val started = System.nanoTime()
        val result = PlaybackRecovery.run("s", sessions, direct) {
            if (attempts.incrementAndGet() == 1) throw TemporaryPlaybackFailure(retryAfterMs = 1_500)
            "ok"
        }
        // Captured right after run returns: the test expects the session to be recovering with no
        // active discovery, so the retry is still pending.
        waiting.complete(sessions.isRecovering("s") to sessions.hasActiveDiscovery("s"))
        assertEquals("ok", result.get(5, TimeUnit.SECONDS))
        // The elapsed time of at least 1,500 ms shows that the retry honoured the requested delay.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) >= 1_500)
        assertEquals(true to false, waiting.get())
        assertFalse(sessions.isRecovering("s"))

        // A non-temporary exception is not retried; the future fails with it as the cause.
        val failed = PlaybackRecovery.run("s", sessions, direct) { throw IllegalStateException("bad") }
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IllegalStateException)
        val blank = AtomicInteger()
        // With the blank session id "", await returns null after exactly one attempt, so no retry
        // takes place.
        assertNull(PlaybackRecovery.await("", sessions) { blank.incrementAndGet(); throw TemporaryPlaybackFailure() })
        assertEquals(1, blank.get())
    }

    /**
     * The retry is pending when the session closes, so the result completes with null.
     */
    @Test fun closedSessionCompletesWithNullAndCancelsItsRetry() {
        val sessions = PlaybackSessions()
        val attempts = AtomicInteger()
        val result = PlaybackRecovery.run("s", sessions, direct) { attempts.incrementAndGet(); throw TemporaryPlaybackFailure() }
        sessions.close("s")
        assertNull(result.get(1, TimeUnit.SECONDS))
        // Waits 1.3 seconds and then checks that the pending retry never ran a second attempt.
        Thread.sleep(1_300)
        assertEquals(1, attempts.get())
        // Once the id is closed, run completes with null and the block's "late" result is not
        // delivered.
        assertNull(PlaybackRecovery.run("s", sessions, direct) { "late" }.get())
    }

    @Test fun temporaryStatusesTransportErrorsAndRetryAfter() {
        assertEquals(listOf(408, 425, 429, 500, 503, 599), (100..600).filter(PlaybackRecovery::temporaryStatus).filter { it < 500 || it in setOf(500, 503, 599) })
        assertFalse(PlaybackRecovery.temporaryStatus(501) || PlaybackRecovery.temporaryStatus(505) || PlaybackRecovery.temporaryStatus(404))
        // A plain IOException is retryable, but a malformed URL, a TLS handshake failure and a
        // non-IO exception are not.
        assertTrue(PlaybackRecovery.temporaryTransport(IOException("reset")))
        assertFalse(PlaybackRecovery.temporaryTransport(MalformedURLException()))
        assertFalse(PlaybackRecovery.temporaryTransport(SSLHandshakeException("x")))
        assertFalse(PlaybackRecovery.temporaryTransport(IllegalStateException()))
        // A delay in seconds is trimmed and converted to milliseconds, so " 5 " gives 5,000, while
        // a negative value and null both give 0.
        assertEquals(5_000L, PlaybackRecovery.retryAfter(" 5 "))
        assertEquals(0L, PlaybackRecovery.retryAfter("-3"))
        assertEquals(0L, PlaybackRecovery.retryAfter(null))
        // An HTTP date 30 seconds ahead must give 28,000 to 30,000 ms, which allows for the
        // format's whole-second precision and the time the test takes to run.
        val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().plusSeconds(30))
        assertTrue(PlaybackRecovery.retryAfter(date) in 28_000L..30_000L)
    }

    @Test fun sessionCloseSemantics() {
        val sessions = PlaybackSessions()
        // openConnection does not connect, so registering this connection makes no network
        // traffic.
        val connection = URL("http://127.0.0.1:9/").openConnection() as HttpURLConnection
        sessions.register("s", connection)
        val closed = AtomicInteger()
        val unregister = sessions.whenClosed("s") { closed.incrementAndGet() }
        sessions.whenClosed("s") { closed.incrementAndGet() }
        unregister()
        val discovery = CompletableFuture<Unit>()
        val tracked = sessions.trackDiscovery("s", discovery)
        assertTrue(sessions.isDiscovering("s"))
        sessions.close("s")
        assertEquals(1, closed.get())
        assertFalse(sessions.isActive("s") || sessions.isDiscovering("s"))
        // A callback added after the close runs at once, which raises the count to 2.
        sessions.whenClosed("s") { closed.incrementAndGet() }
        assertEquals(2, closed.get())
        // Reusing a closed id for a connection throws instead of registering it.
        assertThrows(InterruptedIOException::class.java) { sessions.register("s", connection) }
        discovery.complete(Unit)
        assertTrue(tracked.isDone)
        // Closing the blank id has no effect, and the blank id still reports as active.
        sessions.close("")
        assertTrue(sessions.isActive(""))
    }

    /**
     * Arguments are the shared deadline in milliseconds, two source suppliers and a cancel
     * callback.
     */
    @Test fun quarantineProbeWaitsForBothWithinOneDeadline() {
        val both = testQuarantineSources(1_000, { "click" }, { "mega" }) {}
        assertEquals(QuarantineProbeResult("click", "mega", true, true), both)
        assertFalse(both.incomplete)
        val interrupted = CountDownLatch(1)
        val cancelled = AtomicInteger()
        // The first source fails at once, and the second sleeps well past the 300 ms deadline.
        val hung = testQuarantineSources(300, { throw IOException("down") }, {
            try { Thread.sleep(10_000); "late" } catch (e: InterruptedException) { interrupted.countDown(); throw e }
        }) { cancelled.incrementAndGet() }
        // The expected values show both values as null, the first source as finished and the
        // second as unfinished. The test also expects the sleeping worker to be interrupted and
        // the cancel callback to run exactly once.
        assertEquals(QuarantineProbeResult<String?>(null, null, true, false), hung)
        assertTrue(hung.incomplete)
        assertTrue(interrupted.await(2, TimeUnit.SECONDS))
        assertEquals(1, cancelled.get())
    }

    @Test fun streamtapeLinkEvaluatesTheLastValidAssignment() {
        val page = "https://streamtape.com/e/abc"
        // Each expression becomes one robotlink innerHTML assignment line, so several expressions
        // give several assignments in order.
        fun link(vararg expressions: String) = StreamtapeLink.mediaUrl(
            expressions.joinToString("\n") { "document.getElementById('robotlink').innerHTML = $it;" }, page)
        // "XXeo?id=1".substring(2) gives "eo?id=1", which completes "get_video?id=1". substring(4,
        // 1) swaps its bounds as in JavaScript and gives "bcd". The protocol-relative result gets
        // https, and stream=1 is appended.
        assertEquals("https://streamtape.com/get_video?id=1&token=bcd&stream=1",
            link("'//streamtape.com/get_vid' + 'XXeo?id=1'.substring(2) + '&token=' + ('abcdef').substring(4, 1)"))
        // The last assignment names a host that is not accepted, so the last valid one, id=2, is
        // used.
        assertEquals("https://streamtape.com/get_video?id=2&stream=1",
            link("'//streamtape.com/get_video?id=1'", "'//streamtape.com/get_video?id=2'", "'//evil.example/get_video?id=3'"))
        // A tapecontent subdomain keeps its own host, and the existing stream=0 is rewritten to 1
        // in place, so x=2 stays after it.
        assertEquals("https://a.tapecontent.net/get_video?id=1&stream=1&x=2",
            link("'https://a.tapecontent.net/get_video?id=1&stream=0&x=2'"))
        // A negative start clamps to 0 and an end past the length clamps to the length, leaving
        // "/get_video", which is resolved against the page origin.
        assertEquals("https://streamtape.com/get_video?stream=1", link("'/get_video'.substring(-4, 99)"))
        // HTML-escaped ampersands are decoded before the query is rebuilt.
        assertEquals("https://streamtape.com/get_video?id=Q9&expires=17&ip=AB&token=tK9m&stream=1",
            link("'//streamtape.com/get_video?id=Q9&amp;expires=17&amp;ip=AB&amp;token=tK9m'"))
        // The cases yielding null are a host that only ends in the accepted name, a path other
        // than get_video, and an expression with an unknown identifier.
        assertNull(link("'//xstreamtape.com/get_video?id=1'"))
        assertNull(link("'//streamtape.com/other?id=1'"))
        assertNull(link("'//streamtape.com/get_video?id=1' + x"))
    }

    @Test fun containerFromFirstBytesAndHlsMedia() {
        // Passes the whole array as the available length, with an optional MIME type.
        fun detect(head: ByteArray, type: String = "") = MediaContainer.detect(head, head.size, type)
        val ebml = byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte())
        // A byte-order mark and a blank line before the playlist header still give "hls".
        assertEquals("hls", detect("\uFEFF\n#EXTM3U\n".toByteArray()))
        assertEquals("mp4", detect(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray()))
        assertEquals("webm", detect(ebml + "\u0042\u0082webm".toByteArray()))
        assertEquals("mkv", detect(ebml + "\u0042\u0082matroska".toByteArray()))
        // The head "data" matches no signature, so the MIME type decides, and parameters after ";"
        // are ignored. "video/x-msvideo" gives its subtype, while the HLS and text types give
        // null.
        mapOf("video/mp2t" to "mpegts", "video/quicktime" to "mov", "audio/mp4" to "mp4", "video/x-matroska" to "mkv",
            "video/webm; codecs=vp9" to "webm", "video/x-msvideo" to "x-msvideo", "application/x-mpegURL" to null, "text/plain" to null)
            .forEach { (type, format) -> assertEquals(type, format, detect("data".toByteArray(), type)) }
        assertTrue(MediaContainer.hasHlsMedia("#EXTM3U\n#EXTINF:4,\nseg1.ts\n"))
        assertTrue(MediaContainer.hasHlsMedia("#EXTM3U\n#EXT-X-PART:DURATION=1,URI=\"p1.mp4\""))
        assertTrue(MediaContainer.hasHlsMedia("#EXTM3U\n#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=1,URI=\"i.m3u8\""))
        assertFalse(MediaContainer.hasHlsMedia("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PART:DURATION=1\n"))
    }

    /**
     * Big-endian, which is ByteBuffer's default byte order.
     */
    private fun u32(value: Long) = ByteBuffer.allocate(4).putInt(value.toInt()).array()
    private fun box(type: String, vararg payload: ByteArray): ByteArray {
        val body = payload.fold(ByteArray(0)) { all, part -> all + part }
        // The size includes the 8-byte header. ISO-8859-1 keeps a type such as "©nam" at exactly
        // four bytes.
        return u32(8L + body.size) + type.toByteArray(Charsets.ISO_8859_1) + body
    }
    /**
     * Builds an item whose inner "data" box has a size of 16 plus the text length, followed by two
     * words, 1 and 0, and then the text. Only ASCII text fits this size formula.
     */
    private fun tag(type: String, text: String) = box(type, u32(16L + text.length) + "data".toByteArray() + u32(1) + u32(0) + text.toByteArray())
    private fun ebml(id: Int, vararg payload: ByteArray): ByteArray {
        val body = payload.fold(ByteArray(0)) { all, part -> all + part }
        val idBytes = ByteBuffer.allocate(4).putInt(id).array().dropWhile { it == 0.toByte() }.toByteArray()
        // Leading zero id bytes are dropped, and the size is a single byte 0x80 or the body
        // length, so a body must stay below 128 bytes.
        return idBytes + byteArrayOf((0x80 or body.size).toByte()) + body
    }
    /**
     * A track entry with a one-byte type and a video element holding two-byte width and height.
     */
    private fun track(type: Int, width: Int, height: Int) = ebml(0xae, ebml(0x83, byteArrayOf(type.toByte())),
        ebml(0xe0, ebml(0xb0, byteArrayOf((width shr 8).toByte(), width.toByte())), ebml(0xba, byteArrayOf((height shr 8).toByte(), height.toByte()))))

    @Test fun mp4AndMatroskaMetadata() {
        val moov = box("moov",
            box("mvhd", ByteArray(12), u32(1000), u32(5_400_000)),
            box("trak", box("mdia", box("minf", box("stbl", box("stsd", ByteArray(8), box("avc1", ByteArray(24), byteArrayOf(7, 0x80.toByte(), 3, 0x20))))))),
            box("udta", box("meta", ByteArray(4), box("ilst", tag("©nam", "Dark"), tag("©day", "2017-12-01"), tag("©gen", "Drama")))))
        val expected = MediaMetadata.Info(1920, 800, 90, "Dark", "2017-12-01", "Drama")
        assertEquals(expected, MediaMetadata.mp4(box("ftyp", "isom".toByteArray()) + moov))
        // A leading box declares a size of 3, smaller than its own header, yet container is still
        // expected to find the moov box after it.
        val broken = byteArrayOf(0, 0, 0, 3) + ByteArray(12) + moov
        assertEquals(expected, MediaMetadata.container(broken, broken.size, "mp4"))
        // Expected classes: 1920×800 gives 1080, 1440×1080 gives 1080, and 1000×400 gives 400.
        assertEquals(1080, MediaMetadata.traditionalResolution(1920, 800))
        assertEquals(1080, MediaMetadata.traditionalResolution(1440, 1080))
        assertEquals(400, MediaMetadata.traditionalResolution(1000, 400))

        val unknownSize = byteArrayOf(0x18, 0x53, 0x80.toByte(), 0x67, 0x01) + ByteArray(7) { 0xff.toByte() }
        // Among the type-1 tracks (1280×720, 1920×1080 and 640×360), the largest wins; the
        // 4000×4000 type-2 track is ignored.
        val mkv = ebml(0x1a45dfa3, ebml(0x4282, "matroska".toByteArray())) + unknownSize +
            ebml(0x1654ae6b, track(1, 1280, 720), track(2, 4000, 4000), track(1, 1920, 1080), track(1, 640, 360))
        assertEquals(MediaMetadata.Info(1920, 1080), MediaMetadata.container(mkv, mkv.size, "mkv"))
        // The same bytes under the format "avi" give an empty Info.
        assertEquals(MediaMetadata.Info(), MediaMetadata.container(mkv, mkv.size, "avi"))
    }

    @Test fun durationsAndEvidence() {
        // "95,5" rounds up to 96, "1:35:20" drops the seconds to give 95, "2 horas" gives 120, and
        // text without a number or a null gives null.
        mapOf("95,5" to 96, "1:35:20" to 95, "1h 35min" to 95, "2 horas" to 120, "longo" to null, null to null)
            .forEach { (text, minutes) -> assertEquals(text, minutes, MediaMetadata.durationMinutes(text)) }
        // Arguments are positional: file-side title, date, genre and minutes, then reference-side
        // values. Every field agrees, so the state is "compatible" with checks listed in this
        // order.
        val episode = MediaMetadata.evidence("Dark - S01E01", "2017-12-01", "Drama", 52, "Dark", null, "2017", "2017-12-01", "Drama", "50", episodic = true)
        assertEquals("compatible", episode.state)
        assertEquals(listOf("year", "releaseDate", "duration", "title", "genres"), episode.checked)
        assertEquals("conflict", MediaMetadata.evidence("Another Film", null, null, null, "Dark", "Dark", null, null, null, null).state)
        // The years 2010 and 2020 conflict, while the mismatch between 60 minutes and "2h" is only
        // reported as a duration warning.
        val yearAndRuntime = MediaMetadata.evidence(null, "2010", null, 60, null, null, "2020", null, null, "2h")
        assertEquals("conflict", yearAndRuntime.state)
        assertEquals(listOf("duration"), yearAndRuntime.warnings)
        // Only the durations agree, so the state is "unverified" and the unmatched fields are
        // listed as missing.
        val unverified = MediaMetadata.evidence(null, null, null, 100, null, null, null, null, null, "100")
        assertEquals("unverified", unverified.state)
        assertEquals(listOf("tmdbId", "year", "releaseDate", "title", "genres"), unverified.missing)
    }
}
