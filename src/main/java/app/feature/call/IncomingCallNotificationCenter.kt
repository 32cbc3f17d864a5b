/*
 * Posts and removes a ringing notification for each incoming call. publishOnlineSignal checks the
 * call id, the notification permission, whether notifications are enabled and the chosen channel.
 * It then passes the session a Driver whose show posts the alert through post and whose cancel
 * removes it. It also schedules the returned lease to expire 30 seconds later. cancel updates the
 * session first and then removes the notifications directly. One session and one main-looper
 * handler are shared by every call.
 */
package app.feature.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import app.MainActivity

internal object IncomingCallNotificationCenter {
    private const val CHANNEL_ID = "incoming_call_alerts_v1"
    private const val LEGACY_CHANNEL_ID = "incoming_calls"
    private const val CHANNEL_NAME = "语音和视频来电"
    /**
     * Every posted alert uses this id and is told apart by its tag; the per-call request id is
     * built on top of it.
     */
    private const val NOTIFICATION_ID_BASE = 17_000
    /**
     * A single session is shared by all calls, and publishOnlineSignal, cancel, cancelAll and
     * isDismissed all go through it.
     */
    private val session = IncomingCallAlertSession()
    /**
     * Uses the main looper, so expiry callbacks run on the main thread whichever thread published.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The returned id is dropped, because the call only makes sure a usable channel exists
        // before the first alert.
        selectedChannel(manager)
    }

    private fun selectedChannel(manager: NotificationManager): String {
        // The SDK check comes first, so hasUserSetSound, which needs API 30, is never reached on
        // older systems.
        val legacy = manager.getNotificationChannel(LEGACY_CHANNEL_ID)
        // Keep an existing legacy channel on older systems, or when it is not
        // high-importance with a sound, or when the user has changed it;
        // otherwise use the v1 channel, creating it if needed.
        if (
            legacy != null && (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                    legacy.importance < NotificationManager.IMPORTANCE_HIGH || legacy.sound == null ||
                    legacy.hasUserSetImportance() || legacy.hasUserSetSound()
            )
        ) return LEGACY_CHANNEL_ID

        val existing = manager.getNotificationChannel(CHANNEL_ID)
        // A channel's importance and sound are fixed once it is created, so the settings below
        // only take effect on first creation.
        if (existing == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "语音或视频来电时的通知、铃声和震动"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(
                    Settings.System.DEFAULT_RINGTONE_URI,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                // The phone vibrates 800 ms, pauses 600 ms, then vibrates 800 ms, with no initial
                // delay.
                vibrationPattern = longArrayOf(0L, 800L, 600L, 800L)
            }
            manager.createNotificationChannel(channel)
        }
        return CHANNEL_ID
    }

    fun publishOnlineSignal(context: Context, callId: Long) {
        // Non-positive ids are ignored, which also keeps notificationId in its positive range.
        if (callId <= 0L) return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val appContext = context.applicationContext
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) return

        val channelId = selectedChannel(manager)
        // Skip the alert when the user has turned the channel off.
        val channel = manager.getNotificationChannel(channelId)
        // A missing channel gives null here and does not stop the alert.
        if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return

        // The driver lets the session post or remove this call's alert. A null result ends here
        // without scheduling expiry.
        val lease = session.offer(
            callId,
            object : IncomingCallAlertSession.Driver {
                override fun show(callId: Long) {
                    post(appContext, manager, channelId, callId)
                }

                override fun cancel(callId: Long) {
                    manager.cancel(notificationTag(callId), NOTIFICATION_ID_BASE)
                    manager.cancel(notificationId(callId))
                    Log.i("VeyaIncomingAlert", "CANCELED callId=$callId")
                }
            },
        ) ?: return

        // Let the alert session expire after the ringing window.
        handler.postDelayed({ session.expire(lease) }, 30_000L)
    }

    private fun post(
        context: Context,
        manager: NotificationManager,
        channelId: String,
        callId: Long,
    ) {
        // The per-call request id and the call-specific data URI keep each call's PendingIntent
        // separate, so FLAG_UPDATE_CURRENT only refreshes the same call's extras.
        val requestId = notificationId(callId)
        // Falls back to MainActivity when the package has no launch intent. CLEAR_TOP with
        // SINGLE_TOP lets an existing top instance receive the intent instead of a new one being
        // stacked.
        val launch = (context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java))
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            .setData(Uri.parse("veya-incoming://call/$callId"))
            .putExtra(IncomingCallLaunchRegistry.EXTRA_CALL_ID, callId)
            .putExtra(IncomingCallLaunchRegistry.EXTRA_FROM_NOTIFICATION, true)
        val open = PendingIntent.getActivity(
            context,
            requestId,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Veya 来电")
            .setContentText("点击查看并接听语音或视频来电")
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(open)
            .setAutoCancel(false)
            .setOngoing(true)
            // The ringing banner removes itself after the ringing window.
            .setTimeoutAfter(30_000L)
            .build()
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or removed,
        // including by the timeout.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // The id is fixed and the tag is per call, so each call keeps its own entry and a repeat
        // post for the same call replaces it.
        manager.notify(notificationTag(callId), NOTIFICATION_ID_BASE, notification)
        Log.i("VeyaIncomingAlert", "POSTED callId=$callId")
    }

    fun cancel(context: Context, callId: Long) {
        if (callId <= 0L) return
        // The session is updated even when no NotificationManager is available.
        session.cancel(callId)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Removes both the tagged alert that post creates and any untagged notification under the
        // per-call id.
        manager.cancel(notificationTag(callId), NOTIFICATION_ID_BASE)
        manager.cancel(notificationId(callId))
    }

    /**
     * Clears only the session state; notifications already posted are not removed here.
     */
    fun cancelAll() = session.clear()

    fun isDismissed(callId: Long): Boolean = session.isDismissed(callId)

    private fun notificationTag(callId: Long) = "incoming-call-$callId"

    /**
     * For example, callId 123456 gives 17000 + 3456 = 20456. For positive ids the result stays
     * within 17000..26999.
     */
    private fun notificationId(callId: Long): Int =
        NOTIFICATION_ID_BASE + (callId % 10_000).toInt()
}
