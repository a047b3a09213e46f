/*
 * Tests the in-app update flow under Robolectric. The helper downloadCached seeds a cached
 * installer file, fake installed and candidate signatures and saved update preferences, calls the
 * page bridge method startDownload by reflection, and waits until the activity clears its
 * downloading flag. The first three tests check what that run started: the package installer for a
 * matching signer, an error script for a foreign signer, or the unknown-sources settings screen
 * and then the installer after resume. The last three call OtaUpdatePolicy directly to pin its
 * address, identity and download rules, and tearDown resets shared state between tests.
 */
package com.lormefen.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    /**
     * Used both as the saved preference and as the startDownload argument; downloadAddressRules
     * shows this release path is accepted when initial is true.
     */
    private val url = "https://github.com/example-owner/example-releases/releases/download/v1.1.0/app.apk"
    /**
     * An algorithm prefix followed by 64 hex digits, the same shape validateDownload accepts in
     * downloadChecks.
     */
    private val digest = "sha256:" + "ab".repeat(32)

    @After fun tearDown() {
        TestHost.stopWorkManager()
        // FileProvider caches its roots statically, while each Robolectric test gets a new cache dir.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The candidate archive always claims this app's package name, so only the code, name and
     * signer vary between tests.
     */
    private fun signed(code: Long, name: String, signer: String) = PackageInfo().apply {
        packageName = "com.lormefen.app"
        longVersionCode = code
        versionName = name
        signingInfo = signers(signer)
    }

    /**
     * SigningInfo is filled through its Robolectric shadow with exactly one signature.
     */
    private fun signers(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    /** Runs the page's download call on a verified installer already in the cache. */
    private fun downloadCached(candidateSigner: String, canInstall: Boolean = true): ActivityController<MainActivity> {
        val controller = TestHost.launch()
        val activity = controller.get()
        // Without this, nextStartedActivity in the tests could return an activity started during
        // launch rather than by the download path.
        shadowOf(activity).clearNextStartedActivities()
        val pm = shadowOf(activity.packageManager)
        pm.setCanRequestPackageInstalls(canInstall)
        // The installed app is signed by "0a0b", so a candidate signed by "0a0b" matches and one
        // signed by "0c0d" does not.
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = signers("0a0b")
        // The installer already sits under this name in the cache directory, so the run works on
        // this file.
        val cached = File(activity.cacheDir, "lormefen_ota_update.apk").apply { writeText("apk") }
        // The cached archive reports version code 2 and name "1.1.0"; identityRules shows that
        // "v1.1.0" as the version label accepts the name "1.1.0".
        pm.setPackageArchiveInfo(cached.path, signed(2, "1.1.0", candidateSigner))
        // The saved url, digest and versionName equal the values passed to startDownload below.
        activity.otaPreferences.edit().putString("url", url).putString("digest", digest)
            .putString("versionName", "v1.1.0").commit()
        // The interface is looked up by its JavaScript name, and the method is invoked by
        // reflection with three strings and a Long.
        val bridge = shadowOf(TestHost.webView(activity)).getJavascriptInterface("LormeFenOTA")
        bridge.javaClass.getMethod("startDownload", String::class.java, String::class.java, String::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(bridge, url, digest, "v1.1.0", 3L)
        // Idling the main looper on each poll runs work posted to the main thread, which the flag
        // needs in order to clear; the poll gives up after 10 seconds.
        TestHost.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !activity.isDownloadingOta
        }
        // Fails the helper if polling stopped while the activity still reported a download in
        // progress.
        assertEquals(false, activity.isDownloadingOta)
        return controller
    }

    @Test fun verifiedInstallerOpensPackageInstaller() {
        val installer = shadowOf(downloadCached("0a0b").get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // A content URI with a read grant means the installer reads the file through a provider,
        // not through a file path.
        assertEquals("content", installer.data!!.scheme)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun foreignSignatureIsReportedAndOpensNothing() {
        val activity = downloadCached("0c0d").get()
        assertNull(shadowOf(activity).nextStartedActivity)
        val script = shadowOf(TestHost.webView(activity)).lastEvaluatedJavascript
        // The script is also the assertion message, so a failure shows the JavaScript that was
        // actually evaluated.
        assertTrue(script, script.startsWith("window.lormefenOtaError") && script.contains("mesma assinatura"))
    }

    /**
     * With installs from this app disabled, the settings screen opens first; once the permission
     * is granted, the installer opens on the next resume.
     */
    @Test fun permissionScreenFirstThenTheInstallerOnResume() {
        val controller = downloadCached("0a0b", canInstall = false)
        val activity = controller.get()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
    }

    @Test fun downloadAddressRules() {
        OtaUpdatePolicy.downloadUrl(url, initial = true)
        OtaUpdatePolicy.downloadUrl("https://objects.githubusercontent.com/x/app.apk")
        listOf(
            "http://github.com/example-owner/example-releases/releases/x" to true,
            "https://github.com:8443/example-owner/example-releases/releases/x" to true,
            "https://u:p@github.com/example-owner/example-releases/releases/x" to true,
            "https://github.com/other/example-releases/releases/x" to true,
            "https://objects.githubusercontent.com/x/app.apk" to true,
            "https://evil.example/app.apk" to false,
        ).forEach { (value, initial) ->
            assertThrows(value, IllegalArgumentException::class.java) { OtaUpdatePolicy.downloadUrl(value, initial) }
        }
    }

    /**
     * Identity takes package name, version code, version name and signer set. The two accepted
     * cases are a higher code with a name that matches the label apart from its leading "v", and
     * an empty label, which accepts any name such as "9". Another package, an equal code, a name
     * that differs from the label and a different signer set are each rejected.
     */
    @Test fun identityRules() {
        val installed = OtaUpdatePolicy.Identity("com.lormefen.app", 5, "1.0.0", setOf("aa"))
        OtaUpdatePolicy.validateIdentity(installed, installed.copy(code = 6, name = "1.1.0"), "v1.1.0")
        OtaUpdatePolicy.validateIdentity(installed, installed.copy(code = 6, name = "9"), "")
        listOf(
            installed.copy(packageName = "com.other", code = 6),
            installed.copy(code = 5),
            installed.copy(code = 6, name = "1.2.0"),
            installed.copy(code = 6, signers = setOf("bb")),
        ).forEach { candidate ->
            assertThrows(IllegalArgumentException::class.java) { OtaUpdatePolicy.validateIdentity(installed, candidate, "1.1.0") }
        }
        // An unsigned installed app rejects even a candidate that matches it in every way except
        // its higher code.
        val unsigned = installed.copy(signers = emptySet())
        assertThrows(IllegalArgumentException::class.java) { OtaUpdatePolicy.validateIdentity(unsigned, unsigned.copy(code = 6), "") }
    }

    /**
     * Arguments are three sizes, the computed hex and the expected digest. The two accepted cases
     * show that hex case is ignored when comparing with a "sha256:" digest, and that an empty
     * expected digest skips the hash. The rejected cases are a zero first size, a first size of 9
     * below a second of 10, a third size of 11 above a first of 10, and a mismatched digest.
     */
    @Test fun downloadChecks() {
        val hex = "AB".repeat(32)
        OtaUpdatePolicy.validateDownload(10, 10, 10, hex.lowercase(), "sha256:$hex")
        OtaUpdatePolicy.validateDownload(10, 0, -1, hex, "")
        listOf(
            listOf(0L, 0L, -1L) to "",
            listOf(9L, 10L, -1L) to "",
            listOf(10L, 0L, 11L) to "",
            listOf(10L, 10L, 10L) to "sha256:" + "cd".repeat(32),
        ).forEach { (sizes, expected) ->
            assertThrows(IllegalArgumentException::class.java) {
                OtaUpdatePolicy.validateDownload(sizes[0], sizes[1], sizes[2], hex, expected)
            }
        }
    }
}
