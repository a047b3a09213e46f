package com.lormefen.app

import android.content.Context

/** The device side of the local portal's account session. */
object LormefenLocalServer {
    private const val PREFS = "lormefen_auth_session"
    private const val KEY_LAST_KNOWN_TIMESTAMP = "last_known_timestamp"

    /**
     * Signs the account out on this device. The clock reference stays, so the rollback check of
     * AccessExpiryScheduler keeps working after the sign-out.
     */
    fun clearAccountSession(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastKnown = prefs.getLong(KEY_LAST_KNOWN_TIMESTAMP, 0L)
        prefs.edit().clear().putLong(KEY_LAST_KNOWN_TIMESTAMP, lastKnown).apply()
    }
}
