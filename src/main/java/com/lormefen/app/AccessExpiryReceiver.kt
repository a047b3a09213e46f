/*
 * Routes each broadcast to the scheduler: the expiry action runs the deadline check, the
 * remarketing action runs the daily reminder, and every other action re-reads the saved session
 * and re-arms alarms.
 */
package com.lormefen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receiver dos alarmes de vencimento e de remarketing; outras ações disparam a reconciliação. */
class AccessExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when {
            AccessExpiryScheduler.isExpiryAction(intent.action) -> {
                AccessExpiryScheduler.onAlarm(context)
            }
            AccessExpiryScheduler.isRemarketingAction(intent.action) -> {
                AccessExpiryScheduler.onRemarketingAlarm(context)
            }
            else -> {
                AccessExpiryScheduler.reconcile(context)
            }
        }
    }
}
