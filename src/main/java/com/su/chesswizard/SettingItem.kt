package com.su.chesswizard

/**
 * subtitle is the only mutable field, so it can be updated in place.
 */
data class SettingItem(
    val icon: Int, // 图标资源ID
    val title: String, // 标题
    var subtitle: String, // 副标题
    val backgroundColor: Int, // 图标背景颜色
    val iconTint: Int // 图标颜色
)
