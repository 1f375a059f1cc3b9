/*
 * Loads the native core and exposes its JNI entry points, turns profile JSON into a Profile, and
 * renders a complete mihomo YAML config from a Plan plus a Profile. A Profile comes from parse,
 * from the cached profile.json read by cached and written by saveCache, or from fallback when none
 * is available. config writes a fixed header, then proxy and group sections chosen by whether the
 * plan has sub, a direct proxy and a relay, and finally appends the profile yaml, whose rules
 * target the group named 线路 those sections define.
 */
package com.ralvevik.ai

import java.io.File
import org.json.JSONObject

/**
 * JNI 内核封装：档案解析、配置渲染与 libjirvscore 的原生入口。
 */
object Core {
    /**
     * Runs on first access of Core, so every external function below depends on this library being
     * loadable.
     */
    init { System.loadLibrary("jirvscore") }

    // ---- 内核 JNI（libjirvscore.so）----
    @JvmStatic external fun start(home: String, config: String): String
    @JvmStatic external fun attachTun(fd: Int, mtu: Int, stack: String): String // 附着到外部 TUN fd
    @JvmStatic external fun heal()
    @JvmStatic external fun updateProviders(): String
    @JvmStatic external fun nodeStats(): String
    @JvmStatic external fun delay(timeoutMs: Int): Int // 测一次延迟，返回毫秒
    @JvmStatic external fun closeConnections()
    @JvmStatic external fun stop()
    const val PORT = 17890     // 本地 socks 端口
    const val DNS_IP = "198.18.0.2" // 本地 IPv4 DNS

    /** 档案：yaml 规则段、IPv4 路由、预渲染分组段与可选 tun 字段。 */
    class Profile(val v: String, val yaml: String, val routes4: List<String>,
                  val groups: Map<String, String> = emptyMap(),  // 预渲染分组段
                  /** 档案中的 tun 字段，空则为 null。 */
                  val tun: String? = null)

    // ---- 解析（离线可做）----
    fun parse(json: String): Profile? = try {
        val j = JSONObject(json)
        /**
         * A missing routes4 array gives an empty list, which makes parse return null below.
         */
        val routes = j.optJSONArray("routes4")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        /**
         * getString throws when yaml is absent; the surrounding catch turns that, and any
         * malformed JSON, into null.
         */
        val yaml = j.getString("yaml")
        /**
         * Each key of the groups object maps to its value as text; a missing object gives an empty
         * map.
         */
        val g = j.optJSONObject("groups")?.let { o -> o.keys().asSequence().associateWith { o.optString(it) } }
            ?: emptyMap()
        // yaml 为空或没有路由 → 当作"未取得档案"
        if (yaml.isBlank() || routes.isEmpty()) null
        else Profile(j.optString("v"), yaml, routes, g, j.optString("tun").ifEmpty { null })
    } catch (_: Exception) { null }

    /** 离线兜底：本地缓存档案（解析成 Profile）。 */
    fun cached(dir: File): Profile? {
        val f = File(dir, "profile.json")
        // A file that exists but fails parse also yields null.
        return if (f.exists()) parse(f.readText()) else null
    }

    /** 落盘本地缓存。 */
    fun saveCache(dir: File, json: String) { File(dir, "profile.json").writeText(json) }

    /** 内置最小档案：公共 DNS，routes4 作为 fallback-filter 的 ipcidr。 */
    fun fallback(routes4: List<String>): Profile {
        val yaml = """
            dns:
              enable: true
              ipv6: false
              enhanced-mode: redir-host
              default-nameserver: [223.5.5.5, 119.29.29.29]
              proxy-server-nameserver: [223.5.5.5, 119.29.29.29]
              nameserver: [223.5.5.5, 119.29.29.29]
              fallback: ['https://1.1.1.1/dns-query#线路', 'https://8.8.8.8/dns-query#线路']
              fallback-filter:
                geoip: false
                ipcidr: [${routes4.joinToString(",")}]
            rules:
              - IP-CIDR,198.18.0.2/32,dns-out,no-resolve
              - MATCH,线路
        """.trimIndent() + "\n"
        // Groups stay empty and tun null, so config always falls back to its built-in sections for
        // this profile.
        return Profile("builtin", yaml, routes4)
    }

    // ---- 前置链渲染 ----
    private fun configQuote(s: String) = "'" + s.replace("'", "''") + "'"

    /**
     * 渲染成完整 mihomo 配置。
     * 分组段优先用 profile.groups 预渲染；缺失才用内置兜底。
     */
    fun config(plan: Plan, profile: Profile): String {
        val b = StringBuilder()
        b.append("socks-port: $PORT\nbind-address: 127.0.0.1\nallow-lan: false\nmode: rule\nlog-level: warning\nipv6: true\n")
        // dns-out is always the first proxy; in the direct-proxy branch the fixed entries join
        // this same proxies list.
        b.append("proxies:\n  - {name: dns-out, type: dns}\n")

        val s = plan.proxy
        val g = profile.groups
        // A subscription takes priority over a direct proxy; prerendered text is used verbatim,
        // with a newline added only when it lacks one.
        if (plan.sub != null && !g["sub"].isNullOrEmpty()) {
            // 专线 = provider + url-test 自动测速选最快
            b.append(g["sub"]).append(if (g["sub"]!!.endsWith("\n")) "" else "\n")
        } else if (plan.sub != null) {
            b.append("proxy-providers:\n  sub:\n    type: file\n    path: ./sub.yaml\n")
            b.append("    health-check: {enable: true, url: \"https://www.gstatic.com/generate_204\", interval: 900, lazy: true, timeout: 8000}\n")
            // Provider nodes whose names match any of these words are dropped.
            b.append("    exclude-filter: \"剩余|到期|过期|官网|套餐|重置|Expire\"\n")
            b.append("proxy-groups:\n  - {name: 线路, type: url-test, use: [sub], url: \"https://www.gstatic.com/generate_204\", interval: 900, tolerance: 50, lazy: true, max-failed-times: 2, timeout: 8000}\n")
        } else if (s != null) {
            // Only http and https map to http; every other type, socks5-tls included, becomes
            // socks5.
            val stype = if (s.type == "http" || s.type == "https") "http" else "socks5"
            // configQuote single-quotes values and doubles inner quotes, so O'Neil becomes 'O''Neil'.
            var proxy = "type: $stype, server: ${configQuote(s.server)}, port: ${s.port}"
            if (s.type == "https" || s.type == "socks5-tls") proxy += ", tls: true"
            if (s.username.isNotEmpty()) proxy += ", username: ${configQuote(s.username)}, password: ${configQuote(s.password)}"
            if (s.type == "socks5") proxy += ", udp: true" // socks5 开启 UDP
            val relay = plan.relay
            val hasRelay = relay != null
            // 有中转且非 always：先走中转，失败回落直连固定IP
            val redialRelayFirst = hasRelay && plan.relayMode != "always"
            // The direct entry is written unless a relay runs in "always" mode, where only the
            // chained entry exists.
            if (!hasRelay || redialRelayFirst) b.append("  - {name: 固定IP, ${proxy}}\n")
            if (hasRelay) b.append("  - {name: 固定IP中转, ${proxy}, dialer-proxy: 中转}\n")
            val relayProvider = g["relay_provider"]
            if (hasRelay && !relayProvider.isNullOrEmpty()) b.append(relayProvider).append('\n')
            else if (hasRelay) {
                b.append("proxy-providers:\n  relay:\n    type: file\n    path: ./relay.yaml\n")
                b.append("    health-check: {enable: true, url: \"https://www.gstatic.com/generate_204\", interval: 900, lazy: true, timeout: 8000}\n")
                b.append("    exclude-filter: \"剩余|到期|过期|官网|套餐|重置|Expire\"\n")
            }
            b.append("proxy-groups:\n")
            // Example: relay set with relayMode "auto" gives a fallback group trying 固定IP中转 then
            // 固定IP; relayMode "always" gives a select holding only 固定IP中转.
            if (redialRelayFirst) b.append("  - {name: 线路, type: fallback, proxies: [固定IP中转, 固定IP], url: \"https://www.gstatic.com/generate_204\", interval: 120, lazy: false, max-failed-times: 2, timeout: 8000}\n")
            else b.append(if (hasRelay) "  - {name: 线路, type: select, proxies: [固定IP中转]}\n"
                          else "  - {name: 线路, type: select, proxies: [固定IP]}\n")
            val relayGroup = g["relay_group"]
            // The relay group is written after 线路 under the same proxy-groups key.
            if (hasRelay && !relayGroup.isNullOrEmpty()) b.append(relayGroup).append('\n')
            else if (hasRelay) b.append("  - {name: 中转, type: url-test, use: [relay], url: \"https://www.gstatic.com/generate_204\", interval: 900, tolerance: 50, lazy: true, max-failed-times: 2, timeout: 8000}\n")
        }
        // With neither sub nor proxy, only the header and dns-out precede the profile yaml.
        b.append(profile.yaml)
        if (!profile.yaml.endsWith("\n")) b.append('\n')
        return b.toString()
    }
}
