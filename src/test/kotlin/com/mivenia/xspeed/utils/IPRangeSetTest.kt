/*
 * Tests IPRangeSet: fromString parses space-separated CIDR entries, add merges, remove cuts, size
 * counts merged ranges, and subnets splits the ranges into aligned CIDR blocks.
 */
package com.mivenia.xspeed.utils

import org.junit.Assert.assertEquals
import org.junit.Test

/** The routing rules the tunnel rests on: BuilderCache routes "included minus excluded" subnets. */
class IPRangeSetTest {
    private fun subnets(set: IPRangeSet) =
        set.subnets().map { it.from.hostAddress + "/" + it.prefix }

    private fun minus(included: String, excluded: String) =
        IPRangeSet.fromString(included).apply { remove(IPRangeSet.fromString(excluded)) }

    @Test
    fun excludingASubnetFromTheFullRangeGivesTheExactCoveringSubnets() {
        // Removing 10/8 leaves first octets 0 to 9 and 11 to 255: 0 to 7 is a /5, 8 to 9 a /7, 11
        // a /8, 12 to 15 a /6, and so on up to 128/1.
        assertEquals(
            listOf("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4",
                "32.0.0.0/3", "64.0.0.0/2", "128.0.0.0/1"),
            subnets(minus("0.0.0.0/0", "10.0.0.0/8")))
        assertEquals(listOf("0.0.0.0/0"), subnets(IPRangeSet.fromString("0.0.0.0/0")))
        assertEquals(listOf("0:0:0:0:0:0:0:0/0"), subnets(IPRangeSet.fromString("::/0")))
    }

    @Test
    fun cuttingOneAddressSplitsTheRange() {
        // This leaves .0 to .127 as one /25 and .129 to .255 as blocks of 1, 2, 4 and so on up to
        // 64 addresses, because .129 is not aligned.
        val set = minus("192.168.1.0/24", "192.168.1.128")
        assertEquals(2, set.size())
        assertEquals(listOf("192.168.1.0/25", "192.168.1.129/32", "192.168.1.130/31",
            "192.168.1.132/30", "192.168.1.136/29", "192.168.1.144/28", "192.168.1.160/27",
            "192.168.1.192/26"), subnets(set))
        assertEquals(0, minus("10.1.0.0/16", "10.0.0.0/8").size())
    }

    @Test
    fun touchingRangesMergeButFamiliesStayApart() {
        // The two /9 halves touch and merge into 10/8, which already covers 10.64/10; the two IPv6
        // /1s merge into ::/0, but v4 and v6 never merge, so the size is 2.
        val set = IPRangeSet.fromString("10.0.0.0/9 10.128.0.0/9 ::/1")
        set.add(IPRangeSet.fromString("10.64.0.0/10 8000::/1"))
        assertEquals(2, set.size())
        assertEquals(listOf("10.0.0.0/8", "0:0:0:0:0:0:0:0/0"), subnets(set))
    }

    @Test
    fun ipv6ExclusionsCutOnlyIpv6() {
        val set = minus("::/0 0.0.0.0/0", "fd00::/8 10.0.0.0/8")
        val v6 = subnets(set).filter { ':' in it }
        assertEquals(8, v6.size)
        assertEquals("0:0:0:0:0:0:0:0/1", v6[0])
        assertEquals("fe00:0:0:0:0:0:0:0/7", v6.last())
        assertEquals(8, subnets(set).size - v6.size)
    }

    @Test
    fun emptyOrBadEntriesGiveNoRanges() {
        assertEquals(0, IPRangeSet.fromString(null).size())
        assertEquals(0, IPRangeSet.fromString("  ").size())
        assertEquals(listOf("10.0.0.0/8"),
            subnets(IPRangeSet.fromString("host.example/8 10.9.8.7/8 300.1.1.1/8 1.2.3.4/33")))
    }
}
