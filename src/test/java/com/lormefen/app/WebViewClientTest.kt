/*
 * Drives the WebViewClient that MainActivity installs by calling its callbacks directly with
 * TestHost's fake requests and reading the outcome from Robolectric shadows. Each test starts from
 * a freshly launched activity with an empty started-activity queue and clears the WorkManager
 * delegate afterwards, so tests share no state.
 */
package com.lormefen.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    private lateinit var activity: MainActivity
    private val webView get() = TestHost.webView(activity)
    private val client get() = shadowOf(webView).webViewClient

    @Before fun setUp() {
        activity = TestHost.launch().get()
        // Drops anything queued during launch, so nextStartedActivity only reports starts caused
        // by the test's own navigation.
        shadowOf(activity).clearNextStartedActivities()
    }
    @After fun tearDown() = TestHost.stopWorkManager()

    /**
     * True means the client took the URL over, blocking it or handing it elsewhere; false lets the
     * WebView load it.
     */
    private fun navigate(url: String, mainFrame: Boolean = true) =
        client.shouldOverrideUrlLoading(webView, TestHost.request(url, mainFrame))

    @Test fun blockedHostsGetEmptyResponseAndNoNavigationButLookAlikesPass() {
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__lormefenProBlockerActive"))
        // A blocked host gets a 204 response whose stream is already at its end, as read returning
        // -1 shows.
        val blocked = client.shouldInterceptRequest(webView, TestHost.request("https://ads.exoclick.com/x.js"))!!
        assertEquals(204, blocked.statusCode)
        assertEquals(-1, blocked.data.read())
        assertTrue(navigate("https://ads.exoclick.com/x", mainFrame = false))
        // This host only contains the blocked name after an extra letter, so matching keeps to
        // domain boundaries and both calls let it through.
        assertNull(client.shouldInterceptRequest(webView, TestHost.request("https://cdn.xexoclick.com/x.js")))
        assertFalse(navigate("https://cdn.xexoclick.com/x", mainFrame = false))
    }

    @Test fun blockerScriptKeepsAnIframeFromMovingTheTopWindow() {
        val js = org.mozilla.javascript.Context.enter()
        try {
            js.languageVersion = org.mozilla.javascript.Context.VERSION_ES6
            // Rhino runs the injected script against hand-made window, top and location objects as
            // seen inside a frame on another origin; the final expression is true only if
            // assigning an ad URL to top.location leaves it equal to the frame's own location.
            val framed = """var location = { href: 'https://player.example/e/1' }, top = { location: 'http://127.0.0.1:8080/player/1' };
                var window = { top: top }, document = { addEventListener: function () {} }, console = { log: function () {} };
                ${shadowOf(webView).lastEvaluatedJavascript}
                top.location = 'https://popads.net/x'; top.location === location"""
            assertEquals(true, js.evaluateString(js.initStandardObjects(), framed, "iframe", 1, null))
        } finally { org.mozilla.javascript.Context.exit() }
    }

    @Test fun navigationRouting() {
        assertTrue(navigate("https://whatsapp.com/channel/abc"))
        assertEquals(Uri.parse("https://whatsapp.com/channel/abc"), shadowOf(activity).nextStartedActivity.data)
        // Checkout, the local server, image and video hosts and a stream playlist all load inside
        // the WebView.
        assertFalse(navigate("https://pay.cakto.com.br/checkout"))
        assertFalse(navigate("http://127.0.0.1:8080/details/movie/550"))
        assertFalse(navigate("https://image.tmdb.org/p/x.jpg"))
        assertFalse(navigate("https://cdn.streamtape.com/v/1"))
        assertFalse(navigate("https://edge.example.net/live/index.m3u8"))
        val pix = "pix://pay?code=00020126BR.GOV.BCB.PIX0136AbC123"
        assertTrue(navigate(pix))
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(Uri.parse(pix), it.data) }
        assertTrue(navigate("market://details?id=x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // An outside site is taken over only in the main frame; in a subframe it loads, as does
        // the app's own host.
        assertTrue(navigate("https://example.org/"))
        assertFalse(navigate("https://example.org/frame", mainFrame = false))
        assertFalse(navigate("https://app.lormefen.com/"))
    }

    @Test fun trustedCheckoutNavigation() {
        val checkout = Uri.parse("https://pay.cakto.com.br/c")
        // A checkout-domain URL is trusted with no current checkout; from a checkout page a bank
        // host passes, an ad host and an intent URI fail, and a host merely ending in the checkout
        // name is no checkout.
        assertTrue(PlayerAdCleaner.isTrustedCheckoutNavigation(null, Uri.parse("https://cakto.com.br/x")))
        assertTrue(PlayerAdCleaner.isTrustedCheckoutNavigation(checkout, Uri.parse("https://bank.example/3ds")))
        assertFalse(PlayerAdCleaner.isTrustedCheckoutNavigation(checkout, Uri.parse("https://popads.net/x")))
        assertFalse(PlayerAdCleaner.isTrustedCheckoutNavigation(checkout, Uri.parse("intent://x")))
        assertFalse(PlayerAdCleaner.isTrustedCheckoutNavigation(Uri.parse("https://xcakto.com.br/"), Uri.parse("https://bank.example/")))
    }

    @Test fun tlsErrorCancels() {
        var cancelled = false
        var proceeded = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() { proceeded = true }
        }
        // Even the local origin's certificate error ends in cancel, not proceed.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://127.0.0.1:8080/"))
        assertTrue(cancelled)
        assertFalse(proceeded)
    }

    @Test fun playerPagesTurnLandscapeAndLeavingReleasesTheLock() {
        // Each injection is checked right after its callback, because lastEvaluatedJavascript
        // holds only the most recent script.
        client.onPageStarted(webView, "http://127.0.0.1:8080/player/1", null)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("lormefen-mobile-auth-fit"))
        client.onPageFinished(webView, "http://127.0.0.1:8080/player/1")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("/ota-checker.js"))
        // The requested orientation follows history updates: a player path asks for sensor
        // landscape and the root path brings back portrait.
        client.doUpdateVisitedHistory(webView, "http://127.0.0.1:8080/player/1", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        client.doUpdateVisitedHistory(webView, "http://127.0.0.1:8080/", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }
}
