package cn.valnemex.app.ui

import androidx.compose.ui.graphics.Color

/** 品牌色。 */
val BrandBlue = Color(0xFF1E63D6)
val BrandTeal = Color(0xFF0F9D8A)
val BrandOrange = Color(0xFFF08A24)
