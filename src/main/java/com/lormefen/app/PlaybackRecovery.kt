/*
 * Runs a session-bound task, rescheduling temporary failures with backoff on one shared timer
 * thread until it succeeds, fails otherwise, or the session closes. Helpers classify HTTP statuses
 * and transport errors as temporary and convert Retry-After to milliseconds. Each run registers a
 * recovery task and a close listener with the sessions object and releases both when its future
 * completes.
 */
package com.lormefen.app

import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object PlaybackRecovery {
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "LormeFenSourceRetry").apply { isDaemon = true } }
    private val pageExecutor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "LormeFenPageAttempt").apply { isDaemon = true } }

    /**
     * && binds before ||, so 503 is temporary while 501 and 404 are not.
     */
    fun temporaryStatus(status: Int) = status in listOf(408, 425, 429) || status in 500..599 && status !in listOf(501, 505)

    fun temporaryTransport(error: Throwable): Boolean = error is IOException &&
        error !is MalformedURLException &&
        error !is ProtocolException &&
        error !is SSLHandshakeException &&
        error !is SSLPeerUnverifiedException

    // Retry-After may be given either in seconds or as an HTTP date
    fun retryAfter(value: String?): Long {
        // "120" gives 120000 ms and "-5" gives 0; unparsable text or a date already past gives 0.
        value?.trim()?.toLongOrNull()?.let { return it.coerceAtLeast(0) * 1000 }
        return runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - System.currentTimeMillis()
        }.getOrDefault(0L).coerceAtLeast(0)
    }

    /**
     * The future holds the task's value, or null if the session closes or a temporary failure
     * can't be retried; other errors complete it exceptionally.
     */
    fun <T> run(session: String, sessions: PlaybackSessions, executor: Executor, kind: String = "source", task: () -> T): CompletableFuture<T?> {
        val result = CompletableFuture<T?>()
        val work = sessions.beginRecoveryTask(session, kind)
        var attempts = 0
        val timer = AtomicReference<ScheduledFuture<*>?>()
        lateinit var submit: () -> Unit
        val unregister = sessions.whenClosed(session) { result.complete(null) }
        submit = {
            if (result.isDone || !sessions.isActive(session)) {
                result.complete(null)
            } else executor.execute {
                if (result.isDone || !sessions.isActive(session)) { result.complete(null); return@execute }
                try {
                    sessions.recoveryWaiting(session, work, false)
                    val value = task()
                    result.complete(if (sessions.isActive(session)) value else null)
                } catch (error: Exception) {
                    when {
                        !sessions.isActive(session) || result.isDone -> result.complete(null)
                        error is TemporaryPlaybackFailure && session.isNotBlank() -> {
                            sessions.recoveryWaiting(session, work, true)
                            // Exponential backoff capped at one minute, but never sooner than the server asked
                            val delay = maxOf(
                                (1_000L shl attempts++.coerceAtMost(6)).coerceAtMost(60_000L),
                                error.retryAfterMs,
                            )
                            // Delays run 1s, 2s, 4s and reach the 60s cap at the seventh retry; a
                            // Retry-After of 90000 ms wins over that.
                            timer.set(scheduler.schedule({ submit() }, delay, TimeUnit.MILLISECONDS))
                            // The future may complete before the timer is stored, so the cleanup
                            // could miss it; this cancels it here instead.
                            if (result.isDone) timer.getAndSet(null)?.cancel(false)
                        }
                        // A blank session gets no retries.
                        error is TemporaryPlaybackFailure -> result.complete(null)
                        else -> result.completeExceptionally(error)
                    }
                }
            }
        }
        result.whenComplete { _, _ ->
            sessions.endRecoveryTask(session, work)
            unregister()
            timer.getAndSet(null)?.cancel(false)
        }
        submit()
        return result
    }

    /**
     * Blocks the caller; a non-temporary error surfaces from get as an ExecutionException.
     */
    fun <T> await(session: String, sessions: PlaybackSessions, task: () -> T): T? = run(session, sessions, pageExecutor, task = task).get()
}
