/*
 * Outcome of a server call: a plan, a rejection with reason, or a network failure.
 */
package com.ralvevik.ai

sealed class ActResult {
    data class Ok(val plan: Plan) : ActResult()
    data class Rejected(val reason: String) : ActResult()
    data object NetworkError : ActResult()
}
