/*
 * Runs click and mega at the same time on a two-thread daemon pool. Both waits share one deadline,
 * and the result records each value and whether it finished. The finally block always calls
 * cancel, interrupts both tasks and shuts down the pool, so neither task outlives the call.
 */
package com.lormefen.app

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

fun <T> testQuarantineSources(
    timeoutMs: Long = 30_000L,
    click: () -> T,
    mega: () -> T,
    cancel: () -> Unit
): QuarantineProbeResult<T?> {
    val pool = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "LormeFenQuarantineTest").apply { isDaemon = true }
    }
    val clickTask = pool.submit(Callable(click))
    val megaTask = pool.submit(Callable(mega))
    // Because the deadline is shared, if click takes 20 s of the 30 s default, mega gets only the
    // remaining 10 s.
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)

    fun <T> await(future: Future<T>): Pair<T?, Boolean> = try {
        // A finished future is read without checking the deadline, so a result that arrived in
        // time still counts after the deadline passes.
        if (future.isDone) Pair(future.get(), true) else {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) Pair(null, false) else Pair(future.get(remaining, TimeUnit.NANOSECONDS), true)
        }
    } catch (e: TimeoutException) {
        Pair(null, false)
    } catch (e: InterruptedException) {
        // The wait was cut short, not the task: the flag is restored and the task counts as unfinished.
        Thread.currentThread().interrupt()
        Pair(null, false)
    } catch (e: Exception) {
        // A task that failed has still finished, so it counts as complete.
        Pair(null, true)
    }

    return try {
        val click = await(clickTask)
        val mega = await(megaTask)
        QuarantineProbeResult(
            click = click.first,
            mega = mega.first,
            clickComplete = click.second,
            megaComplete = mega.second
        )
    } finally {
        cancel()
        clickTask.cancel(true)
        megaTask.cancel(true)
        pool.shutdownNow()
    }
}
