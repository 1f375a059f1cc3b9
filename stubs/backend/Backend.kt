/*
 * Stand-in for the activation backend (a server that can't be had): the JDK's HTTP server on loopback,
 * speaking the JSON protocol of com.ralvevik.ai.Server. Codes and renewal cards are purchases and this
 * stand-in has no store, so it answers unpaid: every code and card is rejected, unless a subclass in the
 * tests says what one bought. The rest it does for real: a paid code's plan expires its days after its
 * first activation, a redeemed card adds its days once, a code asked for another line is rejected,
 * profiles are the JSON files beside this one, and report, nodes and drop calls are kept in calls.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

open class Backend {
    /** What a paid code bought: its line, its days and the rest of its plan (planName, region, proxy or sub...). */
    class Purchase(val line: String, val days: Int, val plan: JSONObject)

    /** The store's answer for a code: nothing was bought here. */
    protected open fun purchase(code: String): Purchase? = null

    /** The days that a renewal card bought: none here. */
    protected open fun card(card: String): Int? = null

    private val activatedAt = ConcurrentHashMap<String, Long>()
    private val extraDays = ConcurrentHashMap<String, Int>()
    private val usedCards = ConcurrentHashMap.newKeySet<String>()

    /** Each report, nodes and drop call: its path and its body. */
    val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private var http: HttpServer? = null

    /** Starts on a free loopback port; returns the address to point Server at. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> ex.use(::answer) }
        s.start()
        http = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        http?.stop(0)
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val out: String? = if (path.startsWith("/profile/")) {
            File("stubs/backend", path.removePrefix("/profile/") + ".json").takeIf { it.isFile }?.readText()
        } else {
            val j = JSONObject(ex.requestBody.reader().readText())
            when (path) {
                "/activate" -> activate(j.getString("code"), if (j.isNull("line")) null else j.getString("line"))
                "/redeem" -> redeem(j.getString("code"), j.getString("card"))
                "/report", "/nodes", "/drop" -> "{}".also { calls.add(path to j) }
                else -> null
            }?.toString()
        }
        val bytes = out?.toByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(if (out == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun rejected(reason: String) = JSONObject().put("ok", false).put("reason", reason)

    private fun now() = System.currentTimeMillis() / 1000

    private fun activate(code: String, line: String?): JSONObject {
        val p = purchase(code) ?: return rejected("激活码无效")
        if (line != null && line != p.line) return rejected("此激活码不能用于该线路")
        return plan(code, p, activatedAt.getOrPut(code, ::now))
    }

    private fun redeem(code: String, card: String): JSONObject {
        val p = purchase(code)
        val at = activatedAt[code]
        if (p == null || at == null) return rejected("激活码尚未激活")
        val days = card(card) ?: return rejected("续时码无效")
        if (!usedCards.add(card)) return rejected("续时码已使用")
        extraDays.merge(code, days, Int::plus)
        return plan(code, p, at)
    }

    private fun plan(code: String, p: Purchase, at: Long): JSONObject {
        val expires = at + (p.days + (extraDays[code] ?: 0)) * 86400L
        if (expires < now()) return rejected("激活码已过期")
        return JSONObject().put("ok", true)
            .put("plan", JSONObject(p.plan.toString()).put("type", p.line).put("expiresAt", expires))
    }
}
