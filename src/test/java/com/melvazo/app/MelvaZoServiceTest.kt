package com.melvazo.app

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.IpPrefix
import android.net.LinkAddress
import com.melvazo.tun.ShadowVpnServiceBuilder
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MelvaZoServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engineOutput = ByteArrayOutputStream()
    private val stdout = System.out

    @Before
    fun setUp() {
        VpnStatus.set("stopped")
        // Autoflush is set so that each engine line is in the buffer as soon as it is printed.
        System.setOut(PrintStream(engineOutput, true))
    }

    @After
    fun tearDown() {
        System.setOut(stdout)
    }

    /**
     * By default the profile is mode "off" with no packages; tests override the mode, the packages
     * or the config.
     */
    private fun saveProfile(perAppMode: String = "off", packages: List<String> = emptyList(), config: String = "server tek.example") =
        VpnConfig(config, "/data/tek", perAppMode, packages, "fra-1", "Frankfurt", "10.66.0.5", "10.66.0.1", 1400)
            .also { VpnConfig.save(app, it) }

    /** Delivers what [send] starts to a new service, or to [running], as Android does, then waits for its worker. */
    private fun deliver(send: (Context) -> Unit, running: MelvaZoService? = null): MelvaZoService {
        send(app)
        val intent = shadowOf(app).nextStartedService
        // A running service gets onStartCommand directly with start id 2, as Android does for an
        // existing service; a new one is created and started with id 1.
        val service = running?.apply { onStartCommand(intent, 0, 2) }
            ?: Robolectric.buildService(MelvaZoService::class.java, intent).create().startCommand(0, 1).get()
        awaitWorker(service)
        return service
    }

    private fun ip(address: String) = InetAddress.getByName(address)

    private fun awaitWorker(service: MelvaZoService) {
        // The test reads the private worker executor by reflection and blocks on an empty task,
        // its way of waiting for the work the command queued.
        ReflectionHelpers.getField<ExecutorService>(service, "worker").submit {}.get()
    }

    private fun install(packageName: String) {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            },
        )
    }

    @Test
    fun connectRunsTheEngineOnTheTunBuiltFromTheSavedProfile() {
        val profile = saveProfile()
        val service = deliver(MelvaZoService::start)

        assertEquals("running", VpnStatus.state)
        assertEquals("fra-1", VpnStatus.serverId)
        assertEquals("Frankfurt", VpnStatus.serverName)
        val tun = ShadowVpnServiceBuilder.last!!
        assertTrue(tun.tun.fileDescriptor.valid())
        assertTrue(engineOutput.toString().contains("on fd ${tun.tun.fd} with assets in /data/tek and config: ${profile.config}"))
        assertEquals(listOf(LinkAddress(ip("10.66.0.5"), 30), LinkAddress(ip("fdfe:dcba:9876::1"), 126)), tun.addresses)
        assertEquals(listOf("10.66.0.1"), tun.config.dnsServers)
        assertEquals(1400, tun.config.mtu)
        // The routes are the TUN's own /30, the public IPv4 blocks, and 2000::/3 for global IPv6.
        val expectedRoutes = listOf(Routes.Cidr("10.66.0.4", 30)) + Routes.publicIPv4() + Routes.Cidr("2000::", 3)
        assertEquals(expectedRoutes.map { IpPrefix(ip(it.address), it.prefix) }, tun.builder.routes().map { it.destination })
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("Connected", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Frankfurt", notice.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun perAppRulesPickWhoIsTunneled() {
        install("com.example.browser")
        fun tunnelFor(mode: String, packages: List<String>) =
            saveProfile(mode, packages).let { deliver(MelvaZoService::start) }.let { ShadowVpnServiceBuilder.last!!.config }

        // The app's own package and an uninstalled one are both dropped from the allowed list.
        val only = tunnelFor("only", listOf(app.packageName, "com.example.browser", "com.example.missing"))
        assertEquals(listOf("com.example.browser"), only.allowedApplications)
        assertNull(only.disallowedApplications)

        // When "only" leaves no valid package, the whole device is tunneled except the app itself.
        for (fallback in listOf(app.packageName, "com.example.missing")) {
            val full = tunnelFor("only", listOf(fallback))
            assertNull(full.allowedApplications)
            assertEquals(listOf(app.packageName), full.disallowedApplications)
        }

        val except = tunnelFor("except", listOf("com.example.browser"))
        assertNull(except.allowedApplications)
        // In "except" mode the app is excluded as well as the listed packages.
        assertEquals(listOf(app.packageName, "com.example.browser"), except.disallowedApplications)
    }

    @Test
    fun disconnectStopsTheEngineAndClosesTheTun() {
        saveProfile()
        val service = deliver(MelvaZoService::start)
        val tun = ShadowVpnServiceBuilder.last!!.tun

        deliver(MelvaZoService::stop, service)

        assertTrue(engineOutput.toString().contains("engine stopped on fd"))
        assertFalse(tun.fileDescriptor.valid())
        assertEquals("stopped", VpnStatus.state)
        assertNull(VpnStatus.error)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
        // Only this stop's own command id, so a start sent after it keeps the service.
        assertEquals(2, shadowOf(service).stopSelfId)
    }

    @Test
    fun failedStartsStopWithTheirReason() {
        // With no profile saved, a start ends as "stopped" with the reason "no saved connection".
        deliver(MelvaZoService::start)
        assertEquals("stopped", VpnStatus.state)
        assertEquals("no saved connection", VpnStatus.error)

        // A blank config makes the engine refuse to start; the TUN already established must end up
        // closed.
        saveProfile(config = " ")
        deliver(MelvaZoService::start)
        assertEquals("stopped", VpnStatus.state)
        assertTrue(engineOutput.toString().contains("VPN start failed: ${VpnStatus.error}"))
        assertFalse(ShadowVpnServiceBuilder.last!!.tun.fileDescriptor.valid())

        saveProfile()
        val service = deliver(MelvaZoService::start)
        // onRevoke is called directly, as the system would call it; the stop it causes runs on the
        // worker.
        service.onRevoke()
        awaitWorker(service)
        assertEquals("stopped", VpnStatus.state)
        assertEquals("revoked", VpnStatus.error)
    }
}
