package com.lormefen.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun tearDown() = TestHost.stopWorkManager()

    @Test fun startLoadsPortalSchedulesWorkAndServesAssets() {
        val activity = TestHost.launch().get()
        val webView = TestHost.webView(activity)
        assertEquals("http://127.0.0.1:8080/", shadowOf(webView).lastLoadedUrl)
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("lormefen-background-notifications").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        val client = shadowOf(webView).webViewClient
        val index = client.shouldInterceptRequest(webView, TestHost.request("http://127.0.0.1:8080/details/series/1399"))!!
        assertEquals("text/html", index.mimeType)
        assert(index.data.reader().readText().contains("<title>LormeFen</title>"))
        val missing = client.shouldInterceptRequest(webView, TestHost.request("http://127.0.0.1:8080/missing.js"))!!
        assertEquals(404, missing.statusCode)
        assertNull(client.shouldInterceptRequest(webView, TestHost.request("https://example.org/")))
    }
}
