/*
 * Every caller goes through the companion. Each function first reads or changes the lease under
 * the companion lock. It then acts on the ringback and system-call sessions, keyed by that lease's
 * owner and generation. An outgoing call runs prepareOutgoing with a token, may register a system
 * call and ringback, is bound to its id by bindOutgoing, moves through updatePhase and ends with
 * stop. A known call starts with ensureStarted. The service instance itself only shows the
 * notification built from the current lease, and it stops itself if no lease exists.
 */
package app.feature.call

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.feature.chat.CommunicationCoordinator
import app.feature.chat.CommunicationRuntime
import com.pelraro.aisocial.BuildConfig
import com.pelraro.aisocial.R

/**
 * Foreground service that keeps a call alive while the app is in the background. The companion
 * holds the one call lease of the process (CallServiceSession), the outgoing ringback and, when
 * BuildConfig.CALL_SYSTEM_TELECOM is set and the device supports it, the system (telecom) call.
 */
class CallForegroundService : Service() {
    /**
     * Nothing binds to it; control goes only through the companion functions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read under the same lock that every companion function uses for session.
        val lease = synchronized(Companion) { session.current }
        // A start command that arrives after the lease was released stops the service instead of
        // showing a notification with no call behind it.
        if (lease == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Recorded so refreshNotificationIfAllowed and release can reach the live instance.
        running = this
        // A self-managed call (MANAGE_OWN_CALLS) keeps its microphone and camera as a phone call.
        startForeground(NOTIFICATION_ID, notification(this, lease), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        // Not sticky: the lease lives only in this process's memory, so a restarted service would
        // find none.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance registered if an older one is destroyed after
        // it started.
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "active_calls"
        private const val NOTIFICATION_ID = 18_000
        private val session = CallServiceSession()
        private val ringback = OutgoingRingbackSession()
        private val systemCall = OutgoingSystemCallSession()
        /**
         * Set by start(). beginOutgoingRingback does nothing until a service start has happened.
         */
        private var appContext: Context? = null
        /**
         * Null means no notification refresh and no stopForeground on release.
         */
        private var running: CallForegroundService? = null
        /**
         * System-call events are posted here so the coordinator receives them on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        val currentCallId: Long? get() = synchronized(this) { session.current?.callId }

        /** Takes the lease for an outgoing call that has no call id yet and starts the service. */
        fun prepareOutgoing(context: Context, token: String, mediaType: String) {
            // The lease is taken before the service starts, so onStartCommand finds it instead of
            // stopping.
            synchronized(this) { session.acquire(token, mediaType) }
            start(context)
        }

        /** Takes the lease for a known call, or keeps the outgoing one bound to it, and starts the service. */
        fun ensureStarted(context: Context, callId: Long, mediaType: String) {
            // A lease already bound to this id is kept, so an outgoing call keeps its token owner.
            // For example, with the current lease on 41, ensureStarted(ctx, 42, "voice") acquires
            // owner "call-42".
            synchronized(this) { if (session.current?.callId != callId) session.acquire(owner(callId), mediaType, callId) }
            start(context)
        }

        /** Registers the outgoing call with the system when telecom is enabled and supported. */
        fun prepareSystemOutgoing(context: Context, token: String) {
            // The build flag and device support are checked before any lease lookup.
            if (!BuildConfig.CALL_SYSTEM_TELECOM || !AndroidOutgoingCallDriver.supported(context)) return
            // Only the token that holds the current lease may register; a replaced or released
            // token gets nothing.
            val lease = synchronized(this) { session.current?.takeIf { it.owner == token } } ?: return
            val app = context.applicationContext as Application
            // System events reach the coordinator on the main thread, for the call bound by then.
            fun report(event: (CommunicationCoordinator, Long) -> Unit) = mainHandler.post {
                // The call id is read when the posted event runs, so an event before bindOutgoing
                // or after release is dropped.
                currentCallId?.let { event(CommunicationRuntime.get(app), it) }
            }
            systemCall.begin(token, lease.generation, AndroidOutgoingCallDriver(context, lease.mediaType == "video"), object : OutgoingSystemCallSession.Events {
                // Readiness is ignored; the other four events are forwarded through report.
                override fun ready(success: Boolean) = Unit
                override fun routeFailed() { report { coordinator, callId -> coordinator.onSystemCallRouteFailure(callId) } }
                override fun muted(muted: Boolean) { report { coordinator, callId -> coordinator.onSystemCallAudioState(callId, muted, null) } }
                override fun speakerChanged(enabled: Boolean) { report { coordinator, callId -> coordinator.onSystemCallAudioState(callId, null, enabled) } }
                override fun lost() { report { coordinator, callId -> coordinator.onCallForegroundServiceLost(callId) } }
            })
        }

        fun beginOutgoingRingback(token: String) {
            // Requires an earlier start() to have set appContext.
            val context = appContext ?: return
            val lease = synchronized(this) { session.current?.takeIf { it.owner == token } } ?: return
            ringback.begin(token, lease.generation, 0L, AndroidRingbackAudio(context) { systemCall.owns(token, lease.generation) })
        }

        /** Binds the created call to the outgoing lease; false when the lease is gone. */
        fun bindOutgoing(token: String, callId: Long): Boolean {
            // bind returns null when no lease matches the token, and then the ringback and
            // notification are left alone.
            val lease = synchronized(this) { session.bind(token, callId) } ?: return false
            ringback.bind(token, lease.generation, callId)
            refreshNotificationIfAllowed()
            return true
        }

        fun cancelPendingRingback(token: String) {
            val lease = synchronized(this) { session.current?.takeIf { it.owner == token } } ?: return
            // Only the ringback closes; the lease and service stay.
            ringback.close(token, lease.generation)
        }

        /** Releases an outgoing lease that never got a call. */
        fun cancelPending(context: Context, token: String) {
            // Only an unbound lease is released here. Once bindOutgoing has set a call id,
            // stop(callId) is the way out.
            val lease = synchronized(this) { session.current?.takeIf { it.owner == token && it.callId == null } } ?: return
            release(context, lease)
        }

        fun finishRingback(callId: Long) {
            val lease = synchronized(this) { session.current?.takeIf { it.callId == callId } } ?: return
            // Media readiness is reported to the ringback before it closes.
            ringback.mediaReady(lease.owner, lease.generation, callId)
            ringback.close(lease.owner, lease.generation)
        }

        fun stop(context: Context, callId: Long) {
            // A call id that isn't the current lease's is ignored, so a late stop for an old call
            // can't end a newer one.
            val lease = synchronized(this) { session.current?.takeIf { it.callId == callId } } ?: return
            release(context, lease)
        }

        /** The service has the lease for this call, so the call may join its media. */
        fun isReadyFor(callId: Long): Boolean = currentCallId == callId

        internal fun updatePhase(callId: Long, phase: CallServicePhase) {
            // update returns null on a mismatched call id, and then nothing else runs.
            val lease = synchronized(this) { session.update(callId, phase) } ?: return
            // Only CONNECTED activates the system call; the other phases just refresh the text.
            if (phase == CallServicePhase.CONNECTED) systemCall.activate(lease.owner, lease.generation)
            refreshNotificationIfAllowed()
        }

        fun requestSystemMute(callId: Long, muted: Boolean): Boolean {
            val lease = synchronized(this) { session.current?.takeIf { it.callId == callId } } ?: return false
            // False unless a system call is registered for this lease and mute itself returns
            // true.
            return systemCall.registered(lease.owner, lease.generation) && systemCall.mute(lease.owner, lease.generation, muted)
        }

        fun requestSystemSpeaker(callId: Long, enabled: Boolean): Boolean {
            val lease = synchronized(this) { session.current?.takeIf { it.callId == callId } } ?: return false
            return systemCall.registered(lease.owner, lease.generation) && systemCall.speaker(lease.owner, lease.generation, enabled)
        }

        /** Re-posts the ongoing-call notification when notifications are allowed. */
        fun refreshNotificationIfAllowed() {
            val service = running ?: return
            val lease = synchronized(this) { session.current } ?: return
            // Without POST_NOTIFICATIONS the refresh is skipped.
            if (service.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            service.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(service, lease))
        }

        /**
         * For example, call id 42 gives owner "call-42".
         */
        private fun owner(callId: Long) = "call-$callId"

        private fun start(context: Context) {
            // Kept for ringback creation, which receives no context.
            appContext = context.applicationContext
            context.startForegroundService(Intent(context, CallForegroundService::class.java))
        }

        private fun release(context: Context, lease: CallServiceSession.Lease) {
            // The lease is released first, under the lock, and then the ringback, system call and
            // foreground notification for it are torn down.
            synchronized(this) { session.release(lease.owner, lease.generation) }
            ringback.close(lease.owner, lease.generation)
            systemCall.close(lease.owner, lease.generation)
            running?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            context.stopService(Intent(context, CallForegroundService::class.java))
        }

        private fun notification(context: Context, lease: CallServiceSession.Lease): Notification {
            // Re-creating an existing channel is allowed, so this runs on every build of the
            // notification.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "通话中", NotificationManager.IMPORTANCE_LOW))
            // One request code with UPDATE_CURRENT reuses a single PendingIntent across refreshes.
            val open = PendingIntent.getActivity(
                context, NOTIFICATION_ID,
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Exhaustive over the phases, so a new phase needs its own text here.
            val text = when (lease.phase) {
                CallServicePhase.PREPARING -> "正在准备通话"
                CallServicePhase.RINGING -> "正在呼叫对方"
                CallServicePhase.CONNECTING -> "正在连接通话"
                CallServicePhase.CONNECTED -> "通话中"
            }
            // Any media type other than "video" gets the voice-call title.
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.veya_launcher)
                .setContentTitle(if (lease.mediaType == "video") "视频通话" else "语音通话")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build()
        }
    }
}
