/*
 * Ties one shared UI state to the activation server, local storage and connection probes.
 * Activation codes are stored per line in shared preferences under "code_<line>", and each line's
 * last plan is serialized to a file so it can be shown offline until it expires. Network work runs
 * on plain background threads, and results are posted through the main-looper handler before they
 * touch state. load runs at startup: it moves a legacy shared code to its line and refreshes every
 * line. Connection callbacks then start the exit-IP, region and latency probes, and a generation
 * counter stops stale IP retries.
 */
package com.ralvevik.ai

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** 两条线路键名：fixed = 独享固定IP，sub = 专线。 */
val LINES = listOf("fixed", "sub")
// Maps a line key to its display name; any key except "sub" yields the fixed-IP name.
fun lineName(line: String) = if (line == "sub") "专线极速上网" else "独享固定IP"

object App {
    val state = UiState()

    private val main = Handler(Looper.getMainLooper())
    /**
     * Only queues the block on the main looper and returns at once, so state written inside it
     * changes after the caller has moved on.
     */
    internal fun ui(f: () -> Unit) = main.post(f)

    // ===== Локальне сховище: по коду на пояс =====
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ralvevik", Context.MODE_PRIVATE)
    /**
     * Null means the line was never activated; saveCode with a null code removes the key again.
     */
    fun code(ctx: Context, line: String): String? = prefs(ctx).getString("code_$line", null)

    // Кеш останнього плану по поясу — для показу офлайн, поки не минув термін
    private fun planFile(ctx: Context, line: String) = File(ctx.filesDir, "plan-$line.bin")

    /**
     * Write failures are swallowed, so a missing or broken cache file only makes savedPlan return
     * null later.
     */
    fun savePlan(ctx: Context, line: String, p: Plan) {
        try {
            ObjectOutputStream(planFile(ctx, line).outputStream()).use { it.writeObject(p) }
        } catch (e: Exception) {
        }
    }

    /**
     * Any read or cast failure yields null, and a plan is returned only if expiresAt is null or,
     * in epoch seconds, not yet past.
     */
    fun savedPlan(ctx: Context, line: String): Plan? = try {
        ObjectInputStream(planFile(ctx, line).inputStream()).use { it.readObject() as? Plan }
    } catch (e: Exception) {
        null
    }?.takeIf { it.expiresAt == null || it.expiresAt >= System.currentTimeMillis() / 1000 }

    fun forgetPlan(ctx: Context, line: String) {
        planFile(ctx, line).delete()
    }

    fun setWanted(ctx: Context, line: String?) {
        // A null line removes the key, so wanted then returns null.
        prefs(ctx).edit().apply { if (line == null) remove("wanted") else putString("wanted", line) }.apply()
    }

    fun wanted(ctx: Context): String? = prefs(ctx).getString("wanted", null)

    private fun saveCode(ctx: Context, line: String, code: String?) {
        prefs(ctx).edit().apply { if (code == null) remove("code_$line") else putString("code_$line", code) }.apply()
    }

    // ===== Старт застосунку =====
    fun load(ctx: Context) {
        val app = ctx.applicationContext
        // Only lines with a stored code get an entry; continue skips the others instead of writing
        // null.
        for (l in LINES) state.codes[l] = code(app, l) ?: continue
        // Switches to sub only when that is the sole stored code; otherwise the current selection
        // stays.
        if (state.codes["fixed"] == null && state.codes["sub"] != null) state.sel = "sub"
        thread {
            // Міграція старого спільного коду: переносимо його у пояс, який повернув сервер
            prefs(app).getString("code", null)?.let { old ->
                val r = Server.activate(app, old)
                when (r) {
                    is ActResult.Ok -> {
                        // The legacy code is filed under whatever line the server reports in
                        // plan.type.
                        saveCode(app, r.plan.type, old)
                        ui { state.codes[r.plan.type] = old }
                    }
                    is ActResult.NetworkError -> {}   // не знищувати код без підтвердження
                    is ActResult.Rejected -> {}
                }
                // After Ok or Rejected the legacy key is dropped; a NetworkError keeps it for the
                // next start.
                if (r !is ActResult.NetworkError) prefs(app).edit().remove("code").apply()
            }
            var live: String? = null
            // refresh is evaluated before the live check, so every line is refreshed, and live
            // becomes the first line in LINES order that returned a plan.
            for (l in LINES) if (refresh(app, l) != null && live == null) live = l
            // Changes selection only if the selected line currently shows no plan.
            live?.let { l -> ui { if (state.plans[state.sel] == null) state.sel = l } }
        }
    }

    // Активація/продовження: результат оновлює лише свій пояс
    fun activate(ctx: Context, line: String, input: String) {
        // Input is normalised, so " ab12 " is sent as "AB12".
        val c = input.trim().uppercase()
        // Blank input or a request already in flight is ignored silently; busy is reset only
        // inside the posted result block.
        if (c.isEmpty() || state.busy) return
        state.busy = true; state.errors.remove(line)
        val app = ctx.applicationContext
        thread {
            val r = Server.activate(app, c, line)
            ui {
                state.busy = false
                when (r) {
                    is ActResult.Ok -> { saveCode(app, line, c); state.codes[line] = c; state.plans[line] = r.plan
                        state.message = "✅ ${lineName(line)}激活成功，到期 ${day(r.plan.expiresAt)}" }
                    is ActResult.Rejected -> state.errors[line] = r.reason
                    is ActResult.NetworkError -> state.errors[line] = "连不上服务器，请检查网络后重试"
                }
            }
        }
    }

    fun renew(ctx: Context, line: String, input: String, onOk: () -> Unit = {}) {
        val c = input.trim().uppercase()
        // Needs an existing code for the line; the typed value is redeemed against it, and the
        // stored code itself is not changed.
        val code = state.codes[line] ?: return
        if (c.isEmpty() || state.busy) return
        state.busy = true; state.errors.remove(line)
        val app = ctx.applicationContext
        thread {
            val r = Server.redeem(app, code, c)
            ui {
                state.busy = false
                when (r) {
                    is ActResult.Ok -> {
                        state.plans[line] = r.plan
                        onOk()   // лише після успішного продовження
                        state.message = "✅ 续时成功，${lineName(line)}到期 ${day(r.plan.expiresAt)}"
                    }
                    is ActResult.Rejected -> state.errors[line] = r.reason
                    is ActResult.NetworkError -> state.errors[line] = "连不上服务器，请检查网络后重试"
                }
            }
        }
    }

    /** Оновити план ПОЯСА. Rejected чистить його, NetworkError тримає закешоване. */
    fun refresh(ctx: Context, line: String): Plan? {
        // Blocks on the server call, which is why load calls it from its background thread; with
        // no stored code it returns null and leaves state alone.
        val code = code(ctx, line) ?: return null
        return when (val r = Server.activate(ctx, code)) {
            is ActResult.Ok -> {
                // A fresh plan also overwrites the disk cache, so offline startup shows it later.
                savePlan(ctx, line, r.plan)
                ui { state.plans[line] = r.plan; state.errors.remove(line) }
                r.plan
            }
            is ActResult.Rejected -> {
                forgetPlan(ctx, line)
                ui { state.plans.remove(line); state.errors[line] = r.reason }
                null
            }
            // офлайн: лишаємо живий план з екрана, інакше — закешований, і показуємо його
            is ActResult.NetworkError -> (state.plans[line]?.takeIf { it.sub != null || it.proxy != null }
                ?: savedPlan(ctx, line)?.also { p -> ui { state.plans[line] = p } })
        }
    }

    // ===== Сесія підключення =====
    fun onConnected(ctx: Context, plan: Plan, via: ProxyInfo) {
        // Marks the session live and records plan.type as the active line before any probe result
        // arrives.
        ui { state.running = true; state.busy = false; state.message = ""; state.line = plan.type
            state.plans[plan.type] = plan; state.via = via }
        thread {
            val ip = Probe.exitIp(via)
            ui {
                if (state.running) {
                    if (ip != null) state.exitIp = ip
                    else if (state.exitIp.isEmpty() || state.exitIp == "检测失败") {
                        state.exitIp = "检测失败"   // маркер для авто-ретраю
                        retryIp(via)
                    }
                }
            }
            // регіон виходу — окремим потоком
            thread { Probe.exitRegion(via)?.let { r -> ui { if (state.running) state.exitRegion = r } } }
            // Latency is skipped when the IP probe failed and reported as -1.
            val ping = if (ip != null) Probe.latency(via) else -1
            // Prefers the in-memory code and falls back to preferences.
            val code = state.codes[plan.type] ?: code(ctx, plan.type)
            // Sends plan.relayMode, "auto" when it is null but a relay exists, and an empty string
            // when there is no relay.
            if (code != null) Server.report(ctx, code, ip, ping,
                if (plan.relay != null) plan.relayMode ?: "auto" else "")
        }
        // Runs alongside the thread above, so the IP is probed twice on connect.
        test(via)   // те саме вимірювання для картки
    }

    // після '检测失败' — до 3 повторів по 30 с, поки тунель живий, via той самий і не почалося нове покоління
    private val ipRetryGen = AtomicInteger()

    private fun retryIp(via: ProxyInfo) {
        val retryGen = ipRetryGen.incrementAndGet()
        thread {
            repeat(3) {
                // Worst case is three 30 s waits, 90 s in total.
                Thread.sleep(30_000)
                val cur = state.exitIp
                // Stops if a newer generation started, the session ended, via is another object,
                // or exitIp already holds a real address.
                if (retryGen != ipRetryGen.get() || !state.running || state.via !== via
                    || (cur.isNotEmpty() && cur != "检测失败")) return@thread
                // A failed probe goes on to the next attempt.
                val ip = Probe.exitIp(via) ?: return@repeat
                ui { if (retryGen == ipRetryGen.get() && state.running && state.via === via) state.exitIp = ip }
                // регіон оновлюємо разом з IP
                Probe.exitRegion(via)?.let { r ->
                    ui { if (retryGen == ipRetryGen.get() && state.running && state.via === via) state.exitRegion = r }
                }
                // One successful probe ends the loop and skips the remaining attempts.
                return@thread
            }
        }
    }

    // reason != null — показується як повідомлення; при rejected пояс очищується, reason іде в його помилку
    fun onDisconnected(reason: String?, rejected: Boolean) = ui {
        // Invalidates any pending IP retry before the session fields are cleared.
        ipRetryGen.incrementAndGet()
        val line = state.line
        state.running = false; state.busy = false; state.line = null
        state.exitIp = ""; state.exitRegion = ""; state.latency = 0; state.via = null
        // If rejected but no line is active, control falls to the else branch and reason is shown
        // as a message.
        if (rejected && line != null) {
            state.plans.remove(line)   // revoked: пояс пустий
            // A null reason becomes an empty error string.
            state.errors[line] = reason ?: ""
        } else if (reason != null) state.message = reason
    }

    // ===== Вимір пінга/виходу для картки =====
    fun test(via: ProxyInfo? = state.via) {
        // Runs one measurement at a time; with no session, via is null and nothing happens.
        if (via == null || state.testing) return
        ui { state.testing = true; state.latency = 0 }
        // IP/регіон і пінг вимірюються у двох паралельних потоках
        thread {
            // A failed probe writes the marker only over an empty field, keeping any earlier IP.
            Probe.exitIp(via).let { ip -> ui { if (state.running) { if (ip == null) { if (state.exitIp.isEmpty()) state.exitIp = "检测失败" } else state.exitIp = ip } } }
            Probe.exitRegion(via)?.let { r -> ui { if (state.running) state.exitRegion = r } }
        }
        thread {
            val p = Probe.latency(via)
            // Only the latency thread clears testing, so a new test may start while the IP thread
            // still runs; latency is written even after disconnect.
            ui { state.latency = p; state.testing = false }
        }
    }

    fun daysLeft(ts: Long?): String {
        if (ts == null) return "--"
        // Partial days round up: 90000 s left gives (90000 + 86399) / 86400 = 2, and a past
        // timestamp gives 0.
        val d = (ts - System.currentTimeMillis() / 1000).let { if (it <= 0) 0 else (it + 86399) / 86400 }
        return "$d 天"
    }

    fun day(ts: Long?): String = ts?.let {
        // ts is in epoch seconds and is scaled to milliseconds; null gives an empty string.
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it * 1000))
    } ?: ""
}
