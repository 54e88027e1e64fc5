/*
 * Checks Routes.publicIPv4 against the excluded IPv4 blocks listed here, treating each CIDR as a
 * range of 32-bit numbers. Every route must be aligned, miss every excluded block and its
 * neighbours, and no two neighbouring routes may form one larger block. Together the routes and
 * the excluded blocks must sum to exactly 2^32 addresses.
 */
package com.melvazo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutesTest {
    private fun range(address: String, prefix: Int): LongRange {
        val base = address.split(".").fold(0L) { acc, octet -> (acc shl 8) or octet.toLong() }
        return base until base + (1L shl (32 - prefix))
    }

    @Test
    fun publicRoutesCoverExactlyTheSpaceOutsideTheExcludedBlocks() {
        val excluded = listOf(
            "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
            "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/4", "240.0.0.0/4",
        ).map { it.split("/").let { (address, prefix) -> range(address, prefix.toInt()) } }
        val routes = Routes.publicIPv4().map { it to range(it.address, it.prefix) }.sortedBy { it.second.first }

        for ((cidr, r) in routes) {
            // A route is aligned when its start is a multiple of its size.
            assertTrue("$cidr is not aligned", r.first % (r.last - r.first + 1) == 0L)
            assertTrue("$cidr overlaps an excluded block", excluded.none { r.first <= it.last && it.first <= r.last })
        }
        for ((a, b) in routes.zipWithNext()) {
            assertTrue("${a.first} overlaps ${b.first}", a.second.last < b.second.first)
            val mergeable = a.first.prefix == b.first.prefix && a.second.last + 1 == b.second.first &&
                a.second.first % (2 * (a.second.last - a.second.first + 1)) == 0L
            assertTrue("${a.first} and ${b.first} make one block", !mergeable)
        }
        val covered = (routes.map { it.second } + excluded).sumOf { it.last - it.first + 1 }
        // Since the overlaps are ruled out above, a total of 2^32 means that no address is left
        // uncovered.
        assertEquals(1L shl 32, covered)
    }
}
