package cn.valnemex.app.ui

import android.graphics.Bitmap

// 聊天气泡条目：thumb 为可选的图片缩略图
internal data class AiBubble(
    val role: String, val text: String,
    val thumb: Bitmap? = null, val pending: Boolean = false,
)
