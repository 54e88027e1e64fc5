/*
 * Computes the IPv4 routes that cover every address outside the excluded blocks. publicIPv4 turns
 * each excluded CIDR into a numeric range and walks the sorted gaps between them. addRange then
 * splits each gap into the fewest aligned CIDR blocks. Each call rebuilds the list from scratch.
 */
package com.melvazo.app

/**
 * Computes the IPv4 route set for a full tunnel. Only public (non-reserved)
 * IPv4 space is routed into the tunnel.
 */
object Routes {
    data class Cidr(val address: String, val prefix: Int)

    // RFC 1918 private, loopback, link-local, carrier-grade NAT, multicast,
    // reserved. Subtracted from 0.0.0.0/0 so traffic to these keeps using the
    // normal network.
    private val excluded = listOf(
        "0.0.0.0/8",
        "10.0.0.0/8",
        "100.64.0.0/10",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "224.0.0.0/4",
        "240.0.0.0/4",
    )

    private fun parse(cidr: String): LongRange {
        val (net, prefix) = cidr.split("/")
        val base = net.split(".").fold(0L) { acc, o -> (acc shl 8) or o.toLong() }
        return base until base + (1L shl (32 - prefix.toInt()))
    }

    private fun format(v: Long): String =
        "${(v shr 24) and 0xff}.${(v shr 16) and 0xff}.${(v shr 8) and 0xff}.${v and 0xff}"

    private fun addRange(start: Long, end: Long, out: MutableList<Cidr>) {
        var cur = start
        while (cur <= end) {
            var prefix = 32
            while (prefix > 0) {
                val widerPrefix = prefix - 1
                val block = 1L shl (32 - widerPrefix)
                if (cur % block != 0L || cur + block - 1 > end) break
                prefix = widerPrefix
            }
            out += Cidr(format(cur), prefix)
            cur += 1L shl (32 - prefix)
        }
    }

    /** CIDRs covering 0.0.0.0/0 minus reserved space. */
    fun publicIPv4(): List<Cidr> {
        val excl = excluded.map { parse(it) }.sortedBy { it.first }
        val out = mutableListOf<Cidr>()
        var cursor = 0L
        // maxOf keeps overlapping or nested exclusions from reopening space, and the empty
        // sentinel range at 2^32 flushes any gap left after the last exclusion.
        for (ex in excl + listOf(LongRange(1L shl 32, (1L shl 32) - 1))) {
            if (ex.first > cursor) addRange(cursor, ex.first - 1, out)
            cursor = maxOf(cursor, ex.last + 1)
        }
        return out
    }
}
