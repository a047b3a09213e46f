/*
 * Posts high-priority notifications on one channel, building and posting each one on a single
 * background thread, and a tap opens MainActivity with the optional target URL as both extra and
 * data. On Android O and later the channel must exist before posting, so init has to run first.
 * When an image URL is given, the text notification is shown at once. A two-thread pool then
 * downloads and downsamples the cover, and re-posts the same id with a big-picture style if it is
 * still showing. A failed image step leaves the text notification in place, and a failed main step
 * is only logged.
 */
package com.lormefen.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object LormefenNotificationManager {
    private const val TAG = "LormefenNotification"
    private const val CHANNEL_ID = "lormefen_alerts"
    private const val CHANNEL_NAME = "Lançamentos e Alertas LormeFen"
    /**
     * With one thread, notifications are built and posted in the order the calls arrive.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Cover downloads run here, up to two at once, so a slow image never holds up the next text
     * notification.
     */
    private val imageExecutor = Executors.newFixedThreadPool(2)

    /**
     * Creating a channel with an id that already exists does not add a second one, and below API
     * 26 this does nothing.
     */
    fun init(context: Context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificações de novos lançamentos de filmes, episódios, respostas de comentários e suporte do LormeFen"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showNotification(
        context: Context,
        title: String,
        message: String,
        imageUrl: String? = null,
        targetUrl: String? = null,
        notificationId: Int? = null
    ) {
        executor.execute {
            try {
                // NEW_TASK is needed because the context may not be an activity, and CLEAR_TOP
                // removes activities stacked above an existing MainActivity.
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    if (!targetUrl.isNullOrEmpty()) {
                        putExtra("targetUrl", targetUrl)
                        // Setting data makes intents with different URLs unequal, so they get
                        // separate PendingIntents even when they share a request code.
                        data = Uri.parse(targetUrl)
                    }
                }
                // Without an id, the request code is the clock's milliseconds modulo 10000, so
                // 1700000012345 gives 2345.
                val fallbackId = (System.currentTimeMillis() % 10000).toInt()
                val reqId = notificationId ?: fallbackId
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    reqId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(message)
                    )
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

                val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // This id is computed separately, modulo 100000, so it need not equal reqId:
                // 1700000012345 gives 12345. Posting with an id already in use replaces that
                // notification.
                val finalId = notificationId ?: (System.currentTimeMillis() % 100000).toInt()
                notifManager.notify(finalId, builder.build())

                if (!imageUrl.isNullOrEmpty()) {
                    imageExecutor.execute {
                        try {
                            val connection = URL(imageUrl).openConnection() as HttpURLConnection
                            connection.connectTimeout = 3000
                            connection.readTimeout = 3000
                            // Reads at most about 2 MB within 6 seconds; larger images are dropped.
                            val bytes = try {
                                connection.inputStream.use { stream ->
                                    val buffered = ByteArrayOutputStream()
                                    val chunk = ByteArray(8192)
                                    val started = SystemClock.elapsedRealtime()
                                    // Time is checked only between reads, so one slow read can
                                    // push past 6000 ms by up to the 3000 ms read timeout.
                                    while (buffered.size() <= 2_097_152 && SystemClock.elapsedRealtime() - started < 6000L) {
                                        val read = stream.read(chunk)
                                        if (read < 0) break
                                        buffered.write(chunk, 0, read)
                                    }
                                    buffered.toByteArray().takeIf { it.size <= 2_097_152 }
                                }
                            } finally {
                                connection.disconnect()
                            }
                            // This return ends only the image task, and the text notification
                            // stays.
                            if (bytes == null) return@execute

                            // This first decode reads only the dimensions and allocates no pixels.
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                            // Downsamples until the longest side fits in 1024 pixels.
                            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize.coerceAtLeast(1) > 1024) {
                                options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
                            }
                            // Unreadable data decodes to null and ends the task quietly.
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return@execute

                            // The builder from the text post is reused, so title, text, tap intent
                            // and id stay the same.
                            builder.setLargeIcon(bitmap)
                            builder.setStyle(
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                                    .setBigContentTitle(title)
                                    .setSummaryText(message)
                            )
                            // The re-post then updates the image without sounding or vibrating
                            // again.
                            builder.setOnlyAlertOnce(true)
                            // Re-posts with the cover only while the notification is still shown.
                            if (notifManager.activeNotifications.any { it.id == finalId }) {
                                notifManager.notify(finalId, builder.build())
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Capa indisponível; aviso textual preservado: ${e.javaClass.simpleName}")
                        }
                    }
                }
            } catch (e: Exception) {
                // This also catches failures while building the intent or posting the text
                // notification.
                Log.e(TAG, "Erro ao disparar notificação nativa: ${e.message}")
            }
        }
    }
}
