/*
 * Robolectric tests of VpnConfig storage: a saved profile loads back equal, and a record written
 * by hand checks how load treats missing, malformed or partial JSON.
 */
package com.melvazo.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test writes this path by hand so that load can be fed any text.
     */
    private val record = File(app.filesDir, "vpn/last.json")

    private fun loadFrom(json: String): VpnConfig? {
        record.parentFile!!.mkdirs()
        record.writeText(json)
        return VpnConfig.load(app)
    }

    @Test
    fun saveThenLoadGivesTheProfileBack() {
        val profile = VpnConfig("server tek.example", "/data/tek", "except", listOf("a.b", "c.d"), "fra-1", "Frankfurt", "10.66.0.5", "10.66.0.1", 1400)
        VpnConfig.save(app, profile)
        assertEquals(profile, VpnConfig.load(app))
    }

    @Test
    fun unreadableRecordsLoadAsNullAndAbsentKeysAsDefaults() {
        // Before anything is saved, load returns null.
        assertNull(VpnConfig.load(app))
        assertNull(loadFrom("{not json"))
        // A record holding only serverName still loads as null.
        assertNull(loadFrom("""{"serverName": "Frankfurt"}"""))
        // A record with just a config fills the rest with defaults: empty ids, mode "off", no
        // packages, and the standard address, DNS and MTU.
        assertEquals(
            VpnConfig("server tek.example", "", "off", emptyList(), "", "", "172.19.0.1", "172.19.0.2", 1500),
            loadFrom("""{"config": "server tek.example"}"""),
        )
    }
}
