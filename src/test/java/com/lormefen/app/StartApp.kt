/*
 * Launches the app under Robolectric with its origin property pointed at a local notification
 * server, then prints the URL the WebView last loaded and each WorkInfo under the unique
 * background-work name. The finally block stops the server and clears the WorkManager delegate
 * even when launch throws.
 */
package com.lormefen.app

import androidx.work.WorkManager
import com.lormefen.stubs.NotificationBackendStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command: runs the app in Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val backend = NotificationBackendStub(File("stubs/data")).start()
        System.setProperty("lormefen.origin", backend.origin)
        try {
            val activity = TestHost.launch().get()
            println("WebView loaded: ${shadowOf(TestHost.webView(activity)).lastLoadedUrl}")
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork("lormefen-background-notifications").get()
                .forEach { println("Work enqueued: ${it.id} ${it.state} tags=${it.tags}") }
        } finally {
            backend.stop()
            TestHost.stopWorkManager()
        }
    }
}
