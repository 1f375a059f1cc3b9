/*
 * Stand-in for hev.htproxy.TProxyService, the Java face of the native TUN-to-SOCKS5 forwarder (outside
 * code that can't be had). It forwards nothing: it reads the config it is given and keeps the running state.
 */
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile private var running = false

    /** False when the config can't be read or holds no socks5 section. */
    @JvmStatic fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val config = runCatching { File(configPath).readText() }.getOrNull()
        running = fd >= 0 && config?.contains("socks5:") == true
        return running
    }

    @JvmStatic fun TProxyIsRunning(): Boolean = running

    @JvmStatic fun TProxyStopService() {
        running = false
    }
}
