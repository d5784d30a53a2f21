/*
 * An image view that draws exactly as AppCompatImageView does. At construction it prepares a
 * density-scaled stroke width, a translucent fill paint and a blurred glow paint.
 */
package com.valdania

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class LaunchIconView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet,
) : AppCompatImageView(
  context,
  attrs,
) {
  private companion object {
    /**
     * 38 of 255, roughly 15% opacity for the fill.
     */
    const val BACKGROUND_ALPHA = 38
    const val LINE_WIDTH_DP = 4F
  }

  private val density = resources.displayMetrics.density
  /**
   * Converted to pixels, e.g. 4 dp at density 3 gives 12 px.
   */
  private val strokeWidth = LINE_WIDTH_DP * density
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(BACKGROUND_ALPHA, 0x24, 0xBF, 0xB1)
  }
  private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // BlurMaskFilter takes a radius; this one yields a blur sigma of 5 dp.
    maskFilter = BlurMaskFilter(
      (density * 5F - 0.5F) / 0.57735F,
      BlurMaskFilter.Blur.NORMAL,
    )
  }

  /**
   * Draws only what the superclass draws.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
  }
}
