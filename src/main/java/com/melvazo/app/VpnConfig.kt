/*
 * Stores the last started profile as one JSON file under filesDir and reads it back. MelvaZoService
 * loads this file on every start command, so a service restarted by the system reconnects to the
 * same server. toJson and load use the same keys, and load supplies defaults for every key except
 * config.
 */
package com.melvazo.app

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable description of the tunnel to run. [config] is passed to the core;
 * [address]/[dns]/[mtu] feed `Builder`. Persisted as JSON.
 *
 * [perAppMode] picks who is tunneled: "off" is a full device tunnel,
 * "only" tunnels only [packages], "except" tunnels everyone but them.
 */
data class VpnConfig(
    val config: String,
    val assetDir: String,
    val perAppMode: String,
    val packages: List<String>,
    val serverId: String,
    val serverName: String,
    val address: String,
    val dns: String,
    val mtu: Int,
) {
    companion object {
        /** What load falls back to for a missing address, dns or mtu, and what a new profile uses. */
        const val DEFAULT_ADDRESS = "172.19.0.1"
        const val DEFAULT_DNS = "172.19.0.2"
        const val DEFAULT_MTU = 1500

        /** Single on-device record of the last connected profile, used on service restart. */
        private fun file(context: Context) = File(context.filesDir, "vpn/last.json")

        /**
         * Returns null on any failure, such as a missing file, malformed JSON or an absent
         * "config" key. Other keys fall back to defaults, so a missing "perAppMode" means a full
         * tunnel.
         */
        fun load(context: Context): VpnConfig? {
            return try {
                val o = JSONObject(file(context).readText())
                val arr = o.optJSONArray("packages") ?: JSONArray()
                VpnConfig(
                    config = o.getString("config"),
                    assetDir = o.optString("assetDir"),
                    perAppMode = o.optString("perAppMode", "off"),
                    packages = List(arr.length()) { arr.getString(it) },
                    serverId = o.optString("serverId"),
                    serverName = o.optString("serverName"),
                    address = o.optString("address", DEFAULT_ADDRESS),
                    dns = o.optString("dns", DEFAULT_DNS),
                    mtu = o.optInt("mtu", DEFAULT_MTU),
                )
            } catch (_: Throwable) {
                null
            }
        }

        fun save(context: Context, config: VpnConfig) {
            val dest = file(context)
            // mkdirs creates the vpn directory on the first save, and the temp file sits beside
            // dest in that directory.
            dest.parentFile?.mkdirs()
            val tmp = File(dest.path + ".tmp")
            tmp.writeText(config.toJson())
            tmp.renameTo(dest) // atomic: a crash mid-write cannot truncate the record
        }
    }

    /**
     * packages is written as a JSON array, which load reads back element by element.
     */
    fun toJson(): String = JSONObject()
        .put("config", config)
        .put("assetDir", assetDir)
        .put("perAppMode", perAppMode)
        .put("packages", JSONArray(packages))
        .put("serverId", serverId)
        .put("serverName", serverName)
        .put("address", address)
        .put("dns", dns)
        .put("mtu", mtu)
        .toString()
}
