package com.su.chesswizard

enum class VipStatus(val value: Int) {
    Unsail(0),
    Sailed(1),
    Activated(2),
    Refunded(3),
    Expired(4),
}
