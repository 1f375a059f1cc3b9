/*
 * Tests RalvevikVpnService under Robolectric, with a shadow VpnService.Builder that records the
 * routes and the descriptors it hands out. Each test connects a paid line the way the screen does:
 * the plan from App.refresh, RalvevikVpnService.start, then the started intent delivered to a
 * service that Robolectric builds. untilUp waits for the service to be running with its network
 * callback registered. Later steps change the backend's purchases, stop, revoke or restart the
 * service, and check App.state, the written config, the TUNs and the backend's log of calls.
 */
package com.ralvevik.ai

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import hev.htproxy.TProxyService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Robolectric's VpnService.Builder can't take String addresses and establishes nothing: this one records. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        /**
         * Shared by all builders in the process, so up() clears both before each test.
         */
        val routes = mutableListOf<String>()
        val tuns = mutableListOf<ParcelFileDescriptor>()
    }

    /**
     * Each method returns the real builder so that chained builder calls keep working.
     */
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = real

    @Implementation fun addDnsServer(address: String) = real

    @Implementation fun addDisallowedApplication(packageName: String) = real

    @Implementation fun addRoute(address: String, prefixLength: Int) = real.also { routes += "$address/$prefixLength" }

    /**
     * Each establish opens a new temp file read-write and records it, so a test can count TUNs and
     * see whether an earlier one was closed.
     */
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tuns += it }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class RalvevikVpnServiceTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val backend = PaidBackend()
    private val state = App.state
    /**
     * The service built for the current test; down() destroys it.
     */
    private var service: ServiceController<RalvevikVpnService>? = null

    @Before fun up() {
        backend.up()
        resetState()
        ShadowVpnBuilder.routes.clear()
        ShadowVpnBuilder.tuns.clear()
    }

    @After fun down() {
        service?.destroy()
        backend.stop()
    }

    /** Connects a paid code's line the way the screen does: its plan from the server, then start. */
    private fun connect(code: String, line: String, plan: JSONObject): RalvevikVpnService {
        backend.pay(code, line, 30, plan)
        // Saved so that refresh asks the server with this line's code.
        ctx.getSharedPreferences("ralvevik", Context.MODE_PRIVATE).edit().putString("code_$line", code).commit()
        RalvevikVpnService.start(ctx, App.refresh(ctx, line)!!)
        // nextStartedService takes the intent that start sent; startCommand(0, 1) delivers it with
        // flags 0 and start id 1.
        service = Robolectric.buildService(RalvevikVpnService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1)
        untilUp()
        return service!!.get()
    }

    /** Running, and done starting: the network callback is registered after the refresher started. */
    private fun untilUp() = until {
        // The callback counts as the last step of starting, after the refresher has started.
        state.running && shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty()
    }

    /**
     * Each call is a (path, body) pair; true once a drop with this reason was sent.
     */
    private fun dropped(reason: String) = backend.calls.any { it.first == "/drop" && it.second.getString("reason") == reason }

    @Test fun `connect runs the core on the fetched profile, hands the TUN on and reports`() {
        // profileV makes the service fetch that profile version, which then sits in the cache
        // under filesDir.
        val vpn = connect("TOKYO1", "fixed", fixedPlan().put("profileV", "2026.12"))
        assertEquals("fixed", state.line)
        assertEquals("2026.12", Core.cached(ctx.filesDir)?.v)
        assertTrue(ShadowVpnBuilder.routes.containsAll(listOf("198.18.0.2/32", "0.0.0.0/1", "128.0.0.0/1")))
        val config = File(ctx.filesDir, "core/config.yaml").readText()
        // The plan's password p'w appears quoted as 'p''w'.
        assertTrue(config.contains("{name: 固定IP, type: socks5, server: 'fixed.example', port: 1080, username: 'u', password: 'p''w', udp: true}"))
        assertTrue(config.contains("MATCH,线路"))
        assertTrue(TProxyService.TProxyIsRunning())
        // Tapping the foreground notification opens MainActivity.
        val open = shadowOf(shadowOf(vpn).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The report is sent on another thread, so it is awaited.
        until { backend.calls.any { it.first == "/report" } }
        assertEquals("TOKYO1", backend.calls.first { it.first == "/report" }.second.getString("code"))
    }

    @Test fun `a start while connected releases the running line's TUN and network callback first`() {
        connect("TOKYO1", "fixed", fixedPlan())
        RalvevikVpnService.start(ctx, state.plans["fixed"]!!)
        // A second start with the same plan, delivered by hand with start id 2.
        service!!.get().onStartCommand(shadowOf(ctx).nextStartedService, 0, 2)
        until { ShadowVpnBuilder.tuns.size == 2 }
        // The first TUN is closed by the time the second one is made.
        assertFalse(ShadowVpnBuilder.tuns[0].fileDescriptor.valid())
        untilUp()
        // Exactly one callback: the earlier one was unregistered.
        assertEquals(1, shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    @Test fun `stop tears the line down and forgets the wanted line`() {
        connect("TOKYO1", "fixed", fixedPlan())
        assertEquals("fixed", App.wanted(ctx))
        RalvevikVpnService.stop(ctx)
        service!!.get().onStartCommand(shadowOf(ctx).nextStartedService, 0, 2)
        until { !state.running }
        assertFalse(TProxyService.TProxyIsRunning())
        // -1 once the core is no longer running.
        assertEquals(-1, Core.delay(100))
        assertNull(App.wanted(ctx))
        assertNull(state.line)
    }

    @Test fun `the refresher stops a line that the server now rejects`() {
        connect("TOKYO1", "fixed", fixedPlan())
        // With no purchases, the refresher's next round gets a rejection.
        backend.codes.clear()
        // The longer wait leaves time for the refresher's next round.
        until(9_000) { state.errors["fixed"] != null }
        assertEquals("激活码无效", state.errors["fixed"])
        assertFalse(state.running)
        assertNull(state.plans["fixed"])
        assertNull(App.wanted(ctx))
        until { dropped("激活码无效") }
    }

    @Test fun `the refresher applies a changed line of the same shape in place and sends node stats`() {
        connect("HK1", "sub", subPlan())
        // Same line, same shape, only the subscription version changes.
        backend.pay("HK1", "sub", 30, subPlan(subV = "2"))
        until(9_000) { state.plans["sub"]?.subV == "2" }
        until { backend.calls.any { it.first == "/nodes" } }
        // Still one TUN: the change was applied without a restart.
        assertEquals(1, ShadowVpnBuilder.tuns.size)
        assertTrue(state.running)
    }

    @Test fun `the refresher restarts on a line of another shape`() {
        connect("TOKYO1", "fixed", fixedPlan())
        // A different server: the service restarts, making a second TUN and rewriting the config.
        backend.pay("TOKYO1", "fixed", 30, fixedPlan(server = "osaka.example"))
        until(12_000) { state.message == "线路已更新" }
        assertEquals(2, ShadowVpnBuilder.tuns.size)
        assertTrue(File(ctx.filesDir, "core/config.yaml").readText().contains("server: 'osaka.example'"))
        assertTrue(state.running)
    }

    @Test fun `a revoke stops, reports the drop and forgets the wanted line`() {
        // Called directly, as the system would when another app takes over the VPN.
        connect("TOKYO1", "fixed", fixedPlan()).onRevoke()
        until { !state.running }
        assertEquals("VPN 已被其他应用接管", state.message)
        assertNull(App.wanted(ctx))
        until { dropped("VPN 已被其他应用接管") }
    }

    @Test fun `a sticky restart reconnects the wanted line from its saved plan`() {
        connect("TOKYO1", "fixed", fixedPlan())
        // The first service goes, and a new one gets a null intent, as on a sticky restart; it
        // must rebuild the wanted line from the saved plan.
        service!!.destroy()
        until { !state.running }
        service = Robolectric.buildService(RalvevikVpnService::class.java).create()
        service!!.get().onStartCommand(null, 0, 1)
        untilUp()
        assertEquals("fixed", state.line)
        // Two TUNs, one made by each service.
        assertEquals(2, ShadowVpnBuilder.tuns.size)
    }
}
