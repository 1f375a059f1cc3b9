/*
 * Holds the screen's state as Compose snapshot state: three maps keyed by row, plus observable
 * vars. Any composable that reads one of them recomposes when it changes, so updates must go
 * through these properties rather than local copies.
 */
package com.ralvevik.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class UiState {
    /** 各行的码。 */
    val codes = mutableStateMapOf<String, String>()
    /** 各行的计划。 */
    val plans = mutableStateMapOf<String, Plan>()
    /** 各行的错误信息。 */
    val errors = mutableStateMapOf<String, String>()
    /** 界面上选中的线路,默认 "fixed"。 */
    var sel by mutableStateOf("fixed")
    /** 已连接的线路,未连接时为 null。 */
    var line by mutableStateOf<String?>(null)
    var running by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    var update by mutableStateOf<Pair<String, String>?>(null)
    var exitIp by mutableStateOf("")
    var exitRegion by mutableStateOf("")
    var latency by mutableStateOf(0)
    var via by mutableStateOf<ProxyInfo?>(null)
    var testing by mutableStateOf(false)
}
