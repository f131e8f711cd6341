/*
 * Draws a white overlay over its children with a transparent rounded window in the middle. The
 * overlay is rendered into a cached bitmap: dispatchDraw builds it on the first draw after each
 * layout, and onLayout drops it so the bitmap matches the current size.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout
import com.pelvirix.pelvirix.px

class ScanOverlayView: LinearLayout {

    private var bitmap: Bitmap? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if(bitmap == null) {
            createWindowFrame()
        }
        // The overlay is drawn after super.dispatchDraw, so it covers the children and they show
        // only through the window.
        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }

    /**
     * Width and height default to the view's current size, and Bitmap.createBitmap needs both to
     * be above zero.
     */
    fun createWindowFrame(width: Int = this.width, height: Int = this.height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap!!)
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = resources.getColor(android.R.color.white)
        canvas.drawRect(rect, paint)
        // Clear a centered scan window out of the white overlay
        paint.color = Color.TRANSPARENT
        // SRC_OUT keeps the source only where the destination is empty, so a transparent paint
        // over opaque white leaves the shape fully transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        // Both window sizes come from the width. A 1080x1920 view gives about 982x432 at top 744
        // and left about 49; a 1920x1080 view gives 960 by about 369.
        val windowWidth = width/(if (width < height) 1.1 else 2.0)
        val windowHeight = width/(if (width < height) 2.5 else 5.2)
        val windowTop = ((height - windowHeight)/2).toFloat()
        val windowBottom = windowTop + windowHeight
        val windowLeft = ((width - windowWidth)/2).toFloat()
        val windowRight = windowLeft + windowWidth
        val cornerRadius = 6.px.toFloat()
        // The coordinate overload of drawRoundRect exists only from API 21, so older devices get a
        // square-cornered window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            canvas.drawRoundRect(windowLeft, windowTop, windowRight.toFloat(), windowBottom.toFloat(), cornerRadius, cornerRadius, paint)
        else
            canvas.drawRect(windowLeft, windowTop, windowRight.toFloat(), windowBottom.toFloat(), paint)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        bitmap = null
    }

    override fun isInEditMode(): Boolean {
        return true
    }
}
