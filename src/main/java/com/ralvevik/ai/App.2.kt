/*
 * Maps a line key to its display name; any key except "sub" yields the fixed-IP name.
 */
package com.ralvevik.ai

/** 两条线路键名：fixed = 独享固定IP，sub = 专线。 */
val LINES = listOf("fixed", "sub")
fun lineName(line: String) = if (line == "sub") "专线极速上网" else "独享固定IP"
