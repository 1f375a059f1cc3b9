/*
 * Plain JUnit tests of Core: turning a plan and a profile into the core's YAML config, parsing and
 * caching profile JSON, and building a fallback profile from routes. The checks match exact text
 * with contains and endsWith, so a change of spacing, quoting or order in the rendered config
 * breaks them.
 */
package com.ralvevik.ai

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {
    /**
     * Version "1", a yaml whose only rule sends everything to the group 线路, and one route covering
     * all IPv4.
     */
    private val profile = Core.Profile("1", "rules:\n  - MATCH,线路", listOf("0.0.0.0/0"))
    private val proxy = ProxyInfo("socks5", "h.example", 1080, "", "")

    /**
     * Renders a fixed plan around the given proxy, with optional relay YAML and relay mode, on the
     * shared profile.
     */
    private fun fixed(p: ProxyInfo = proxy, relayMode: String? = null, relay: String? = null) =
        Core.config(Plan("fixed", null, "", "", p, null, relay = relay, relayMode = relayMode), profile)

    @Test fun `a subscription plan takes the prerendered groups, else the built-in provider and url-test`() {
        // Without a "sub" entry in the profile's groups, the subscription is written as a file
        // provider at ./sub.yaml feeding a url-test group named 线路.
        val plan = Plan("sub", null, "", "", null, "proxies: []")
        val builtIn = Core.config(plan, profile)
        assertTrue(builtIn.contains("proxy-providers:\n  sub:\n    type: file\n    path: ./sub.yaml\n"))
        assertTrue(builtIn.contains("  - {name: 线路, type: url-test, use: [sub],"))
        assertTrue(builtIn.endsWith("  - MATCH,线路\n"))

        // With a "sub" group entry, its text goes in right after the dns-out proxy and before the
        // profile's yaml, and no provider is written.
        val pre = Core.config(plan, Core.Profile("1", "rules: []\n", listOf("0.0.0.0/0"), mapOf("sub" to "proxy-groups: [G]")))
        assertTrue(pre.endsWith("  - {name: dns-out, type: dns}\nproxy-groups: [G]\nrules: []\n"))
        assertFalse(pre.contains("proxy-providers"))
    }

    @Test fun `a direct proxy maps its type and quotes its credentials`() {
        // "https" becomes type http with tls: true, and a single quote is doubled inside the
        // single-quoted value: O'Neil gives 'O''Neil'.
        assertTrue(fixed(ProxyInfo("https", "h.example", 443, "O'Neil", "p'w")).contains(
            "  - {name: 固定IP, type: http, server: 'h.example', port: 443, tls: true, username: 'O''Neil', password: 'p''w'}\n"))
        // "socks5-tls" becomes socks5 with tls: true; empty username and password are left out
        // entirely.
        assertTrue(fixed(proxy.copy(type = "socks5-tls")).contains("{name: 固定IP, type: socks5, server: 'h.example', port: 1080, tls: true}"))
        val socks = fixed()
        assertTrue(socks.contains("{name: 固定IP, type: socks5, server: 'h.example', port: 1080, udp: true}"))
        // Without a relay, the line group is a select over the single proxy and no 中转 entry
        // appears.
        assertTrue(socks.contains("  - {name: 线路, type: select, proxies: [固定IP]}\n"))
        assertFalse(socks.contains("中转"))
    }

    @Test fun `a relay in always mode carries the line alone, in another mode it goes first with a fallback`() {
        // In "always" mode only the relayed proxy exists, dialing through the 中转 group, which is a
        // url-test over the relay file provider at ./relay.yaml.
        val always = fixed(relayMode = "always", relay = "proxies: []")
        assertFalse(always.contains("{name: 固定IP, "))
        assertTrue(always.contains("{name: 固定IP中转, type: socks5, server: 'h.example', port: 1080, udp: true, dialer-proxy: 中转}"))
        assertTrue(always.contains("  - {name: 线路, type: select, proxies: [固定IP中转]}\n"))
        assertTrue(always.contains("  relay:\n    type: file\n    path: ./relay.yaml\n"))
        assertTrue(always.contains("  - {name: 中转, type: url-test, use: [relay],"))

        // In any other mode, here "auto", both proxies exist and a fallback group tries the
        // relayed one first.
        val auto = fixed(relayMode = "auto", relay = "proxies: []")
        assertTrue(auto.contains("{name: 固定IP, type: socks5"))
        assertTrue(auto.contains("  - {name: 线路, type: fallback, proxies: [固定IP中转, 固定IP],"))
    }

    @Test fun `parse refuses blank yaml, missing routes4 and bad JSON`() {
        // Null for blank yaml, for a missing routes4, and for JSON cut off mid-value.
        assertNull(Core.parse("""{"v":"1","yaml":" ","routes4":["0.0.0.0/0"]}"""))
        assertNull(Core.parse("""{"v":"1","yaml":"rules: []"}"""))
        assertNull(Core.parse("""{"v":"1","yaml":"""))
        // A full parse fills v, yaml, routes4, groups and tun from their keys.
        val p = Core.parse("""{"v":"7","yaml":"rules: []","routes4":["10.0.0.0/8"],"groups":{"sub":"G"},"tun":"gvisor"}""")!!
        assertEquals(listOf("7", "rules: []", listOf("10.0.0.0/8"), mapOf("sub" to "G"), "gvisor"),
            listOf(p.v, p.yaml, p.routes4, p.groups, p.tun))
    }

    @Test fun `cached reads what saveCache wrote, and fallback carries the routes`() {
        val dir = Files.createTempDirectory("core").toFile()
        // A fresh directory has nothing cached yet.
        assertNull(Core.cached(dir))
        Core.saveCache(dir, """{"v":"7","yaml":"rules: []","routes4":["10.0.0.0/8"]}""")
        assertEquals("7", Core.cached(dir)?.v)

        // The routes go into routes4 and into the yaml's ipcidr list, joined by commas without
        // spaces, and a config rendered on this profile still ends with the MATCH rule.
        val f = Core.fallback(listOf("1.0.0.0/8", "2.0.0.0/8"))
        assertEquals(listOf("1.0.0.0/8", "2.0.0.0/8"), f.routes4)
        assertTrue(f.yaml.contains("ipcidr: [1.0.0.0/8,2.0.0.0/8]"))
        assertTrue(Core.config(Plan("fixed", null, "", "", proxy, null), f).endsWith("  - MATCH,线路\n"))
    }
}
