/*
 * A plain stand-in for the Tekcore tunnel engine, outside code that no registry serves. The real
 * engine reads packets from the TUN and carries them to the profile's server; this one only
 * refuses a config it can't read, holds the TUN's fd until stop, and logs to standard output.
 */
package com.melvazo.tekcore

object Tekcore {
    @Volatile private var fd: Int? = null

    /** Runs the engine on the TUN [fd] until [stop]; throws on a config it can't read. */
    fun start(config: String, fd: Int, assetDir: String) {
        require(config.isNotBlank()) { "engine config is empty" }
        this.fd = fd
        log("info", "engine running on fd $fd with assets in $assetDir and config: $config")
    }

    fun stop() {
        val running = fd ?: return
        fd = null
        log("info", "engine stopped on fd $running")
    }

    fun log(level: String, message: String) {
        println("$level: $message")
    }
}
