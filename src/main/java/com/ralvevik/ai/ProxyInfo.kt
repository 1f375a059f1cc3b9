package com.ralvevik.ai

import java.io.Serializable

/** 一个代理(值类型,可序列化)。 */
data class ProxyInfo(
    val type: String,
    val server: String,
    val port: Int,
    val username: String,
    val password: String
) : Serializable
