/*
 * The Quick Settings tile. MelvaZoService asks for a refresh after every start and stop; while
 * listening the tile shows the tunnel active only when VpnStatus is "running". A click starts the
 * tunnel with the last saved profile when it is stopped, and stops it otherwise.
 */
package com.melvazo.app

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class TekTileService : TileService() {
    override fun onStartListening() {
        val tile = qsTile ?: return
        tile.state = if (VpnStatus.state == "running") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        if (VpnStatus.state == "stopped") {
            MelvaZoService.start(this)
        } else {
            MelvaZoService.stop(this)
        }
    }
}
