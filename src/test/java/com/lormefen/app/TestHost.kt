/*
 * Starts the app for Robolectric tests: launch installs a test WorkManager and then takes
 * MainActivity through setup, and stopWorkManager clears the process-wide delegate afterwards.
 * Other helpers find the WebView, poll with a deadline and fake WebResourceRequests for calling
 * the WebViewClient directly.
 */
package com.lormefen.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts the app as its host does: WorkManager first (androidx.startup's job), then the activity. */
internal object TestHost {
    /**
     * SynchronousExecutor makes WorkManager run work on the calling thread instead of a pool.
     */
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    fun launch(): ActivityController<MainActivity> {
        startWorkManager()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Expects the WebView as the first child of the content frame; anything else makes the cast
     * throw.
     */
    fun webView(activity: MainActivity) =
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView

    /** Polls until the condition holds or the time is up; the caller asserts what it waited for. */
    fun waitUntil(timeoutMs: Long = 3_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Gives up silently at the deadline; with the defaults that is about 300 checks, 10 ms
        // apart.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    fun stopWorkManager() = WorkManagerImpl.setDelegate(null)

    fun request(url: String, mainFrame: Boolean = false, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
