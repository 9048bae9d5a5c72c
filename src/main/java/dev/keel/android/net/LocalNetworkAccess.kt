/*
 * Decides whether an outgoing or listening connection to a host may reach the local network under
 * the Android 17 local-network permission, and asks the user through an attached UI when it may
 * not. check first tries the cheap grant test, then classifies the target through the injected
 * resolve and onLink functions, and refuses unless a prompt can be shown. Prompts are serialized
 * by a mutex and published as a single pending Request on a StateFlow, which a UI observes and
 * settles by completing its answer. attachUi must be open and foreground true before check will
 * ask rather than throw.
 */
package dev.keel.android.net

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import dev.keel.core.net.LocalNetwork
import dev.keel.core.net.LocalNetworkDeniedException
import dev.keel.core.net.NetworkAccessGate
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * `ACCESS_LOCAL_NETWORK` enforcement for Android 17+ (API 37). The gate only applies when both the
 * device runs API 37 or later and the app targets API 37 or later; otherwise it is a no-op.
 */
public class LocalNetworkAccess(
    private val context: Context,
    private val foreground: StateFlow<Boolean>,
    sdkInt: Int = Build.VERSION.SDK_INT,
    private val isGranted: () -> Boolean = {
        ContextCompat.checkSelfPermission(context, PERMISSION) ==
            PackageManager.PERMISSION_GRANTED
    },
    private val resolve: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() },
    private val onLink: (InetAddress) -> Boolean = { onDirectRoute(context, it) },
) : NetworkAccessGate {

    // Read on every access to required, so a test can change it after construction.
    @VisibleForTesting
    internal var sdkInt: Int = sdkInt

    /** A pending permission prompt: [id], the [host] asked about, and the [answer] to settle. */
    public class Request(
        public val id: Long,
        public val host: String,
        public val answer: CompletableDeferred<Boolean>,
    )

    // Both the device and the app's target must be Android 17 or later.
    public val required: Boolean
        get() = sdkInt >= ANDROID_17 &&
            context.applicationInfo.targetSdkVersion >= ANDROID_17

    // Always true when the permission is not required, so older devices or targets pass every
    // check.
    public val granted: Boolean
        get() = !required || isGranted()

    /** True when the permission is required but not granted. */
    override val restricted: Boolean
        get() = !granted

    // Request ids start at 1 and increase by one per prompt.
    private val seq = AtomicLong(1)
    private val _pending = MutableStateFlow<Request?>(null)
    // A UI collects this and completes the request's answer; null means no prompt is showing.
    public val pending: StateFlow<Request?> = _pending.asStateFlow()

    /** A host's [attachUi] count — a positive count lets [check] ask; an activity-less engine, zero, does not. */
    private val hosts = AtomicInteger(0)

    /**
     * Serializes interactive prompts. [check] only reaches [ask] — the sole writer of [_pending] —
     * while holding this.
     */
    private val asking = Mutex()

    /** Begin hosting the prompt: subsequent [check] calls may await a grant. Close on detach. */
    public fun attachUi(): AutoCloseable {
        // Each open handle adds one, so nested or repeated attaches keep the count positive until
        // all are closed.
        hosts.incrementAndGet()
        return AutoCloseable { hosts.decrementAndGet() }
    }

    /**
     * Gate a LAN attempt for [host]:[port]. Non-LAN (via the resolved address), grant-free, or
     * granted targets return at once. A LAN target with no granted permission is asked through the
     * host UI when the script is interactive, a UI is attached, and the app is in the foreground;
     * granted → return; denied → throw [LocalNetworkDeniedException]. Otherwise it likewise throws,
     * so a background or headless call never raises a prompt.
     */
    override suspend fun check(host: String, port: Int, interactive: Boolean, listen: Boolean) {
        // Checked before classification so granted or exempt callers never resolve the host.
        if (granted) return
        // Resolution may block on DNS, so classification runs on the IO dispatcher.
        val lan = withContext(Dispatchers.IO) { LocalNetwork.targetsLocalNetwork(host, resolve, onLink) }
        if (!lan) return
        // Without an attached UI or foreground there is no sheet to ask — fail hard rather than hang
        // on a silent background/headless call.
        if (!interactive || hosts.get() == 0 || !foreground.value) throw LocalNetworkDeniedException(host)
        // Held across ask(): serialized prompts; a second waiter re-checks the grant once settled.
        asking.withLock {
            // A caller that queued behind another prompt returns here without asking again if that
            // prompt led to a grant.
            if (granted) return
            if (!ask(host)) throw LocalNetworkDeniedException(host)
        }
    }

    private suspend fun ask(host: String): Boolean {
        // The deferred stays incomplete until the UI answers, so await below suspends for as long
        // as the sheet is open.
        val request = Request(seq.getAndIncrement(), host, CompletableDeferred())
        _pending.value = request
        // A false answer still passes if the permission was granted meanwhile, for example from
        // the settings screen.
        return try {
            // The user may dismiss the sheet, but a grant through the system surface still flips granted.
            request.answer.await() || granted
        } finally {
            // Compare-and-set clears only this request, so it never wipes a different one; it also
            // runs when the awaiting coroutine is cancelled.
            _pending.compareAndSet(request, null)
        }
    }

    public companion object {
        /** Android 17's API level. */
        public const val ANDROID_17: Int = 37

        /** The Android 17 local-network permission. */
        public const val PERMISSION: String = "android.permission.ACCESS_LOCAL_NETWORK"

        /**
         * On-device classification: is [a] directly on-link on a Wi-Fi or Ethernet network (a
         * matching route that is not the default route and has no gateway)?
         */
        public fun onDirectRoute(context: Context, a: InetAddress): Boolean {
            // Below API 29 every address is classified as not on a direct route.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            return try {
                val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
                @Suppress("DEPRECATION")
                cm.allNetworks.any { network ->
                    val transports = cm.getNetworkCapabilities(network) ?: return@any false
                    // Only Wi-Fi or Ethernet networks that are not VPNs can make an address count
                    // as on-link.
                    when {
                        // A VPN network never counts as the direct LAN.
                        transports.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> false
                        !transports.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !transports.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> false
                        else -> {
                            val routes = cm.getLinkProperties(network)?.routes.orEmpty()
                            routes.any { r -> !r.isDefaultRoute && !r.hasGateway() && r.matches(a) }
                        }
                    }
                }
            } catch (_: Throwable) {
                // Any failure while querying networks, including a SecurityException, classifies
                // the address as not on-link.
                false
            }
        }
    }
}

/**
 * The app-details screen where the user grants or revokes Local Network Access.
 */
public fun localNetworkSettingsIntent(context: Context): Intent =
    Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Open the Local Network Access management surface. Falls back to top-level Settings if the
 * package-scoped screen cannot launch.
 */
public fun openLocalNetworkSettings(context: Context) {
    try {
        // FLAG_ACTIVITY_NEW_TASK on the intent lets a non-activity context start it.
        context.startActivity(localNetworkSettingsIntent(context))
    } catch (_: Throwable) {
        // Failures of the fallback launch are discarded, so this function never throws.
        runCatching {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
