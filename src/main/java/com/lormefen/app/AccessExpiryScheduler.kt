/*
 * Keeps an on-device access deadline and a daily 19:00 reminder, both driven by values in the
 * PREFS shared preferences. schedule arms the expiry alarm from an ISO-8601 instant; when it
 * fires, onAlarm either re-arms or calls markExpired, which writes plan_status "expired", notifies
 * MainActivity, posts one notice per deadline and starts the reminder chain. reconcile and onAlarm
 * first compare the clock with last_known_timestamp and force expiry if it went back more than a
 * minute. The reminder alarm is one-shot and inexact, so each firing schedules the next; it is
 * cancelled while access is active or the device is not primary.
 */
package com.lormefen.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Agenda o instante em que o acesso vence e os lembretes diários de remarketing.
 *
 * Quando o sistema chama o alarme, o app marca a sessão como vencida no mesmo
 * aparelho, mesmo se foi fechado enquanto estava em segundo plano.
 */
object AccessExpiryScheduler {
    private const val TAG = "LormeFenAccessExpiry"
    private const val PREFS = "lormefen_auth_session"
    private const val ACTION_EXPIRE = "com.lormefen.app.ACCESS_EXPIRE"
    /**
     * Also the request code of the expiry PendingIntent, so the alarm and its notification share
     * 401.
     */
    const val NOTIFICATION_ID_EXPIRY = 401
    private const val ACTION_REMARKETING = "com.lormefen.app.ACCESS_REMARKETING"
    const val NOTIFICATION_ID_REMARKETING = 402

    /**
     * Picked in turn by remarketing_rotation_idx modulo the list size, so adding or removing
     * entries changes which message comes next.
     */
    private val REMARKETING_MESSAGES = listOf(
        "Sentimos sua falta na LormeFen! 🍿 Seu acesso terminou, mas grandes lançamentos acabaram de chegar. Renove seu plano e curta a melhor noite de cinema com sua família!",
        "Que tal relaxar hoje à noite? 🎬 Seu período de acesso expirou. Acesse o LormeFen agora, escolha seu plano e continue maratonando suas séries favoritas em Full HD!",
        "Sua maratona não pode parar! ⭐ O catálogo do LormeFen está recheado de novidades esperando por você. Reative sua assinatura e aproveite sem travas!",
        "A pipoca está pronta? 🍿 Reative seu plano no LormeFen e tenha acesso ilimitado a milhares de filmes, séries e canais ao vivo hoje mesmo!",
        "Novos filmes e episódios adicionados! 📺 Seu plano venceu, mas seu próximo filme favorito já está disponível. Volte para o LormeFen e escolha seu plano!"
    )

    /**
     * Request code plus action identify this alarm, with FLAG_IMMUTABLE always added; with
     * FLAG_NO_CREATE it returns null when no matching intent exists, which the cancel methods use
     * to skip.
     */
    private fun alarmIntent(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID_EXPIRY,
            Intent(context, AccessExpiryReceiver::class.java).setAction(ACTION_EXPIRE),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Same shape as alarmIntent but with request code 402 and its own action, so neither alarm
     * replaces the other.
     */
    private fun remarketingAlarmIntent(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID_REMARKETING,
            Intent(context, AccessExpiryReceiver::class.java).setAction(ACTION_REMARKETING),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * An unparseable endsAt, missing AlarmManager or null intent returns silently. The old expiry
     * alarm is cancelled first, and a deadline already past goes to markExpired instead of arming
     * an alarm.
     */
    fun schedule(context: Context, endsAt: String) {
        val deadlineMs = runCatching { Instant.parse(endsAt).toEpochMilli() }.getOrNull() ?: return
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        alarm.cancel(pending)

        if (deadlineMs <= System.currentTimeMillis()) {
            markExpired(context)
            return
        }

        // Com o acesso ainda ativo, os alarmes diários de remarketing não são necessários
        cancelRemarketing(context)

        try {
            // From Android 12 on, exact alarms need the app to be allowed; otherwise the inexact
            // while-idle alarm is used and may fire after deadlineMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadlineMs, pending)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadlineMs, pending)
            }
        } catch (error: SecurityException) {
            // Alarme exato pode ser negado; usa o agendamento aproximado no lugar.
            Log.w(TAG, "Alarme exato não permitido; usando agendamento aproximado", error)
            // Inexact fallback when the exact call throws SecurityException.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadlineMs, pending)
        }
    }

    /**
     * Stops both alarms; FLAG_NO_CREATE means no intent is created just to be cancelled, and the
     * PendingIntent itself is cancelled too.
     */
    fun cancel(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmIntent(context, PendingIntent.FLAG_NO_CREATE)?.let {
            alarm.cancel(it)
            it.cancel()
        }
        cancelRemarketing(context)
    }

    fun cancelRemarketing(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        remarketingAlarmIntent(context, PendingIntent.FLAG_NO_CREATE)?.let {
            alarm.cancel(it)
            it.cancel()
        }
    }

    /**
     * Arms one inexact alarm for the next 19:00 local time; every reminder must call this again to
     * keep the daily chain going. Example: at 20:15 the calendar reads today 19:00, already past,
     * so one day is added, giving tomorrow 19:00.
     */
    fun scheduleNextDailyRemarketing(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = remarketingAlarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return

        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 19)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        
        // Se já passou das 19:00 de hoje, agendar para amanhã
        if (calendar.timeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        try {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
            Log.i(TAG, "⏰ Notificação diária de remarketing agendada para: ${calendar.time}")
        } catch (e: Exception) {
            // Failure is only logged, so the chain stops until something schedules it again.
            Log.w(TAG, "Falha ao agendar remarketing diário: ${e.message}")
        }
    }

    /**
     * Rebuilds alarm state from saved prefs; the receiver runs it for any action other than the
     * two alarm actions.
     */
    fun reconcile(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val status = p.getString("plan_status", "").orEmpty()
        val endsAt = p.getString("access_ends_at", "").orEmpty()
        val nowMs = System.currentTimeMillis()
        
        // PROTEÇÃO ANTI-CLOCK TAMPERING: Se o relógio do aparelho retrocedeu bruscamente (em mais de 60s)
        // em relação ao último valor seguro conhecido salvo em disco, assumimos adulteração maliciosa!
        val lastKnownMs = p.getLong("last_known_timestamp", 0L)
        // Example: last known 10:00:00, clock now 09:58:30 is 90 s behind, past the 60 s margin,
        // so expiry is forced without reading the deadline; a 30 s step back passes.
        if (lastKnownMs > 0L && nowMs < lastKnownMs - 60000L) {
            Log.w(TAG, "Adulteração de relógio detectada durante reconciliação! Forçando status de expiração.")
            markExpired(context, force = true)
            return
        }
        
        // Atualiza o último timestamp seguro conhecido (Forward Time Only)
        if (nowMs > lastKnownMs) {
            // Only ever moves forward, so later checks compare against the highest time seen.
            p.edit().putLong("last_known_timestamp", nowMs).apply()
        }

        // A blank deadline means no session to track: both alarms are cancelled.
        if (endsAt.isBlank()) {
            cancel(context)
            return
        }
        // An unparseable endsAt maps to 0, outside 1..nowMs, so it takes the schedule branch
        // unless status is expired, and schedule then returns on the same parse failure.
        val deadlineMs = runCatching { Instant.parse(endsAt).toEpochMilli() }.getOrDefault(0L)
        // A future deadline with status not expired re-arms the alarm; a past deadline or expired
        // status goes to markExpired, which still re-arms if the deadline is in the future.
        if (deadlineMs !in 1..nowMs && status != "expired") schedule(context, endsAt)
        else markExpired(context)
    }

    /**
     * Returns without action if endsAt no longer parses. An alarm arriving before the deadline,
     * such as when endsAt was moved later after arming, only re-arms.
     */
    fun onAlarm(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val endsAt = p.getString("access_ends_at", "").orEmpty()
        val deadlineMs = runCatching { Instant.parse(endsAt).toEpochMilli() }.getOrNull() ?: return
        val nowMs = System.currentTimeMillis()
        
        // PROTEÇÃO ANTI-CLOCK TAMPERING: se o relógio retrocedeu mais de 60s em relação ao último
        // valor conhecido, bloqueia o acesso imediatamente
        val lastKnownMs = p.getLong("last_known_timestamp", 0L)
        if (lastKnownMs > 0L && nowMs < lastKnownMs - 60000L) {
            Log.w(TAG, "Adulteração de relógio detectada no alarme! Bloqueando acesso imediatamente.")
            markExpired(context, force = true)
            return
        }
        
        // Atualiza o último timestamp seguro conhecido
        if (nowMs > lastKnownMs) {
            p.edit().putLong("last_known_timestamp", nowMs).apply()
        }
        
        if (nowMs < deadlineMs) schedule(context, endsAt) else markExpired(context)
    }

    /**
     * Sends only when status is expired and the device counts as primary; device_role defaults
     * from is_primary_device, so an unset role follows that flag.
     */
    fun onRemarketingAlarm(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val status = p.getString("plan_status", "")
        val isPrimary = p.getBoolean("is_primary_device", true)
        val deviceRole = p.getString("device_role", if (isPrimary) "PRIMARY_OWNER" else "SECONDARY_GUEST").orEmpty()

        // Somente o aparelho primário (PRIMARY_OWNER) dispara notificações de remarketing
        if (status == "expired" && isPrimary && deviceRole != "SECONDARY_GUEST") {
            // Formatted in the default time zone, so the once-a-day check is by local calendar
            // day.
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val lastRemarketingDate = p.getString("last_remarketing_date", "")

            // Trava de segurança pra garantir que só dispara 1x ao dia
            if (lastRemarketingDate == todayStr) {
                // The chain still continues to tomorrow even when today's message is skipped.
                Log.i(TAG, "Remarketing de hoje ($todayStr) já foi disparado. Pulando para amanhã.")
                scheduleNextDailyRemarketing(context)
                return
            }

            // Rotaciona a mensagem a cada disparo
            val rotationIdx = p.getInt("remarketing_rotation_idx", 0)
            // Example: stored index 7 with five messages picks index 2 and stores 3, so after the
            // first send the stored value stays within the list size.
            val messageIdx = rotationIdx % REMARKETING_MESSAGES.size
            val message = REMARKETING_MESSAGES[messageIdx]

            // Date and index are saved before showing, so a failed notification still counts as
            // today's send.
            p.edit()
                .putString("last_remarketing_date", todayStr)
                .putInt("remarketing_rotation_idx", messageIdx + 1)
                .apply()

            try {
                LormefenNotificationManager.init(context)
                LormefenNotificationManager.showNotification(
                    context = context,
                    title = "Volte para o LormeFen",
                    message = message,
                    imageUrl = null,
                    targetUrl = "http://127.0.0.1:8080/auth",
                    notificationId = NOTIFICATION_ID_REMARKETING,
                )
            } catch (error: Throwable) {
                // Any failure while showing is logged and the next day is still scheduled.
                Log.w(TAG, "Não foi possível disparar notificação de remarketing", error)
            }

            // Agenda o alarme para amanhã
            scheduleNextDailyRemarketing(context)
        } else {
            // Aparelho não primário ou plano não vencido: o remarketing diário é cancelado.
            cancelRemarketing(context)
        }
    }

    internal fun isExpiryAction(action: String?): Boolean = action == ACTION_EXPIRE
    internal fun isRemarketingAction(action: String?): Boolean = action == ACTION_REMARKETING

    /**
     * force skips the early-alarm guard and is passed only by the clock-rollback checks. Without
     * it, an empty or unparseable endsAt counts as 0, never in the future, so expiry proceeds.
     */
    private fun markExpired(context: Context, force: Boolean = false) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val endsAt = p.getString("access_ends_at", "").orEmpty()
        val currentDeadlineMs = runCatching { Instant.parse(endsAt).toEpochMilli() }.getOrDefault(0L)

        // Alarme antecipado: se o prazo salvo ainda não passou e não é forçado, apenas reagenda.
        if (!force && currentDeadlineMs > System.currentTimeMillis()) {
            // Deadline still ahead: re-arm and leave plan_status unchanged.
            schedule(context, endsAt)
            return
        }

        // Marca o plano como vencido
        p.edit().putString("plan_status", "expired").apply()

        val isPrimary = p.getBoolean("is_primary_device", true)
        val deviceRole = p.getString("device_role", if (isPrimary) "PRIMARY_OWNER" else "SECONDARY_GUEST").orEmpty()
        val primaryHardwareId = p.getString("primary_hardware_id", "").orEmpty()
        val currentHardwareId = p.getString("device_hardware_id", "").orEmpty()

        val isPrimaryModeOrLegacy = isPrimary && deviceRole != "SECONDARY_GUEST"
        val isHardwareMismatch = primaryHardwareId.isNotBlank() && currentHardwareId.isNotBlank() && primaryHardwareId != currentHardwareId
        // Expels only a device not in primary mode whose two saved hardware ids are both non-blank
        // and differ; a blank id never expels.
        val shouldExpel = !isPrimaryModeOrLegacy && isHardwareMismatch

        if (shouldExpel) {
            Log.w(TAG, "🚨 [MULTI-SCREEN] markExpired em aparelho secundário ($deviceRole). Auto-expulsão atômica em 0ms...")
            // An expelled device clears its session and gets no expiry notice or reminders.
            LormefenLocalServer.clearAccountSession(context)
            MainActivity.handleDeviceTransferred()
            return
        }

        MainActivity.handleAccessExpired()

        // Evita spam: só notifica usuário de expiração uma vez na virada do expires_at
        val lastNotifiedEndsAt = p.getString("last_notified_ends_at", "")
        // A blank endsAt always notifies, since nothing is stored to compare; a deadline already
        // notified goes straight to the daily reminder.
        val shouldNotifyExpiredUser = endsAt.isBlank() || lastNotifiedEndsAt != endsAt

        if (!shouldNotifyExpiredUser) {
            // Agenda o remarketing diário das 19h
            scheduleNextDailyRemarketing(context)
            return
        }

        if (endsAt.isNotBlank()) {
            // Recorded before showing, so a failed notice is not retried for this deadline.
            p.edit().putString("last_notified_ends_at", endsAt).apply()
        }

        // Failures are only logged; the reminder is scheduled either way.
        runCatching {
            LormefenNotificationManager.init(context)
            LormefenNotificationManager.showNotification(
                context = context,
                title = "Seu acesso LormeFen terminou",
                message = "Abra o aplicativo para escolher um plano.",
                imageUrl = null,
                targetUrl = "http://127.0.0.1:8080/auth",
                notificationId = NOTIFICATION_ID_EXPIRY,
            )
        }.onFailure { Log.w(TAG, "Não foi possível mostrar o aviso de vencimento", it) }

        // Agenda o remarketing diário das 19h
        scheduleNextDailyRemarketing(context)
    }
}
