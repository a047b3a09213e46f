package com.lormefen.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessExpiryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val session = context.getSharedPreferences("lormefen_auth_session", Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After fun tearDown() = TestHost.stopWorkManager()

    private fun store(endsInMs: Long, vararg extra: Pair<String, Any>) {
        val edit = session.edit().putString("plan_status", "active")
            .putString("access_ends_at", Instant.ofEpochMilli(System.currentTimeMillis() + endsInMs).toString())
        extra.forEach { (key, value) -> if (value is String) edit.putString(key, value) else edit.putBoolean(key, value as Boolean) }
        edit.commit()
    }

    private fun awaitPosted(id: Int) {
        TestHost.waitUntil { posted.getNotification(id) != null }
    }

    private fun receive(action: String?) {
        AccessExpiryReceiver().onReceive(context, Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun alarmAtTheEndExpiresThePlanNotifiesOnceAndArmsTheReminder() {
        store(8_000)
        val activity = TestHost.launch().get()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(Instant.parse(session.getString("access_ends_at", "")).toEpochMilli(), alarm.triggerAtMs)
        Thread.sleep(alarm.triggerAtMs - System.currentTimeMillis() + 50)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("expired", session.getString("plan_status", ""))
        awaitPosted(AccessExpiryScheduler.NOTIFICATION_ID_EXPIRY)
        assertNotNull(posted.getNotification(AccessExpiryScheduler.NOTIFICATION_ID_EXPIRY))
        assertEquals("http://127.0.0.1:8080/auth", shadowOf(TestHost.webView(activity)).lastLoadedUrl)
        assertTrue(alarms.scheduledAlarms.any {
            java.util.Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }.get(java.util.Calendar.HOUR_OF_DAY) == 19
        })
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        receive("com.lormefen.app.ACCESS_EXPIRE")
        Thread.sleep(200)
        assertEquals(0, posted.size())
    }

    @Test fun earlyAlarmRearmsAndBootReconciles() {
        store(3_600_000)
        receive("com.lormefen.app.ACCESS_EXPIRE")
        assertEquals("active", session.getString("plan_status", ""))
        assertNotNull(alarms.peekNextScheduledAlarm())
        AccessExpiryScheduler.cancel(context)
        assertNull(alarms.peekNextScheduledAlarm())
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun clockSetBackForcesExpiry() {
        store(3_600_000)
        session.edit().putLong("last_known_timestamp", System.currentTimeMillis() + 30_000).commit()
        AccessExpiryScheduler.reconcile(context)
        assertEquals("active", session.getString("plan_status", ""))
        session.edit().putLong("last_known_timestamp", System.currentTimeMillis() + 61_000).commit()
        AccessExpiryScheduler.reconcile(context)
        assertEquals("expired", session.getString("plan_status", ""))
    }

    @Test fun reminderPostsOnceADayWithTheNextMessageOnlyOnThePrimary() {
        store(-1_000)
        session.edit().putString("plan_status", "expired").putInt("remarketing_rotation_idx", 7).commit()
        receive("com.lormefen.app.ACCESS_REMARKETING")
        awaitPosted(AccessExpiryScheduler.NOTIFICATION_ID_REMARKETING)
        val text = posted.getNotification(AccessExpiryScheduler.NOTIFICATION_ID_REMARKETING).extras.getString("android.text")!!
        assertTrue(text, text.startsWith("Sua maratona não pode parar!"))
        assertEquals(3, session.getInt("remarketing_rotation_idx", 0))
        receive("com.lormefen.app.ACCESS_REMARKETING")
        assertEquals(3, session.getInt("remarketing_rotation_idx", 0))
        assertNotNull(alarms.peekNextScheduledAlarm())

        session.edit().putBoolean("is_primary_device", false).putString("last_remarketing_date", "").commit()
        receive("com.lormefen.app.ACCESS_REMARKETING")
        assertEquals(3, session.getInt("remarketing_rotation_idx", 0))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun secondaryDeviceWithAnotherHardwareIdIsSignedOutWithoutNotice() {
        store(-1_000, "is_primary_device" to false, "device_role" to "SECONDARY_GUEST",
            "primary_hardware_id" to "A", "device_hardware_id" to "B")
        AccessExpiryScheduler.reconcile(context)
        val lastKnown = session.getLong("last_known_timestamp", 0)
        assertTrue(lastKnown > 0)
        assertEquals(setOf("last_known_timestamp"), session.all.keys)
        Thread.sleep(200)
        assertEquals(0, posted.size())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
