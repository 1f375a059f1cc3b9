package com.ralvevik.ai

import android.os.Looper
import backend.Backend
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The backend stand-in with the purchases that a test makes: the only place where a code or card is paid. */
class PaidBackend : Backend() {
    val codes = ConcurrentHashMap<String, Purchase>()
    val cards = ConcurrentHashMap<String, Int>()
    override fun purchase(code: String) = codes[code]
    override fun card(card: String) = cards[card]

    fun pay(code: String, line: String, days: Int, plan: JSONObject) {
        codes[code] = Purchase(line, days, plan)
    }

    /** Points Server at this backend. */
    fun up() = apply { System.setProperty("ralvevik.server", start()) }
}

fun fixedPlan(server: String = "fixed.example") = JSONObject().put("planName", "东京独享").put("region", "日本")
    .put("proxy", JSONObject().put("type", "socks5").put("server", server).put("port", 1080)
        .put("username", "u").put("password", "p'w"))

fun subPlan(subV: String = "1") = JSONObject().put("planName", "专线月卡").put("region", "香港")
    .put("sub", "proxies: []\n").put("subV", subV).put("profileV", "2026.12").put("profileName", "mobile")

/** Runs what background threads posted to the main looper until cond holds. */
fun until(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $ms ms; message: ${App.state.message}")
        Thread.sleep(20)
    }
}

/** App's state is one object per process: each test starts from an empty one. */
fun resetState() = App.state.run {
    codes.clear(); plans.clear(); errors.clear()
    sel = "fixed"; line = null; running = false; busy = false; message = ""; testing = false
}
