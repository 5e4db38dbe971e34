/*
 * Shape of the server's reply; code is var so the HTTP status can replace it after parsing.
 */
package com.su.chesswizard

data class ReqResult(
    var code: Int,
    val status: String,
    val message: String,
    val data: User
)
