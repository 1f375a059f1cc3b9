/*
 * Holds one plan as a `Serializable` value. Most fields are optional, and `line` combines several
 * of them into one text key.
 */
package com.ralvevik.ai

import java.io.Serializable

data class Plan(
    val type: String,
    val expiresAt: Long?,
    val region: String,
    val planName: String,
    val proxy: ProxyInfo?,
    val sub: String?,
    val profileV: String? = null,
    val relay: String? = null,
    val relayMode: String? = null,
    val subV: String? = null,
    val relayV: String? = null,
    val profileName: String? = null,
) : Serializable {
    // Key combining the proxy/subscription source, relay state and profile version.
    val line: String get() = buildString {
        append(proxy?.toString() ?: subV ?: sub.orEmpty())
        // A null `relay` hashes to 0 and a null `relayMode` is appended as "null", so every
        // segment always prints.
        append('|'); append(relayV ?: relay.hashCode()); append(relayMode)
        append('|'); append(profileV.orEmpty())
    }
}
