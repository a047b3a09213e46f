/*
 * Checks candidate domains concurrently and returns the first one that a verifier accepts and that
 * is not excluded. `loadDomainPage` fetches a single URL without following redirects and returns
 * its status, its `Location` header and, for 2xx responses only, up to 256 KiB of body text. Every
 * timeout comes from `remainingMillis`, so no single connect or read can run past the shared
 * deadline. `discoverProviderDomain` runs the verifier for each distinct candidate on a pool and
 * takes results as they complete.
 */
package com.lormefen.app

import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Milliseconds left until the deadline, capped per call; fails once the deadline passed or the thread is interrupted.
private fun remainingMillis(deadline: Long): Int {
    // For example, a deadline 10 s away yields 3500, and 1.5 ms left yields 1; 0.4 ms truncates to
    // 0 and throws.
    val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
    if (remaining <= 0L || Thread.currentThread().isInterrupted) throw InterruptedIOException("Domain probe ended")
    return remaining.coerceAtMost(3_500L).toInt().coerceAtLeast(1)
}

internal fun loadDomainPage(url: URL, deadline: Long): ProviderDomainPage {
    val connection = url.openConnection() as HttpURLConnection
    connection.connectTimeout = remainingMillis(deadline)
    connection.readTimeout = remainingMillis(deadline)
    // A 3xx response comes back as its status plus `location`, with no body, so the caller decides
    // about redirects.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 Chrome/124 Safari/537.36")
    connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
    connection.setRequestProperty("Referer", "https://${url.host}/")
    return try {
        // Reading `responseCode` sends the request, so the connect and read timeouts above already
        // apply here.
        val status = connection.responseCode
        val location = connection.getHeaderField("Location")
        // Only successful responses are read, and at most 256 KiB of them.
        val body = if (status in 200..299) connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(8 * 1024)
            while (output.size() < 256 * 1024) {
                // The timeout is renewed before each chunk, so a slow body stops at the deadline;
                // the throw leaves the function through `finally`.
                connection.readTimeout = remainingMillis(deadline)
                // With 256000 bytes already buffered, this reads at most min(8192, 6144) = 6144,
                // which lands exactly on the 256 KiB cap.
                val read = input.read(chunk, 0, minOf(chunk.size, 256 * 1024 - output.size()))
                if (read < 0) break
                output.write(chunk, 0, read)
            }
            // The bytes are decoded as UTF-8 even when the cap cut a multi-byte character in half.
            output.toString(Charsets.UTF_8.name())
        } else ""
        ProviderDomainPage(status, body, location)
    } finally {
        connection.disconnect()
    }
}

internal fun discoverProviderDomain(
    candidates: List<String>,
    provider: String,
    executor: ExecutorService? = null,
    excludedFinalOrigins: Set<String> = emptySet(),
    verify: (String, String) -> VerifiedProviderDomain? = { candidate, selected ->
        ProviderDomainProbe().verify(candidate, selected)
    }
): VerifiedProviderDomain? {
    // With no candidates, no pool is created and no probe runs.
    if (candidates.isEmpty()) return null
    // A pool passed in by the caller is never shut down here; only the pool made on the next line
    // is.
    val ownsExecutor = executor == null
    val workers = executor ?: Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "LormeFenDomainProbe").apply { isDaemon = true }
    }
    val completion = ExecutorCompletionService<VerifiedProviderDomain?>(workers)
    // Duplicate candidates are probed once, and `repeat` below waits for exactly this many
    // results.
    val futures = candidates.distinct().map { candidate ->
        completion.submit { verify(candidate, provider) }
    }
    // The first verified domain to finish that is not excluded wins; the remaining probes are cancelled.
    return try {
        repeat(futures.size) {
            // `take` blocks until the next probe finishes; on interrupt the flag is restored and
            // `null` is returned, while `finally` still cancels the other probes.
            val verified = try { completion.take().get() } catch (_: InterruptedException) {
                Thread.currentThread().interrupt(); return null
            } catch (_: ExecutionException) { null }
            if (verified != null && verified.origin !in excludedFinalOrigins) return verified
        }
        null
    } finally {
        // `cancel(true)` interrupts probes that are still running and does nothing to those
        // already done.
        futures.forEach { it.cancel(true) }
        if (ownsExecutor) workers.shutdownNow()
    }
}
