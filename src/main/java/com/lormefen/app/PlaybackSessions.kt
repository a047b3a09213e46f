/*
 * Keeps per-session bookkeeping for playback, keyed by a session string, so that closing a session
 * can tear down everything started under it. Counters of unfinished discovery and resolution
 * futures, sets of recovery tasks, open HTTP connections and close listeners all live in maps
 * guarded by this object's monitor. close marks the session closed and drops its state, then runs
 * its listeners and disconnects its connections outside the lock. After that, register rejects new
 * connections for the session and beginRecoveryTask stops recording tasks for it. A blank session
 * string is untracked: isActive reports it as active, and whenClosed, register and close ignore
 * it.
 */
package com.lormefen.app

import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.concurrent.CompletableFuture

class PlaybackSessions {
    /**
     * A plain class without equals, so tasks are matched by identity and each beginRecoveryTask
     * call yields a distinct entry even for the same kind.
     */
    class RecoveryTask(
        val kind: String,
        var waiting: Boolean = false
    )

    /**
     * Nothing here removes a name from this set, so a closed session stays closed for the life of
     * this object.
     */
    private val closed = mutableSetOf<String>()
    private val connections = mutableMapOf<String, MutableSet<HttpURLConnection>>()
    /**
     * A session whose count would drop to zero is removed instead of being kept at 0.
     */
    private val discovery = mutableMapOf<String, Int>()
    private val resolutions = mutableMapOf<String, Int>()
    private val recoveryTasks = mutableMapOf<String, MutableSet<RecoveryTask>>()
    private val closeListeners = mutableMapOf<String, MutableSet<() -> Unit>>()

    // Runs the callback right away if the session is already closed; returns a function that unregisters it.
    fun whenClosed(session: String, callback: () -> Unit): () -> Unit {
        if (session.isBlank()) return {}
        val active = synchronized(this) {
            if (session in closed) return@synchronized false
            closeListeners.getOrPut(session) { linkedSetOf() }.add(callback)
            true
        }
        /**
         * The callback runs after the synchronized block is left, so it may call back into this
         * object. The returned unregister function then finds no stored listener and does nothing.
         */
        if (!active) callback()
        return {
            synchronized(this) {
                val listeners = closeListeners[session] ?: return@synchronized
                listeners.remove(callback)
                if (listeners.isEmpty()) closeListeners.remove(session)
            }
        }
    }

    fun <T> trackDiscovery(session: String, future: CompletableFuture<T>): CompletableFuture<T> {
        synchronized(this) {
            discovery[session] = (discovery[session] ?: 0) + 1
        }
        // The decrement runs whether the future succeeds or fails. Example: two tracked futures
        // give 2, the first completion leaves 1, and the second removes the entry. If close
        // already removed the entry, count reads 0 and remove does nothing.
        return future.whenComplete { _, _ ->
            synchronized(this) {
                val count = discovery[session] ?: 0
                if (count > 1) {
                    discovery[session] = count - 1
                } else {
                    discovery.remove(session)
                }
            }
        }
    }

    @Synchronized
    fun isDiscovering(session: String): Boolean = (discovery[session] ?: 0) > 0

    /**
     * Works like trackDiscovery, but counts resolution futures in a separate map.
     */
    fun <T> trackResolution(session: String, future: CompletableFuture<T>): CompletableFuture<T> {
        synchronized(this) {
            resolutions[session] = (resolutions[session] ?: 0) + 1
        }
        return future.whenComplete { _, _ ->
            synchronized(this) {
                val count = resolutions[session] ?: 0
                if (count > 1) {
                    resolutions[session] = count - 1
                } else {
                    resolutions.remove(session)
                }
            }
        }
    }

    @Synchronized
    fun isResolving(session: String): Boolean = (resolutions[session] ?: 0) > 0

    @Synchronized
    fun beginRecoveryTask(session: String, kind: String): RecoveryTask {
        val task = RecoveryTask(kind)
        // A task begun for a blank or closed session is returned but not stored, so
        // recoveryWaiting and endRecoveryTask treat it as unknown.
        if (session.isNotBlank() && session !in closed) {
            recoveryTasks.getOrPut(session) { linkedSetOf() }.add(task)
        }
        return task
    }

    @Synchronized
    fun recoveryWaiting(session: String, task: RecoveryTask, waiting: Boolean) {
        val tasks = recoveryTasks[session] ?: return
        if (task in tasks) task.waiting = waiting
    }

    @Synchronized
    fun endRecoveryTask(session: String, task: RecoveryTask) {
        val tasks = recoveryTasks[session] ?: return
        tasks.remove(task)
        if (tasks.isEmpty()) recoveryTasks.remove(session)
    }

    /**
     * True only while some task of kind "source" is marked waiting; tasks of other kinds never
     * count.
     */
    @Synchronized
    fun isRecovering(session: String): Boolean =
        recoveryTasks[session]?.any { it.kind == "source" && it.waiting } == true

    /**
     * The counterpart of isRecovering: true when a "source" task exists that is not waiting.
     */
    @Synchronized
    fun hasActiveDiscovery(session: String): Boolean =
        recoveryTasks[session]?.any { it.kind == "source" && !it.waiting } == true

    @Synchronized
    fun isActive(session: String): Boolean = session.isBlank() || session !in closed

    @Synchronized
    @Throws(InterruptedIOException::class)
    fun register(session: String, connection: HttpURLConnection): HttpURLConnection {
        if (session.isBlank()) return connection
        // The connection is disconnected before the throw, so the caller has no connection left to
        // clean up.
        if (session in closed) {
            connection.disconnect()
            throw InterruptedIOException("Playback session closed")
        }
        connections.getOrPut(session) { linkedSetOf() }.add(connection)
        return connection
    }

    @Synchronized
    fun forget(session: String, connection: HttpURLConnection) {
        val sessionConnections = connections[session] ?: return
        sessionConnections.remove(connection)
        if (sessionConnections.isEmpty()) connections.remove(session)
    }

    fun close(session: String) {
        if (session.isBlank()) return
        // Only the state changes happen under the lock. Listeners and disconnects run after it is
        // released, so a slow disconnect or a listener calling back in does not hold the monitor.
        // Each call is wrapped in runCatching so one failure does not skip the rest. Listeners run
        // before the connections are cut.
        val (pending, listeners) = synchronized(this) {
            closed += session
            discovery.remove(session)
            resolutions.remove(session)
            recoveryTasks.remove(session)
            connections.remove(session)?.toList().orEmpty() to
                closeListeners.remove(session)?.toList().orEmpty()
        }
        listeners.forEach { listener -> runCatching { listener() } }
        pending.forEach { runCatching { it.disconnect() } }
    }
}
