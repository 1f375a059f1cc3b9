/*
 * Tests Probe's exit IP, region and latency through a SOCKS5 proxy without leaving the machine.
 * One class-wide TLS endpoint holds a self-made certificate for the probed host names, and that
 * certificate becomes the JVM's default trust and hostname check, so Probe's HTTPS to those names
 * ends at this endpoint. Each Socks server accepts one auth method, records every CONNECT host
 * name and pipes the bytes to the endpoint. The endpoint picks its fixed reply by the Host header,
 * which is where the expected IP and region come from.
 */
package com.ralvevik.ai

import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Through a local SOCKS5 server that relays to a local TLS endpoint answering as the probed services do. */
class ProbeTest {
    companion object {
        /**
         * Loopback TLS server that every Socks relay connects to, by its port.
         */
        private lateinit var tls: ServerSocket

        /** A certificate for the probed hosts, trusted as the default, and a TLS endpoint that uses it. */
        @BeforeClass @JvmStatic fun endpoint() {
            val store = File(Files.createTempDirectory("probe").toFile(), "k.p12")
            // Runs the JDK's keytool for a 2-day RSA key pair in PKCS12 whose SANs are the four
            // probed hosts; waitFor makes sure the file exists before it is loaded.
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "probe",
                "-keyalg", "RSA", "-dname", "CN=probe", "-validity", "2", "-storetype", "PKCS12",
                "-ext", "SAN=dns:api.ipify.org,dns:ifconfig.me,dns:ipinfo.io,dns:www.gstatic.com",
                "-keystore", store.path, "-storepass", "secret").start().waitFor()
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
            val ctx = SSLContext.getInstance("TLS")
            // The same store serves as key and trust material, so a client using this context
            // trusts the endpoint's certificate.
            ctx.init(KeyManagerFactory.getInstance("PKIX").apply { init(ks, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
            // Makes this context the process default for TLS clients that take the default.
            SSLContext.setDefault(ctx)
            // The JVM's default verifier refuses every host; Android's checks the certificate's names.
            HttpsURLConnection.setDefaultHostnameVerifier { host, s ->
                (s.peerCertificates[0] as X509Certificate).subjectAlternativeNames.any { it[1] == host }
            }
            // Port 0 picks a free port; binding to loopback keeps the endpoint off the network.
            tls = ctx.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
            serve(tls) { c -> answer(c.getInputStream().buffered(), c.getOutputStream()) }
        }

        /**
         * Accepts forever on a daemon thread and handles each connection on its own daemon thread;
         * runCatching swallows a handler's exceptions, including a failed assertEquals in Socks,
         * so such a failure only closes that connection and shows up as the probe's failure.
         */
        private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
            while (true) server.accept().let { c -> thread(isDaemon = true) { c.use { runCatching { handle(it) } } } }
        }

        /**
         * Serves keep-alive HTTP/1.1 on one connection: reads the head up to the blank line,
         * replies with an exact Content-Length, and loops until the stream ends or the request
         * asked to close. Request bodies are never read, so only body-less requests fit.
         */
        private fun answer(inp: InputStream, out: OutputStream) {
            while (true) {
                // The sequence ends at null, end of stream, and the list ends at the blank line
                // that closes the head.
                val head = generateSequence { readLine(inp) }.takeWhile { it.isNotEmpty() }.toList()
                if (head.isEmpty()) return
                // Throws when there is no Host header, which ends the connection through serve's
                // runCatching.
                val host = head.first { it.startsWith("Host: ") }.removePrefix("Host: ")
                val body = when (host) {
                    "ipinfo.io" -> """{"ip": "203.0.113.7", "country": "JP"}"""
                    "www.gstatic.com" -> null
                    else -> "203.0.113.7\n"
                }
                out.write((if (body == null) "HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n"
                    else "HTTP/1.1 200 OK\r\nContent-Length: ${body.toByteArray().size}\r\n\r\n$body").toByteArray())
                out.flush()
                if (head.contains("Connection: close")) return
            }
        }

        /**
         * Reads one byte at a time, so nothing after the line is taken from the stream; each byte
         * becomes one char, which only fits ASCII. At end of stream a partly read line is dropped
         * and null is returned.
         */
        private fun readLine(inp: InputStream): String? {
            val b = StringBuilder()
            while (true) {
                val c = inp.read()
                if (c < 0) return null
                if (c == '\n'.code) return b.toString().trimEnd('\r')
                b.append(c.toChar())
            }
        }
    }

    /** A SOCKS5 server: accepts only its own method (0xFF refuses all), then relays CONNECT to the TLS endpoint. */
    private class Socks(val method: Int, val user: String = "", val pass: String = "") {
        /**
         * Handler threads append while the test thread reads.
         */
        val hosts = CopyOnWriteArrayList<String>()
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

        init {
            serve(server) { c ->
                val i = DataInputStream(c.getInputStream())
                val o = c.getOutputStream()
                // The client's version byte, not checked.
                i.readByte()
                // The method count, then that many method bytes.
                val offered = ByteArray(i.readUnsignedByte()).also(i::readFully)
                val ok = offered.contains(method.toByte())
                // Version 5 plus the chosen method, or 0xFF (-1 as a byte) when the wanted method
                // was not offered.
                o.write(byteArrayOf(5, if (ok) method.toByte() else -1))
                if (!ok) return@serve
                // Method 2 is username/password: a sub-version byte, then length-prefixed user and
                // password; status 0 accepts, 1 refuses and closes.
                if (method == 2) {
                    i.readByte()
                    val u = String(ByteArray(i.readUnsignedByte()).also(i::readFully))
                    val p = String(ByteArray(i.readUnsignedByte()).also(i::readFully))
                    o.write(byteArrayOf(1, if (u == user && p == pass) 0 else 1))
                    if (u != user || p != pass) return@serve
                }
                // Version 5, CONNECT, reserved 0, address type 3 (domain name): the probe must
                // send the host name, not an address.
                val req = ByteArray(4).also(i::readFully)
                assertEquals(listOf<Byte>(5, 1, 0, 3), req.toList())
                hosts += String(ByteArray(i.readUnsignedByte()).also(i::readFully))
                assertEquals(443, i.readUnsignedShort())
                Socket(InetAddress.getLoopbackAddress(), tls.localPort).use { up ->
                    o.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
                    // Copies upstream to the client on another thread and closes the client when
                    // upstream ends, which also ends the copy below.
                    thread(isDaemon = true) { runCatching { up.getInputStream().copyTo(o) }; c.close() }
                    i.copyTo(up.getOutputStream())
                }
            }
        }

        /**
         * Points at this server with its own credentials; an empty user means no credentials.
         */
        fun proxy() = ProxyInfo("socks5", "127.0.0.1", server.localPort, user, pass)
    }

    @Test fun `exit IP, region and latency go through the proxy, with and without a username`() {
        // Method 0 is no authentication, method 2 username and password.
        for (socks in listOf(Socks(0), Socks(2, "u", "p"))) {
            val via = socks.proxy()
            assertEquals("203.0.113.7", Probe.exitIp(via))
            assertEquals("日本", Probe.exitRegion(via))
            assertTrue(Probe.latency(via) in 0..5000)
            assertEquals(listOf("api.ipify.org", "ipinfo.io", "www.gstatic.com"), socks.hosts)
        }
    }

    @Test fun `a proxy that refuses gives no IP, no region and -1`() {
        // 0xFF matches no offered method, so every handshake is refused; the second proxy refuses
        // at the password check.
        for (via in listOf(Socks(0xFF).proxy(), Socks(2, "u", "p").proxy().copy(password = "wrong"))) {
            assertNull(Probe.exitIp(via))
            assertNull(Probe.exitRegion(via))
            assertEquals(-1, Probe.latency(via))
        }
    }
}
