/*
 * Runs the device VPN: it starts a local proxy core, builds a TUN interface, and keeps the line
 * alive until stopped. onStartCommand picks a plan and calls tryStart on a worker thread. tryStart
 * runs startCore, establishes the TUN and hands it to the core or to the TProxyService forwarder.
 * It then starts the refresher, the default-network callback and the watchdog. The refresher and
 * watchdog may call restart, which is serialized by restartLock. Every stop or restart path calls
 * teardown first, which releases the TUN, the core and the threads and ends the loops.
 */
package com.ralvevik.ai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import hev.htproxy.TProxyService
import java.io.File
import kotlin.concurrent.thread

/**
 * VPN 服务：建立 TUN，启动 Core 并维持线路。
 */
class RalvevikVpnService : VpnService() {

    /**
     * The plan last started successfully. It is set only after every component in tryStart came
     * up, and the watchdog falls back to it when the server gives no fresh plan.
     */
    @Volatile
    private var current: Plan? = null

    private var tun: ParcelFileDescriptor? = null

    /**
     * True only between a successful Core.start and teardown. It guards Core.stop and the
     * watchdog, refresher and network-callback calls into the core.
     */
    private var coreOn = false

    /**
     * Each worker loop runs only while its field still points at its own thread, so teardown's
     * nulling plus interrupt ends it.
     */
    @Volatile private var watchdog: Thread? = null
    @Volatile private var refresher: Thread? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The SOCKS5 endpoint the forwarder connects to. Its empty username means tunnelConfig writes
     * no credentials.
     */
    private val LOCAL = ProxyInfo("socks5", "127.0.0.1", Core.PORT, "", "")

    /**
     * Message of the last tryStart failure, reused in stop reasons.
     */
    private var lastErr = ""

    /** 串行化线路重启：刷新线程和看门狗可能同时触发 */
    private val restartLock = Any()

    /** 看门狗连续失败多少次后重启线路；每次重启后间隔翻倍，最多 61 次 */
    @Volatile private var nextRestartAt = 3

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Clearing the wanted line first means a sticky restart with a null intent will not
            // reconnect.
            ACTION_STOP -> {
                App.setWanted(this, null)
                stopVpn(null)
            }
            // A null intent is the system restarting the service under START_STICKY, so the plan
            // is rebuilt from the saved wanted line.
            null -> {
                val plan = App.wanted(this)?.let { App.savedPlan(this, it) }
                if (plan == null) stopSelf() else {
                    goForeground()
                    thread { startVpn(plan) }
                }
            }
            ACTION_START -> {
                val line = intent?.getStringExtra(EXTRA_LINE)
                // The in-memory pending plan is used only when it matches the requested line type,
                // or when no line was given. Otherwise the saved plan for that line is loaded.
                val plan = pending?.takeIf { line == null || it.type == line }
                    ?: line?.let { App.savedPlan(this, it) }
                // Cleared so a stale plan is not reused by a later start.
                pending = null
                if (plan == null) stopSelf() else {
                    App.setWanted(this, plan.type)
                    goForeground()
                    thread { startVpn(plan) }
                }
            }
            else -> {}
        }
        return START_STICKY
    }

    // ── 启动 ──

    private fun startVpn(first: Plan) {
        teardown()   // a start while a line runs releases that line first
        if (!tryStart(first)) stopVpn("连接失败：$lastErr")
    }

    /**
     * firstCheckSec is the refresher's first delay: restart passes 600 so a just-restarted line
     * waits the normal ten minutes. Any exception tears down partial setup and returns false with
     * lastErr set.
     */
    private fun tryStart(start: Plan, firstCheckSec: Int = 5): Boolean {
        var plan = start
        try {
            val profile = startCore(plan)

            val b = Builder()
                .setSession("Ralvevik")
                .setMtu(8500)
                .addAddress("198.18.0.1", 32)
                .addDnsServer(Core.DNS_IP)
                .addRoute(Core.DNS_IP, 32)
                .addDisallowedApplication(packageName)
            for (r in profile.routes4) {
                val (addr, len) = r.split("/")
                b.addRoute(addr, len.toInt())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
            val tun = b.establish() ?: error("没有获得 VPN 权限")
            this.tun = tun

            // 先尝试把 TUN 直接交给 Core；不行时退回转发组件。
            val handed = profile.tun?.let { runCatching { Core.attachTun(tun.fd, 8500, it) }.getOrNull() }?.isEmpty() == true
            if (!handed) {
                val yml = File(filesDir, "tunnel.yml").apply { writeText(tunnelConfig(LOCAL)) }
                val ok = TProxyService.TProxyStartService(yml.absolutePath, tun.fd)
                // The forwarder gets 1.5 s to read the config file before it is checked and the
                // file is deleted.
                Thread.sleep(1500)
                yml.delete()
                if (!ok || !TProxyService.TProxyIsRunning()) error("转发组件启动失败")
            }

            App.onConnected(this, plan, LOCAL)

            // 记下实际使用的订阅版本。
            if (plan.profileV != null) plan = plan.copy(profileV = profile.v)
            startRefresher(plan, firstCheckSec)
            watchNetwork()
            // Stores the plan as passed in, not the version-adjusted copy; the watchdog is started
            // last.
            current = start
            startWatchdog()
            return true
        } catch (e: Exception) {
            lastErr = e.message ?: "未知错误"
            teardown()
            return false
        }
    }

    /**
     * Repeat calls do nothing further, since every resource is nulled or flagged after release.
     * Forwarder stop runs even when the core took the TUN directly, wrapped so its failure is
     * ignored.
     */
    private fun teardown() {
        refresher?.interrupt()
        refresher = null
        watchdog?.interrupt()
        watchdog = null
        netCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        netCallback = null
        runCatching { TProxyService.TProxyStopService() }
        runCatching { tun?.close() }
        tun = null
        if (coreOn) {
            runCatching { Core.stop() }
            coreOn = false
        }
    }

    /** 看门狗：每 30 秒检测一次连通性，连续失败先尝试修复，仍不行则重启线路。 */
    private fun startWatchdog() {
        watchdog = thread(start = false, isDaemon = true, name = "watchdog") {
            var strikes = 0
            while (watchdog === Thread.currentThread()) {
                try { Thread.sleep(30_000) } catch (_: InterruptedException) { return@thread }
                // Periods with the core off or no network never count as failures.
                if (!coreOn || !hasNetwork()) {
                    strikes = 0
                    continue
                }

                // A negative delay means the probe failed. A thrown probe counts as healthy.
                val bad = runCatching { Core.delay(8000) < 0 }.getOrDefault(false)
                if (!bad) {
                    strikes = 0
                    nextRestartAt = 3
                    continue
                }
                // Below the threshold the core is only healed: with nextRestartAt 3, strikes 1 and
                // 2 heal and strike 3 restarts.
                if (++strikes < nextRestartAt) {
                    runCatching { Core.heal() }
                    continue
                }              // 前几次先轻治；真的不行了再重拉
                // The threshold grows as 3, 5, 9, 17, 33, 61 and then stays at 61; a healthy probe
                // resets it to 3.
                nextRestartAt = minOf((nextRestartAt - 1) * 2, 60) + 1

                val keep = current ?: continue
                // 先向服务器取最新线路；取不到就用当前的
                val fresh = App.code(this, keep.type)?.let { (Server.activate(this, it) as? ActResult.Ok)?.plan }
                    ?.takeIf { it.sub != null == (keep.sub != null) }
                fresh?.let { App.savePlan(this, it.type, it) }
                // restart tears down this watchdog and starts a new one, so this loop ends after
                // it returns.
                restart(fresh ?: keep, keep)
            }
        }
        watchdog?.start()   // only once the field holds it, which the loop checks
    }

    /**
     * Defaults to true when the query throws, so the probe still runs.
     */
    private fun hasNetwork(): Boolean = runCatching {
        getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
    }.getOrDefault(true)

    /**
     * 默认网络切换时关闭 Core 中的旧连接。
     */
    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        var last: Network? = null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The first callback only records the network. A later switch to a different
                // network closes core connections so they reopen over the new path.
                if (last != null && last != network && coreOn)
                    runCatching { Core.closeConnections() }
                last = network
            }
        }
        runCatching {
            cm.registerDefaultNetworkCallback(cb)
            // Kept only if registration succeeded, so teardown unregisters only a registered
            // callback.
            netCallback = cb
        }
    }

    // ── 连接核心 ──

    /** 依次尝试新订阅、缓存和内置配置，返回启动成功的那个。 */
    private fun startCore(plan: Plan): Core.Profile {
        if (plan.sub == null && plan.proxy == null) fail("没有可用的线路")

        val cache = Core.cached(filesDir)

        // 缓存版本与线路要求的不同时才下载订阅。
        val sub = if (plan.profileV != null && cache?.v != plan.profileV) {
            Server.profile(plan.profileName ?: "mobile")
        } else null

        val subProfile = sub?.let { Core.parse(it) }
        val routes = assets.open("routes.txt").bufferedReader().useLines {
            it.map { line -> line.trim() }.filter { line -> line.isNotEmpty() }.toList()
        }
        // Candidates are tried in order: downloaded subscription, cache, then the built-in
        // fallback from routes.txt; null entries are dropped.
        val candidates = listOfNotNull(subProfile, cache, Core.fallback(routes))
        val runtime = File(filesDir, "core").apply { mkdirs() }
        var lastError = ""
        for (candidate in candidates) {
            // sub.yaml and relay.yaml exist only while Core.start reads them; finally deletes them
            // even when the plan had none.
            val subDrop = File(runtime, "sub.yaml").apply { plan.sub?.let { writeText(it) } }
            val relayDrop = File(runtime, "relay.yaml").apply { plan.relay?.let { writeText(it) } }
            lastError = try {
                Core.start(runtime.absolutePath, Core.config(plan, candidate))
            } catch (_: UnsatisfiedLinkError) {
                // A native load failure aborts all candidates at once instead of trying the next.
                fail("这台手机不支持（需要 64 位手机）")
            } finally {
                subDrop.delete()
                relayDrop.delete()
            }
            // An empty string from Core.start means success. The download is cached only if that
            // candidate is the one that started.
            if (lastError.isEmpty()) {
                coreOn = true
                if (candidate === subProfile) Core.saveCache(filesDir, sub!!)
                return candidate
            }
            // Stops a half-started core before the next candidate.
            runCatching { Core.stop() }
        }
        error("线路启动失败：$lastError")
    }

    private fun fail(msg: String): Nothing {
        error(msg)
    }

    /** YAML 单引号转义（密码里的 \"/# 等原样安全） */
    private fun tunnelConfigQuote(s: String) = "'" + s.replace("'", "''") + "'"

    /**
     * Writes the forwarder's YAML: an MTU matching the TUN, the SOCKS5 port and quoted address,
     * UDP enabled, and credentials only for a non-empty username. For example, a value of it's is
     * written as 'it''s'.
     */
    private fun tunnelConfig(p: ProxyInfo): String = buildString {
        append("tunnel:\n  mtu: 8500\n")
        append("socks5:\n  port: ${p.port}\n  address: ${tunnelConfigQuote(p.server)}\n  udp: 'udp'\n")
        if (p.username.isNotEmpty()) {
            append("  username: ${tunnelConfigQuote(p.username)}\n")
            append("  password: ${tunnelConfigQuote(p.password)}\n")
        }
        append("misc:\n  task-stack-size: 24576\n  log-level: warn\n")
    }

    // ── 续命 ──

    private fun startRefresher(start: Plan, firstCheckSec: Int) {
        refresher = thread(start = false, isDaemon = true, name = "refresher") {
            // The first check comes after firstCheckSec seconds; later checks come every 600 000
            // ms (ten minutes). The loop ends once the line has no code.
            var delayMs = firstCheckSec * 1000L
            var applied = start
            while (refresher === Thread.currentThread()) {
                try { Thread.sleep(delayMs) } catch (_: InterruptedException) { return@thread }
                val code = App.code(this, applied.type) ?: return@thread

                // Node statistics are sent only for subscription plans with the core running.
                // Reports shorter than three characters are skipped, and failures are ignored.
                if (applied.sub != null && coreOn) {
                    runCatching {
                        val report = Core.nodeStats()
                        if (report.length > 2) Server.nodes(this, code, report)
                    }
                }

                when (val res = Server.activate(this, code)) {
                    is ActResult.Rejected -> {
                        App.forgetPlan(this, applied.type)
                        App.setWanted(this, null)
                        stopVpn(res.reason, rejected = true)
                        return@thread
                    }
                    // On a network error the line keeps running and is retried next round.
                    ActResult.NetworkError -> {}
                    is ActResult.Ok -> {
                        App.savePlan(this, applied.type, res.plan)
                        App.state.plans[applied.type] = res.plan
                        if (res.plan.line != applied.line) {
                            // A changed line is applied live when it has the same shape and the
                            // providers reload. Otherwise restart starts a new refresher and this
                            // one exits.
                            if (!sameShape(applied, res.plan) || !updateInPlace(res.plan)) {
                                restart(res.plan, applied)
                                return@thread
                            }
                            // The old profileV is kept because the profile itself was not reloaded
                            // in place.
                            applied = if (applied.profileV == null) res.plan
                            else res.plan.copy(profileV = applied.profileV)
                        }
                    }
                }
                delayMs = 600_000
            }
        }
        refresher?.start()   // only once the field holds it, which the loop checks
    }

    /**
     * In-place update needs identical proxy, profile version and relay mode, and the same presence
     * of sub and relay. Their contents may differ.
     */
    private fun sameShape(old: Plan, new: Plan): Boolean =
        old.proxy == new.proxy &&
            old.profileV == new.profileV &&
            old.relayMode == new.relayMode &&
            (old.sub == null) == (new.sub == null) &&
            (old.relay == null) == (new.relay == null)

    /**
     * Writes the new provider files, asks the running core to reload them (empty result means
     * success), and deletes the files either way.
     */
    private fun updateInPlace(plan: Plan): Boolean {
        if (!coreOn) return false
        val runtime = File(filesDir, "core")
        val sub = File(runtime, "sub.yaml")
        val relay = File(runtime, "relay.yaml")
        return runCatching {
            plan.sub?.let(sub::writeText)
            plan.relay?.let(relay::writeText)
            Core.updateProviders().isEmpty()
        }.getOrDefault(false).also {
            sub.delete()
            relay.delete()
        }
    }

    /**
     * Called from the refresher or the watchdog. The lock keeps their teardown and start sequences
     * from interleaving.
     */
    private fun restart(plan: Plan, old: Plan): Unit = synchronized(restartLock) {
        teardown()
        // teardown interrupted the calling worker thread; clearing the flag keeps the sleeps in
        // tryStart and below from being cut short.
        Thread.interrupted()
        // Tries the new plan twice, then the old one, pausing 1 s between attempts. A success on
        // the old plan clears the message.
        for ((attempt, candidate) in listOf(plan, plan, old).withIndex()) {
            if (attempt > 0) {
                try {
                    Thread.sleep(1000)
                } catch (_: InterruptedException) {
                    // 忽略中断，继续下一次尝试
                }
            }
            if (tryStart(candidate, 600)) {
                // Queued behind the state that onConnected posted, which would otherwise clear it.
                App.ui { App.state.message = if (candidate === old) "" else "线路已更新" }
                return
            }
        }
        stopVpn("线路重启失败：$lastErr")
    }

    // ── 停 ──

    private fun stopVpn(reason: String?, rejected: Boolean = false) {
        teardown()
        // The drop is reported only when there is a reason and the current line still has a code.
        // It is sent on its own thread because it does network work.
        if (reason != null) App.state.line?.let { App.code(this, it) }?.let { code ->
            thread { Server.drop(applicationContext, code, reason) }
        }
        App.onDisconnected(reason, rejected)
        stopForeground(true)
        stopSelf()
    }

    override fun onRevoke() {
        // Clearing the wanted line stops a sticky restart from retaking the VPN.
        App.setWanted(this, null)
        stopVpn("VPN 已被其他应用接管")
    }

    override fun onDestroy() {
        teardown()
        App.onDisconnected(null, false)
        super.onDestroy()
    }

    /**
     * Promotes the service with notification id 1 on channel "vpn". From API 34 the foreground
     * service type must be passed.
     */
    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel("vpn", "连接状态", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "vpn") else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Ralvevik 已连接")
            .setContentText("点此打开 Ralvevik")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION") startForeground(1, notification)
        }
    }

    companion object {
        const val ACTION_START = "com.ralvevik.ai.START"
        const val ACTION_STOP = "com.ralvevik.ai.STOP"
        const val EXTRA_LINE = "line"

        /**
         * Passes the full plan from start to onStartCommand within the process. The intent carries
         * only the line type.
         */
        @Volatile var pending: Plan? = null

        fun start(ctx: Context, plan: Plan) {
            pending = plan
            val i = Intent(ctx, RalvevikVpnService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_LINE, plan.type)
            // From Android O the service must call startForeground soon after this; onStartCommand
            // does so through goForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            // Sent with plain startService; onStartCommand handles ACTION_STOP without going
            // foreground.
            ctx.startService(Intent(ctx, RalvevikVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
