/*
 * Runs the tunnel as a foreground VpnService. start and stop send intents to onStartCommand, which
 * shows the notification at once, loads the saved VpnConfig and queues a StartTask or StopTask on
 * the single worker thread, so startTunnel and stopTunnel never overlap. startTunnel builds the
 * TUN from addresses, Routes and per-app rules, hands its fd to Tekcore, then commits it to tun.
 * stopTunnel stops the core, closes tun and leaves the foreground. VpnStatus and the Quick
 * Settings tile are updated on both paths.
 */
package com.melvazo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService

import com.melvazo.tekcore.Tekcore

import java.util.concurrent.Executors

/**
 * The Tek tunnel service. Owns the TUN device and runs the core.
 *
 * Start with [start]/[stop] (or from Quick Settings); each start loads the last
 * saved [VpnConfig], so system service restarts reuse the last profile.
 */
class MelvaZoService : VpnService() {
    companion object {
        const val ACTION_START = "com.melvazo.app.START"
        const val ACTION_STOP = "com.melvazo.app.STOP"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL = "tek_vpn"

        /** Start the tunnel service (foreground on 8+). */
        fun start(context: Context) {
            val intent = Intent(context, MelvaZoService::class.java).setAction(ACTION_START)
            // On Android 8+ a service started this way must promptly call startForeground, and
            // onStartCommand does so through showNotification before queuing any work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Stop the tunnel service. */
        fun stop(context: Context) {
            context.startService(
                Intent(context, MelvaZoService::class.java).setAction(ACTION_STOP),
            )
        }
    }

    /** Serializes tunnel start/stop so a restart can't race the previous teardown. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The committed TUN descriptor is assigned only after Tekcore.start succeeds on it, is
     * replaced on a restart and is cleared by stopTunnel; onDestroy checks it to decide whether a
     * stop is still needed.
     */
    private var tun: ParcelFileDescriptor? = null

    /** Opens the app's main screen, reusing the top instance. */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Asks the system to refresh the Quick Settings tile. */
    private fun requestTileUpdate() {
        // Any exception from the tile request is swallowed, so a refresh failure never breaks the
        // start or stop path that calls this.
        runCatching {
            TileService.requestListeningState(
                this,
                ComponentName(this, TekTileService::class.java),
            )
        }
    }

    /**
     * A null intent, as delivered when the system restarts a sticky service, is not ACTION_STOP
     * and so takes the start path with the last saved profile. Every command is queued on worker
     * instead of running here, which keeps starts and stops in arrival order.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            worker.execute(StopTask(this, null, startId))
            return START_NOT_STICKY
        }
        // Show the foreground notice before any heavyweight engine work.
        val profile = VpnConfig.load(this)
        // With no saved profile the notice still goes up with empty text, because startForeground
        // is required even on the path that stops immediately.
        showNotification(profile?.serverName ?: "", connected = false)

        if (profile == null) {
            // Nothing to connect to: stop with an error instead of throwing.
            worker.execute(StopTask(this, "no saved connection", startId))
            return START_NOT_STICKY
        }
        worker.execute(StartTask(this, profile))
        // STICKY: re-queues the flow when the system restarts the service.
        return START_STICKY
    }

    private fun showNotification(server: String, connected: Boolean) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        // The channel is created on the first call only; later calls, such as the switch to
        // connected, reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager.getNotificationChannel(CHANNEL) == null
        ) {
            val channel = NotificationChannel(
                CHANNEL,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
        // The Disconnect action sends ACTION_STOP back into onStartCommand, which queues the same
        // StopTask as stop().
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, MelvaZoService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = getString(if (connected) R.string.connected else R.string.connecting)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL)
        } else {
            Notification.Builder(this)
        }
        builder.setSmallIcon(R.drawable.ic_stat_tek)
            .setContentTitle(title)
            .setContentText(server)
            .setOngoing(true)
            // Show the connect time once connected.
            .setShowWhen(connected)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(openAppIntent())
            .addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.disconnect),
                    stopIntent,
                ).build(),
            )
            .setColor(0xFF2F80ED.toInt())
        val notice = builder.build()
        // From API 34 startForeground takes a foreground service type, and the system-exempted
        // type is used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notice,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notice)
        }
    }

    /** Builds the TUN and starts the core. Runs on [worker] only. */
    private fun startTunnel(config: VpnConfig) {
        VpnStatus.set("starting", serverId = config.serverId, serverName = config.serverName)
        var fresh: ParcelFileDescriptor? = null
        try {
            val builder = Builder()
                .setSession("Tek")
                .setMtu(config.mtu)
                .addAddress(config.address, 30)
                .addDnsServer(config.dns)

            // Route the tunnel's own /30: clear the last octet's two low bits (10.66.0.5 -> 10.66.0.4/30).
            val network = config.address.let {
                val i = it.lastIndexOf('.')
                if (i == -1) it else it.substring(0, i + 1) + (it.substring(i + 1).toInt() and 0xFC)
            }
            builder.addRoute(network, 30)
            for (route in Routes.publicIPv4()) {
                builder.addRoute(route.address, route.prefix)
            }
            // IPv6: a ULA address plus the global unicast block (2000::/3).
            builder.addAddress("fdfe:dcba:9876::1", 126)
            builder.addRoute("2000::", 3)

            val ownPackage = packageName
            val filtered = config.packages.filter { it != ownPackage }
            // VpnService.Builder rejects allowed and disallowed apps together, so the two modes
            // are exclusive. "only" with nothing left after dropping this app, for example
            // packages = [own package], falls back to the full tunnel. The app itself is never
            // tunneled: it is either left out of the allowed list or explicitly disallowed.
            // Packages that are not installed throw NameNotFoundException and are skipped; if none
            // of them is installed, this is the full tunnel without this app too.
            if (config.perAppMode == "only" && filtered.isNotEmpty()) {
                var allowed = false
                for (pkg in filtered) {
                    try {
                        builder.addAllowedApplication(pkg)
                        allowed = true
                    } catch (_: PackageManager.NameNotFoundException) {
                    }
                }
                if (!allowed) builder.addDisallowedApplication(ownPackage)
            } else {
                // Full tunnel, optionally minus the bypassed apps.
                builder.addDisallowedApplication(ownPackage)
                if (config.perAppMode == "except") {
                    for (pkg in filtered) {
                        try {
                            builder.addDisallowedApplication(pkg)
                        } catch (_: PackageManager.NameNotFoundException) {
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Don't mark the tunnel as metered.
                builder.setMetered(false)
            }
            // Lets the system's VPN settings open the app.
            builder.setConfigureIntent(openAppIntent())

            // establish returns null when the app is no longer the prepared VPN, and that case is
            // turned into an exception handled by the catch below.
            fresh = builder.establish()
                ?: throw IllegalStateException("VPN permission was taken away")

            // Start the core on the TUN fd.
            Tekcore.start(config.config, fresh.fd, config.assetDir)

            // Commit only once the engine came up; a failed start must not leave
            // a dead fd behind for onDestroy to close a second time.
            val old = tun
            tun = fresh
            fresh = null
            old?.close()

            VpnStatus.set(
                "running",
                serverId = config.serverId,
                serverName = config.serverName,
            )
            showNotification(config.serverName, connected = true)
            Tekcore.log("info", "VPN up: ${config.serverName}")
        } catch (e: Throwable) {
            // fresh is non-null only if the failure came after establish and before the commit, so
            // only that uncommitted descriptor is closed here. stopTunnel then stops the core,
            // closes any previously committed tun and records the message, or the exception class
            // name if there is no message.
            runCatching { fresh?.close() }
            Tekcore.log("error", "VPN start failed: ${e.message}")
            stopTunnel(e.message ?: e.javaClass.simpleName)
        } finally {
            // Always, including the error paths: the tile must track the real status.
            requestTileUpdate()
        }
    }

    /** Tears the tunnel down and records [error] as the stop reason. */
    private fun stopTunnel(error: String?, startId: Int = -1) {
        // Skipping "stopping" when already stopped keeps a repeated stop from reporting a fresh
        // teardown; the final "stopped" always carries error.
        if (VpnStatus.state != "stopped") {
            VpnStatus.set("stopping", error = error)
        }
        runCatching { Tekcore.stop() }
        runCatching { tun?.close() }
        tun = null
        VpnStatus.set("stopped", error = error)
        // The notice is removed and stopSelf runs on every stop, including failed starts, so the
        // service does not linger in the foreground. A stop command passes its own startId, so a
        // start that arrived after it keeps the service; -1 stops it in any case.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
        requestTileUpdate()
    }

    override fun onRevoke() {
        // VPN permission was revoked.
        worker.execute(StopTask(this, "revoked"))
    }

    override fun onDestroy() {
        // shutdown still runs tasks already queued, so this stop and any earlier queued start
        // finish in order before the thread ends.
        if (tun != null) {
            worker.execute(StopTask(this, null))
        }
        worker.shutdown()
        super.onDestroy()
    }

    /** Stop queued onto [worker], strictly ordered with start. */
    private class StopTask(private val service: MelvaZoService, private val reason: String?, private val startId: Int = -1) : Runnable {
        override fun run() = service.stopTunnel(reason, startId)
    }
    /**
     * Runs startTunnel on worker; onStartCommand queues it only after the notification is shown.
     */
    private class StartTask(private val service: MelvaZoService, private val config: VpnConfig) : Runnable {
        override fun run() = service.startTunnel(config)
    }
}
