/*
 * The keep-alive foreground service. ServiceController starts it while there is live work and the
 * app is in front, and hands it the live counts through attach. The service shows an ongoing
 * notification that names the work and opens the sessions screen when tapped, keeps it current,
 * and stops itself once the work is gone; its stop is reported back so the controller can check
 * again.
 */
package dev.keel.android.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import dev.keel.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Keeps sessions, forwards, transfers and served folders alive while the app is in the background,
 * with an ongoing notification.
 */
class KeelSessionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watch: Job? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground promptly, before the counts arrive.
        ensureChannel(this)
        show(LiveCounts())
        if (watch == null) {
            watch = scope.launch {
                work.collect { counts ->
                    if (counts.total > 0) {
                        show(counts)
                    } else {
                        ServiceCompat.stopForeground(this@KeelSessionService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        // Not restarted by the system after a kill: the controller starts it again when needed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        running = false
        onStopped()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun show(counts: LiveCounts) {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(counts),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    private fun notification(counts: LiveCounts): Notification {
        // The tap sends OPEN_SESSIONS to MainActivity (its manifest filter), which opens the
        // sessions screen.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(ACTION_OPEN_SESSIONS).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_keel)
            .setContentTitle("Keel is keeping your connections open")
            .setContentText(describe(counts))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        /** The notification channel of the ongoing notification. */
        const val CHANNEL_ID = "sessions"

        /** The ongoing notification's id. */
        const val NOTIFICATION_ID = 1

        /** MainActivity.ACTION_OPEN_SESSIONS. */
        private const val ACTION_OPEN_SESSIONS = "dev.keel.android.OPEN_SESSIONS"

        /** True from the service's creation until it is destroyed. */
        @Volatile
        var running: Boolean = false
            private set

        private var work: Flow<LiveCounts> = flowOf(LiveCounts())
        private var onStopped: () -> Unit = {}

        /** Hands the service the live work it follows and what to call once it has stopped. */
        internal fun attach(work: Flow<LiveCounts>, onStopped: () -> Unit) {
            this.work = work
            this.onStopped = onStopped
        }

        /** Creates the notification channel; KeelApp calls it at start. */
        fun ensureChannel(context: Context) {
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("Open connections")
                    .setDescription("Shown while sessions, forwards or transfers run in the background.")
                    .build(),
            )
        }

        /** "2 sessions · 1 forward", naming each kind of live work there is. */
        internal fun describe(counts: LiveCounts): String =
            listOf(
                counts.sessions to "session",
                counts.forwards to "forward",
                counts.transfers to "transfer",
                counts.served to "served folder",
            ).filter { it.first > 0 }
                .joinToString(" · ") { (n, word) -> if (n == 1) "1 $word" else "$n ${word}s" }
                .ifEmpty { "Starting…" }
    }
}
