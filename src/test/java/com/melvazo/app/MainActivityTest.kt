/*
 * Robolectric tests of MainActivity that fill the form, click Connect, and then check the profile
 * VpnConfig.load returns and the service intents queued on the shadow application.
 * ShadowVpnService.setPrepareResult decides whether connect() sees the permission as held or must
 * wait for a consent result. A third test checks that the status line follows a VpnStatus change
 * made off the main thread.
 */
package com.melvazo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test builds a fresh activity through setup(), so it is resumed and has set
     * VpnStatus.listener.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application

    private fun fillAndConnect() {
        activity.findViewById<EditText>(R.id.server_name).setText("Frankfurt")
        activity.findViewById<EditText>(R.id.engine_config).setText("server tek.example\nport 443")
        // Index 1 of the mode spinner is expected to save as "only" below.
        activity.findViewById<Spinner>(R.id.per_app_mode).setSelection(1)
        activity.findViewById<EditText>(R.id.packages).setText("com.example.browser, com.example.mail")
        activity.findViewById<TextView>(R.id.connect).performClick()
    }

    @Test
    fun connectSavesTheProfileAndStartsTheServiceAndDisconnectStopsIt() {
        ShadowVpnService.setPrepareResult(null) // the VPN permission is granted already
        fillAndConnect()

        // Address, DNS and MTU are checked as literals: the defaults connect() fills in.
        val expected = VpnConfig(
            "server tek.example\nport 443", activity.filesDir.path, "only",
            listOf("com.example.browser", "com.example.mail"), "Frankfurt", "Frankfurt", "172.19.0.1", "172.19.0.2", 1500,
        )
        assertEquals(expected, VpnConfig.load(activity))
        // nextStartedService takes the next intent off the shadow queue, so each call sees a later
        // start.
        val start = shadowOf(app).nextStartedService
        assertEquals(MelvaZoService::class.java.name, start.component!!.className)
        assertEquals(MelvaZoService.ACTION_START, start.action)

        activity.findViewById<TextView>(R.id.disconnect).performClick()
        assertEquals(MelvaZoService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun connectWaitsForTheVpnConsent() {
        ShadowVpnService.setPrepareResult(Intent("com.example.CONSENT"))
        fillAndConnect()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.example.CONSENT", consent.intent.action)
        // While consent is pending, no service has been started.
        assertNull(shadowOf(app).nextStartedService)

        // A cancelled result starts nothing; only RESULT_OK leads to ACTION_START.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(MelvaZoService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun statusLineFollowsVpnStatus() {
        // set runs on another thread, as the service's worker does; the listener posts to the main
        // looper, and idle() runs that post.
        Thread { VpnStatus.set("stopped", error = "revoked") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("stopped · revoked", activity.findViewById<TextView>(R.id.status).text.toString())
    }
}
