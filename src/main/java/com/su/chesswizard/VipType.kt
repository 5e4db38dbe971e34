package com.su.chesswizard

enum class VipType(val value: Int) {
    Trail(0),
    Monthly(1),
    Quarterly(2),
    Yearly(3),
    Lifetime(4),
}
