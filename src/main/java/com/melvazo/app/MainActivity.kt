/*
 * The start screen. Connect saves the entered profile as the VpnConfig that MelvaZoService loads,
 * asks for the VPN permission when the system wants it, then starts the service; Disconnect stops
 * it. The status line follows VpnStatus while the screen is shown.
 */
package com.melvazo.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/**
 * The request code at 19 links the consent screen's answer in onActivityResult back to connect();
 * the lateinit status view is set in onCreate before any listener can call showStatus.
 */
class MainActivity : Activity() {
    companion object {
        private const val REQUEST_VPN = 1
    }

    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        findViewById<TextView>(R.id.connect).setOnClickListener { connect() }
        findViewById<TextView>(R.id.disconnect).setOnClickListener { MelvaZoService.stop(this) }
    }

    private fun connect() {
        // This one trimmed name becomes both serverId and serverName of the saved profile.
        val name = findViewById<EditText>(R.id.server_name).text.toString().trim()
        val packages = findViewById<EditText>(R.id.packages).text.toString()
        // Packages are split on commas, trimmed and stripped of empties, so "a, ,b," gives [a, b];
        // the mode is the spinner's text as chosen.
        val config = VpnConfig(
            config = findViewById<EditText>(R.id.engine_config).text.toString(),
            assetDir = filesDir.path,
            perAppMode = findViewById<Spinner>(R.id.per_app_mode).selectedItem as String,
            packages = packages.split(',').map { it.trim() }.filter { it.isNotEmpty() },
            serverId = name,
            serverName = name,
            address = VpnConfig.DEFAULT_ADDRESS,
            dns = VpnConfig.DEFAULT_DNS,
            mtu = VpnConfig.DEFAULT_MTU,
        )
        // The profile is saved before the consent check so that the service, started here or after
        // consent, loads this profile.
        VpnConfig.save(this, config)
        // VpnService.prepare returns null when the VPN permission is already held, otherwise the
        // intent for the system consent screen.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN)
        } else {
            MelvaZoService.start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled consent starts nothing, though the profile stays saved.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            MelvaZoService.start(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // VpnStatus calls its listener on the setter's thread, so the update is posted to the UI
        // thread.
        VpnStatus.listener = { runOnUiThread { showStatus() } }
        showStatus()
    }

    override fun onPause() {
        VpnStatus.listener = null
        super.onPause()
    }

    private fun showStatus() {
        // Nulls and empty strings are dropped; state "stopped" with error "revoked" and no server
        // shows "stopped · revoked".
        status.text = listOfNotNull(VpnStatus.state, VpnStatus.serverName, VpnStatus.error)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }
}
