/*
 * Client of the activation backend: JSON over HTTP to BuildConfig.SERVER_URL, or to the address in the
 * system property "ralvevik.server" where one is set (runs and tests point it at this machine).
 * activate and redeem answer with the line's plan, the server's reason for a rejection, or NetworkError
 * when the server can't be reached or its answer can't be read. report, nodes and drop are sent and
 * forgotten.
 */
package com.ralvevik.ai

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Server {
    private fun base() = System.getProperty("ralvevik.server") ?: BuildConfig.SERVER_URL

    /** The body of a 200 answer, or null when there is none. */
    private fun http(path: String, body: JSONObject?): String? = try {
        val c = URL(base() + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8000
            c.readTimeout = 15000
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (c.responseCode == 200) c.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) { null }

    private fun result(path: String, body: JSONObject): ActResult = try {
        val j = JSONObject(http(path, body)!!)
        if (j.getBoolean("ok")) ActResult.Ok(plan(j.getJSONObject("plan")))
        else ActResult.Rejected(j.getString("reason"))
    } catch (_: Exception) { ActResult.NetworkError }

    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    private fun plan(j: JSONObject) = Plan(
        type = j.getString("type"),
        expiresAt = if (j.isNull("expiresAt")) null else j.getLong("expiresAt"),
        region = j.optString("region"),
        planName = j.optString("planName"),
        proxy = j.optJSONObject("proxy")?.let {
            ProxyInfo(it.getString("type"), it.getString("server"), it.getInt("port"),
                it.optString("username"), it.optString("password"))
        },
        sub = j.text("sub"),
        profileV = j.text("profileV"),
        relay = j.text("relay"),
        relayMode = j.text("relayMode"),
        subV = j.text("subV"),
        relayV = j.text("relayV"),
        profileName = j.text("profileName"),
    )

    /** Without a line the server answers with whichever line the code belongs to. */
    fun activate(ctx: Context, code: String, line: String? = null): ActResult =
        result("/activate", JSONObject().put("code", code).put("line", line ?: JSONObject.NULL))

    /** Credits a renewal card to an activated code; the answer is the code's updated plan. */
    fun redeem(ctx: Context, code: String, card: String): ActResult =
        result("/redeem", JSONObject().put("code", code).put("card", card))

    /** The profile JSON that Core.parse reads, or null. */
    fun profile(name: String): String? = http("/profile/$name", null)

    fun report(ctx: Context, code: String, ip: String?, ping: Int, relayMode: String) {
        http("/report", JSONObject().put("code", code).put("ip", ip ?: JSONObject.NULL).put("ping", ping)
            .put("relayMode", relayMode))
    }

    fun nodes(ctx: Context, code: String, report: String) {
        http("/nodes", JSONObject().put("code", code).put("report", report))
    }

    fun drop(ctx: Context, code: String, reason: String) {
        http("/drop", JSONObject().put("code", code).put("reason", reason))
    }
}
