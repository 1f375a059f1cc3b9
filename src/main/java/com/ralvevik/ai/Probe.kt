/*
 * Measures a proxy by sending every request through its SOCKS5 tunnel, reporting the exit IP, the
 * exit region and the latency. The socks function does the SOCKS5 greeting, the optional
 * username/password login and a CONNECT by domain name. The tlsTo function wraps that socket in
 * TLS and checks the hostname. The get function sends a one-shot HTTP/1.1 GET and skips the
 * headers, leaving the stream at the body. On failure, exitRegion and exitIp return null and
 * latency returns -1.
 */
package com.ralvevik.ai

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 测试探针。
 * 所有连接都走选中的 SOCKS5: TCP → (认证) → TLS → HTTPS。
 */
object Probe {

    /**
     * Blocks until exactly n bytes are read, and throws EOFException if the stream ends first.
     */
    private fun readFully(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        DataInputStream(input).readFully(buf)
        return buf
    }

    /** SOCKS5 握手,返回已隧道好的 socket。 */
    private fun socks(p: ProxyInfo, host: String, port: Int, timeout: Int): Socket {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(p.server, p.port), timeout)
            s.soTimeout = timeout
            val out = s.getOutputStream()
            val inp = s.getInputStream()
            // Offers method 0x00 (no auth) plus 0x02 (username/password) when a username is set,
            // otherwise only 0x00; the two-byte reply is the version and the method the proxy
            // chose.
            out.write(if (p.username.isNotEmpty()) byteArrayOf(0x05, 0x02, 0x00, 0x02) else byteArrayOf(0x05, 0x01, 0x00))
            val m = readFully(inp, 2)
            when (m[1].toInt() and 0xFF) {
                0x00 -> {}
                0x02 -> {
                    val u = p.username.toByteArray(); val ps = p.password.toByteArray()
                    // Username/password sub-negotiation uses version 0x01 and a one-byte length
                    // before each field.
                    out.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(ps.size.toByte()) + ps)
                    if (readFully(inp, 2)[1].toInt() and 0xFF != 0x00) throw IOException("")
                }
                else -> throw IOException("固定 IP 不支持的认证方式")
            }
            val h = host.toByteArray()
            // CONNECT uses address type 0x03 (domain name), so the proxy resolves host; the port
            // is written big-endian, so 443 becomes 0x01, 0xBB.
            out.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, h.size.toByte()) + h + byteArrayOf((port shr 8).toByte(), port.toByte()))
            val r = readFully(inp, 4)
            if (r[1].toInt() and 0xFF != 0x00) throw IOException("")
            // The bound address in the reply must be drained so the stream starts at tunnelled
            // data: 4 bytes for IPv4, a length byte plus that many for a domain, 16 for IPv6, each
            // followed by a 2-byte port.
            when (r[3].toInt() and 0xFF) {
                0x01 -> readFully(inp, 4 + 2)
                0x03 -> { val l = inp.read() and 0xFF; readFully(inp, l + 2) }
                0x04 -> readFully(inp, 16 + 2)
            }
            return s
        } catch (e: Exception) { s.close(); throw e }
    }

    /** 经 SOCKS5 建立 TLS(证书按真实域名校验)。 */
    private fun tlsTo(p: ProxyInfo, host: String, timeout: Int): SSLSocket {
        val raw = socks(p, host, 443, timeout)
        // autoClose is true, so closing the SSLSocket also closes the SOCKS socket underneath.
        val sock = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, 443, true) as SSLSocket
        try {
            sock.soTimeout = timeout
            sock.startHandshake()
        } catch (e: Exception) { sock.close(); throw e }
        // SSLSocket does not match the certificate to a hostname on its own, so the platform
        // default verifier checks the session against host.
        val ok = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.session)
        if (!ok) { sock.close(); throw IOException("") }
        return sock
    }

    /**
     * 通过 SOCKS5 发 GET，返回 (socket, 位于响应 body 头部的输入流)。
     * 调用方须用 use{} 关 socket,否则连接泄漏。
     */
    private fun get(p: ProxyInfo, host: String, path: String, timeout: Int = 10000): Pair<Socket, InputStream> {
        val sock = tlsTo(p, host, timeout)
        try {
            val out = sock.getOutputStream()
            // Connection: close makes the server end the body by closing, so callers can read to
            // EOF without parsing lengths.
            out.write(("GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: RalvevikAI\r\nConnection: close\r\n\r\n").toByteArray())
            val raw = sock.getInputStream()
            // Reuses the stream if it is already buffered, because the header scan reads one byte
            // at a time.
            val inp = raw as? BufferedInputStream ?: BufferedInputStream(raw)
            var tail = 0
            // 读到 "\r\n\r\n" 为止,跳过响应头
            while (true) {
                val c = inp.read()
                if (c < 0) throw IOException("")
                // The last four bytes are kept in an Int as a shift register; 0x0D0A0D0A is CR LF
                // CR LF, the blank line that ends the headers.
                tail = (tail shl 8) or c
                if (tail == 0x0D0A0D0A) break
            }
            return sock to inp
        } catch (e: Exception) { sock.close(); throw e }
    }

    /** 查询出口国家/地区(中文),失败返回 null。 */
    fun exitRegion(p: ProxyInfo): String? = try {
        val (sock, inp) = get(p, "ipinfo.io", "/json")
        sock.use {
            val body = BufferedReader(InputStreamReader(inp)).readText()
            // Takes the two-letter uppercase code from the JSON country field; a null result skips
            // regionName and is returned as is.
            Regex("\"country\"\\s*:\\s*\"([A-Z]{2})\"").find(body)?.groupValues?.get(1)
        }?.let(::regionName)
    } catch (_: Exception) { null }

    /** 国家代码 → 中文地区名(内置映射 + 系统 API 兜底)。 */
    fun regionName(code: String): String {
        val map = mapOf(
            "" to "", "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to ""
        )
        // A code not found in the map falls back to the Locale display name in Simplified Chinese,
        // and to the code itself when Locale gives an empty name.
        return map[code] ?: (Locale("", code).getDisplayCountry(Locale.SIMPLIFIED_CHINESE).ifEmpty { code })
    }

    /** 查询出口 IP(多源兜底)。 */
    fun exitIp(p: ProxyInfo): String? {
        // Sources are tried in order; a failure or an unusable body moves on to the next one, and
        // null comes back only when all three fail.
        for ((host, path) in listOf("api.ipify.org" to "/", "ifconfig.me" to "", "ipinfo.io" to "")) {
            try {
                val (sock, inp) = get(p, host, path, 8000)
                val ip = sock.use { BufferedReader(InputStreamReader(inp)).readText().trim() }
                // Accepts 3 to 45 characters made of digits, hex letters, dots and colons, which
                // covers IPv4 and IPv6 text; an HTML or JSON body fails this check.
                if (ip.length in 3..45 && ip.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == '.' || it == ':' }) {
                    return ip
                }
            } catch (_: Exception) { }
        }
        return null
    }

    /** 到 Google 的延迟(ms),失败返回 -1。 */
    fun latency(p: ProxyInfo): Int {
        var sock: SSLSocket? = null
        return try {
            // One keep-alive TLS connection serves all three requests, so handshake time stays out
            // of the measured round trips.
            sock = tlsTo(p, "www.gstatic.com", 5000)
            val out = sock.getOutputStream()
            val raw = sock.getInputStream()
            val inp = raw as? BufferedInputStream ?: BufferedInputStream(raw)
            val req = "GET /generate_204 HTTP/1.1\r\nHost: www.gstatic.com\r\nUser-Agent: RalvevikAI\r\nConnection: keep-alive\r\n\r\n".toByteArray()
            // 首次请求作预热,不计入结果
            latencyOnce(out, req, inp)
            val a = latencyOnce(out, req, inp)
            val b = latencyOnce(out, req, inp)
            // Takes the smaller of the two timed round trips; for example, 120 and 95 give 95.
            minOf(a, b)
        } catch (_: Exception) { -1 } finally { try { sock?.close() } catch (_: Exception) {} }
    }

    /** 在已握手的 TLS 连接上发一次请求,返回耗时 ms(跳过 body)。 */
    private fun latencyOnce(out: OutputStream, req: ByteArray, inp: BufferedInputStream): Int {
        val t0 = System.nanoTime()
        out.write(req); out.flush()
        val hdr = StringBuilder()
        var m = 0
        while (true) {
            val c = inp.read()
            if (c < 0) throw IOException("")
            hdr.append(c.toChar())
            m = (m shl 8) or c
            if (m == 0x0D0A0D0A) break
        }
        // A missing Content-Length counts as 0, which fits an empty 204 reply; draining any body
        // keeps the next response aligned on the reused connection.
        var clen = Regex("(?i)content-length:\\s*(\\d+)").find(hdr)?.groupValues?.get(1)?.toLong() ?: 0L
        // skip may return less than asked, so it loops until the body is drained; a non-positive
        // return stops the loop.
        while (clen > 0) { val s = inp.skip(clen); if (s <= 0) break; clen -= s }
        // Converts nanoseconds to whole milliseconds, truncating; for example, 95_400_000 ns gives
        // 95.
        return ((System.nanoTime() - t0) / 1_000_000).toInt()
    }

}
