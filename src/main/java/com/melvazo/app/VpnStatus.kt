/*
 * The app's one status record. MelvaZoService replaces it from its worker thread at each step of a
 * start and a stop; the Quick Settings tile reads it, and the main screen follows it through
 * listener, which set calls after each change.
 */
package com.melvazo.app

object VpnStatus {
    /** "starting", "running", "stopping" or "stopped". */
    @Volatile var state = "stopped"
        private set
    @Volatile var serverId: String? = null
        private set
    @Volatile var serverName: String? = null
        private set
    @Volatile var error: String? = null
        private set

    /** Called after each [set], on the caller's thread. */
    @Volatile var listener: (() -> Unit)? = null

    /** Replaces the whole record: what a call leaves out becomes null. */
    fun set(state: String, serverId: String? = null, serverName: String? = null, error: String? = null) {
        this.state = state
        this.serverId = serverId
        this.serverName = serverName
        this.error = error
        listener?.invoke()
    }
}
