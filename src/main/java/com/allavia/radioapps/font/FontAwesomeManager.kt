package com.allavia.radioapps.font

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Draws icons from the icon font asset: one glyph, [size] dp square, in one colour.
 */
object FontAwesomeManager {
    private var typeface: Typeface? = null

    fun image(context: Context, glyph: String, size: Int, color: Int): Drawable {
        val font = typeface ?: Typeface.createFromAsset(context.assets, "fonts/fontawesome-webfont.ttf")
        typeface = font
        val pixels = Math.max(1, (size * context.resources.displayMetrics.density).toInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = font
        paint.color = color
        paint.textSize = pixels.toFloat()
        paint.textAlign = Paint.Align.CENTER
        val bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
        // Centres the glyph vertically between its ascent and descent.
        val baseline = (pixels - paint.ascent() - paint.descent()) / 2
        Canvas(bitmap).drawText(glyph, pixels / 2f, baseline, paint)
        return BitmapDrawable(context.resources, bitmap)
    }
}
