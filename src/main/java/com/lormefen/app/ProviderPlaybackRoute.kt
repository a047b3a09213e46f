/*
 * Lazily yields the origins to try for playback, starting with initial(). It moves on only while
 * the consumer is active, the device is online and pageSeen reports no page for the current origin
 * since its start. A health result that is reachable, or a wait that fails, ends the sequence.
 * Otherwise the next origin comes from the health replacement or, failing that, from recover. The
 * attempted set keeps any origin from being yielded twice.
 */
package com.lormefen.app

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class ProviderPlaybackRoute(
    private val initial: () -> String,
    private val online: () -> Boolean,
    private val pageSeen: (String, Long) -> Boolean,
    private val health: (String) -> CompletableFuture<ProviderOriginHealth>,
    private val recover: (Set<String>) -> CompletableFuture<String?>,
    private val moved: (String) -> Unit,
    private val clock: () -> Long = System::nanoTime
) {
    /**
     * Polls every 250 ms so isActive is rechecked while waiting. It returns null when inactive,
     * when interrupted, or when the future fails.
     */
    private fun <T> waitFor(pending: CompletableFuture<T>, isActive: () -> Boolean): T? {
        while (isActive() && !Thread.currentThread().isInterrupted) {
            try {
                return pending.get(250, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // Not done yet; poll again while still active.
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    fun origins(isActive: () -> Boolean): Sequence<String> = sequence {
        val attempted = linkedSetOf<String>()
        var current = initial()
        if (!isActive() || !attempted.add(current)) return@sequence
        var started = clock()
        yield(current)

        // Because the sequence is lazy, this check runs only when the consumer asks for another
        // origin after trying the current one.
        while (isActive() && online() && !pageSeen(current, started)) {
            val healthCheck = waitFor(health(current), isActive)
            if (healthCheck == null || healthCheck.reachable) return@sequence

            val replacement = healthCheck.replacement
            if (replacement != null && replacement !in attempted) {
                // moved is reported only for replacements that came from health, not for origins
                // found by recover.
                moved(replacement)
                current = replacement
            } else {
                // recover gets a copy of the tried origins, and a result that was already tried
                // ends the sequence.
                val discovered = waitFor(recover(attempted.toSet()), isActive) ?: return@sequence
                if (discovered in attempted) return@sequence
                current = discovered
            }

            if (!isActive() || !attempted.add(current)) return@sequence
            // Each origin gets its own start time, so pageSeen judges it only from when it was
            // yielded.
            started = clock()
            yield(current)
        }
    }
}
