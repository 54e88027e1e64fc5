/*
 * Robolectric test of the Quick Settings tile: it sets VpnStatus, calls onStartListening and
 * onClick directly, and reads the tile state and the queued service intent.
 */
package com.melvazo.app

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TekTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tile = Robolectric.setupService(TekTileService::class.java)

    @Test
    fun tileShowsAndTogglesTheTunnel() {
        // The state "running" shows the tile active, and a click sends ACTION_STOP.
        VpnStatus.set("running", serverName = "Frankfurt")
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(MelvaZoService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        // Only the exact state "stopped" makes a click send ACTION_START.
        VpnStatus.set("stopped")
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(MelvaZoService::class.java.name, start.component!!.className)
        assertEquals(MelvaZoService.ACTION_START, start.action)
    }
}
