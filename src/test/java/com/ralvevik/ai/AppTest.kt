/*
 * Tests App's activation, renewal, load and refresh against a PaidBackend on loopback, reading
 * results from the shared App.state and the "ralvevik" preferences. Each test points Server at a
 * fresh backend and empties the state first, then stops the backend afterwards. App's server calls
 * run off the main thread and reach the state through the main looper, so assertions wait with
 * until, which idles that looper between checks.
 */
package com.ralvevik.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The file App keeps codes in, one "code_<line>" key per line; the load test also plants the
     * older single "code" key here.
     */
    private val prefs = ctx.getSharedPreferences("ralvevik", Context.MODE_PRIVATE)
    private val backend = PaidBackend()
    /**
     * The same object for every test in the process, which is why up() calls resetState.
     */
    private val state = App.state

    @Before fun up() {
        backend.up()
        resetState()
    }

    @After fun down() = backend.stop()

    @Test fun `activate stores a paid code and shows its plan, and puts a rejection into that line's error`() {
        // A code of only spaces starts nothing, so busy is already false with no wait.
        App.activate(ctx, "fixed", "  ")
        assertFalse(state.busy)
        // " nope " has no purchase: the rejection lands in errors under the line that was asked
        // for, and no code is stored.
        App.activate(ctx, "fixed", " nope ")
        until { state.errors["fixed"] != null }
        assertEquals("激活码无效", state.errors["fixed"])
        assertNull(App.code(ctx, "fixed"))

        // TOKYO1 is paid for the fixed line only, so activating it on "sub" must give the
        // wrong-line reason in sub's error.
        backend.pay("TOKYO1", "fixed", 30, fixedPlan())
        App.activate(ctx, "sub", "TOKYO1")
        until { state.errors["sub"] != null }
        assertEquals("此激活码不能用于该线路", state.errors["sub"])

        // Lower case with spaces still finds TOKYO1, and the stored code is the trimmed upper-case
        // form, as the next lines check.
        App.activate(ctx, "fixed", " tokyo1 ")
        until { state.plans["fixed"] != null }
        val plan = state.plans["fixed"]!!
        assertEquals("TOKYO1", App.code(ctx, "fixed"))
        assertEquals(ProxyInfo("socks5", "fixed.example", 1080, "u", "p'w"), plan.proxy)
        assertEquals("30 天", App.daysLeft(plan.expiresAt))
        assertEquals("✅ 独享固定IP激活成功，到期 ${App.day(plan.expiresAt)}", state.message)
        // A success clears the rejection left on this line earlier in the test.
        assertNull(state.errors["fixed"])
    }

    @Test fun `an unreachable server is that line's error`() {
        backend.stop()
        App.activate(ctx, "sub", "ANY")
        // Waits on busy rather than on the error, so the check also covers busy being reset after
        // a NetworkError.
        until { !state.busy }
        assertEquals("连不上服务器，请检查网络后重试", state.errors["sub"])
    }

    @Test fun `renew extends the plan with a paid card and shows an unpaid one's rejection`() {
        backend.pay("HK1", "sub", 30, subPlan())
        App.activate(ctx, "sub", "HK1")
        until { state.plans["sub"] != null }
        // expiresAt is in seconds, so the 7-day card must add 7 * 86400 = 604800 to it.
        val before = state.plans["sub"]!!.expiresAt!!

        // CARD0 was never put into cards, so the backend rejects it.
        App.renew(ctx, "sub", "CARD0")
        until { state.errors["sub"] != null }
        assertEquals("续时码无效", state.errors["sub"])

        backend.cards["CARD7"] = 7
        var cleared = false
        // The callback runs only on success; the flag shows it ran.
        App.renew(ctx, "sub", " card7 ") { cleared = true }
        until { state.plans["sub"]!!.expiresAt != before }
        assertEquals(before + 7 * 86400, state.plans["sub"]!!.expiresAt)
        assertTrue(cleared)
        assertEquals("HK1", App.code(ctx, "sub"))
    }

    @Test fun `load restores codes, moves the legacy code to its line, refreshes every line and selects a live one`() {
        backend.pay("OLD", "sub", 30, subPlan())
        // "code" is the legacy key that load must move to the sub line; "code_fixed" holds a code
        // the backend does not know.
        prefs.edit().putString("code", "OLD").putString("code_fixed", "GONE").commit()
        App.load(ctx)
        // Codes are restored at once, before any server answer arrives.
        assertEquals("GONE", state.codes["fixed"])
        // The selection is posted after every line's refresh.
        until { state.sel == "sub" }
        assertNotNull(state.plans["sub"])
        assertEquals("OLD", state.codes["sub"])
        assertEquals("OLD", App.code(ctx, "sub"))
        assertNull(prefs.getString("code", null))
        assertEquals("激活码无效", state.errors["fixed"])
    }

    @Test fun `offline, refresh gives and shows the cached plan until it expires`() {
        backend.pay("TOKYO1", "fixed", 30, fixedPlan())
        prefs.edit().putString("code_fixed", "TOKYO1").commit()
        // refresh returns the plan directly, while state.plans is only updated through the main
        // looper.
        val online = App.refresh(ctx, "fixed")
        assertNotNull(online)
        until { state.plans["fixed"] == online }

        backend.stop()
        // Emptying plans shows that the offline refresh puts the cached plan back.
        state.plans.clear()
        assertEquals(online, App.refresh(ctx, "fixed"))
        until { state.plans["fixed"] == online }
        state.plans.clear()
        // A plan that expired one second ago: offline, refresh must then give null.
        App.savePlan(ctx, "fixed", online!!.copy(expiresAt = System.currentTimeMillis() / 1000 - 1))
        assertNull(App.refresh(ctx, "fixed"))
    }
}
