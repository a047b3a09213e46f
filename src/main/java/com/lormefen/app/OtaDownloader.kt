/*
 * Downloads an update installer into the app cache and passes it to the activity's install screen.
 * OtaUpdatePolicy checks the URL before each connection, and redirects are followed by hand. Bytes
 * are hashed with SHA-256 as they are written to a temporary file, and that file is renamed only
 * after the size and digest checks. Preferences then record the URL, digest and version of the
 * finished file so a later call can skip the download. On every exit path, including cancellation,
 * otaFinished runs on the main thread.
 */
package com.lormefen.app

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The body does blocking network and file I/O without switching dispatchers, so callers should
 * already be off the main thread.
 */
internal suspend fun MainActivity.downloadOtaUpdate(
    downloadUrl: String,
    expectedDigest: String,
    expectedName: String,
    expectedSize: Long
) {
    val tmpFile = File(cacheDir, "lormefen_ota_update.tmp")
    val finalFile = File(cacheDir, "lormefen_ota_update.apk")
    var connection: HttpURLConnection? = null
    try {
        OtaUpdatePolicy.downloadUrl(downloadUrl, true)
        // An installer already downloaded for the same release can be reused
        val reusableInstaller = finalFile.exists() &&
            otaPreferences.getString("url", "") == downloadUrl &&
            otaPreferences.getString("digest", "") == expectedDigest &&
            otaPreferences.getString("versionName", "") == expectedName
        if (reusableInstaller) {
            validateOtaPackage(finalFile, expectedName)
            withContext(Dispatchers.Main) { showOtaReady(finalFile) }
            return
        }
        notifyOtaProgress(0, "Iniciando download...")
        var currentUrl = downloadUrl
        var redirects = 0
        // Redirects are followed manually so every hop goes through the policy check
        while (true) {
            val url = OtaUpdatePolicy.downloadUrl(currentUrl)
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "Mozilla/5.0 LormeFenOTA/1.0")
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Accept-Encoding", "identity")
            }
            val code = connection.responseCode
            if (code !in listOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308
                )
            ) break
            // The post-increment lets counts 0 through 6 pass, so at most seven redirects are
            // followed and the eighth throws.
            require(redirects++ < 7) { "A publicação retornou redirecionamentos demais." }
            val location = connection.getHeaderField("Location")
                ?: throw IllegalArgumentException("Redirecionamento sem endereço de download.")
            connection.disconnect()
            // Resolving against the current URL handles relative Location headers such as
            // "/files/app.apk".
            currentUrl = URL(url, location).toString()
        }
        // The loop runs at least once, so connection is set here.
        if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("Falha no download da atualização: HTTP ${connection.responseCode}")
        }
        val length = connection.contentLengthLong
        if (tmpFile.exists()) tmpFile.delete()
        if (finalFile.exists()) finalFile.delete()
        // The reuse record is cleared before any bytes are written, so a download that stops
        // partway never matches the reuse check on the next call.
        otaPreferences.edit().clear().apply()
        val digest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L
        connection.inputStream.use { input ->
            FileOutputStream(tmpFile).use { output ->
                val buffer = ByteArray(64 * 1024)
                var lastPct = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    downloaded += read
                    if (length > 0) {
                        // With length 200 and 150 bytes read, pct is 75. The cap keeps progress
                        // below 100 until the checks finish. A length of 0 or -1 skips progress
                        // updates.
                        val pct = (downloaded * 100 / length).toInt().coerceIn(0, 99)
                        if (pct != lastPct) {
                            lastPct = pct
                            notifyOtaProgress(pct, "Baixando atualização... $pct%")
                        }
                    }
                }
                output.flush()
            }
        }

        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        val actualDigest = digest.digest().joinToString("") { "%02x".format(it) }
        OtaUpdatePolicy.validateDownload(
            downloaded,
            expectedSize,
            length,
            actualDigest,
            expectedDigest
        )
        // renameTo can fail, for example across file systems, so the data is copied instead and
        // the temporary file is removed.
        if (!tmpFile.renameTo(finalFile)) {
            tmpFile.copyTo(finalFile, overwrite = true)
            tmpFile.delete()
        }
        validateOtaPackage(finalFile, expectedName)
        // These keys are written only after every check has passed, so the reuse path only accepts
        // a file that was validated.
        otaPreferences.edit()
            .putString("url", downloadUrl)
            .putString("digest", expectedDigest)
            .putString("versionName", expectedName)
            .apply()

        withContext(Dispatchers.Main) { showOtaInstall(finalFile) }
    } catch (error: Throwable) {
        tmpFile.delete()
        // Cancellation is rethrown so the coroutine ends as cancelled, without an error report and
        // without deleting the final file.
        if (error is CancellationException) throw error
        // An installer that failed its checks is removed, so the next attempt downloads it again.
        finalFile.delete()
        Log.e("LormeFenOTA", "Erro durante download OTA", error)
        notifyOtaError(error.message ?: "Falha ao baixar atualização")
    } finally {
        connection?.disconnect()
        // NonCancellable lets this switch to the main thread still run when the coroutine has been
        // cancelled.
        withContext(NonCancellable + Dispatchers.Main) { otaFinished() }
    }
}
