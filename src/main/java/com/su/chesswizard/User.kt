package com.su.chesswizard

data class User(
    val code: String,
    val type: String,
    val status: String,
    val activate_time: String,
    val expire_time: String,
)
