/*
 * Draws a fixed set of player glyphs with Canvas paths instead of image resources. onDraw fits a
 * 24-unit square into the padded area and picks the shapes for the current Icon, using drawLock
 * and arcArrow as shared helpers. The paints, path and rect are fields reused on every draw, so
 * each glyph overwrites them. set redraws only when the icon changes, and toBitmap lays the view
 * out at a fixed size to render it off screen.
 */
package app.dorvonix.webview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class IconView(ctx: Context, var icon: Icon, var tint: Int = 0xFFFFFFFF.toInt()) : View(ctx) {
    /**
     * FILL_AND_STROKE with a thin round-joined stroke grows solid shapes slightly and softens
     * their corners.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL_AND_STROKE; strokeJoin = Paint.Join.ROUND; strokeWidth = 1.2f }
    /**
     * Widths are in grid units and scale with the canvas, so 2.1 becomes 4.2 px when s is 2.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; strokeWidth = 2.1f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true; textSize = 8.0f }
    private val path = Path()
    private val rect = RectF()

    fun set(newIcon: Icon) { if (newIcon != icon) { icon = newIcon; invalidate() } }

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        // A zero or negative area would give a scale of zero or less, so nothing is drawn.
        if (w <= 0f || h <= 0f) return
        // Icons are laid out on a 24x24 grid, scaled to fit and centred.
        val s = min(w, h) / 24f
        canvas.save()
        // For a 48x30 area, s = 1.25 and the 30-unit square is shifted right by (48 - 30) / 2 = 9,
        // with no vertical shift.
        canvas.translate(paddingLeft + (w - 24f * s) / 2f, paddingTop + (h - 24f * s) / 2f)
        canvas.scale(s, s)
        // Colours are read from tint at draw time, so a changed tint appears on the next redraw.
        fill.color = tint; line.color = tint; text.color = tint
        when (icon) {
            Icon.PLAY -> { path.reset(); path.moveTo(8f, 5f); path.lineTo(19f, 12f); path.lineTo(8f, 19f); path.close(); canvas.drawPath(path, fill) }
            Icon.PAUSE -> { rect.set(6.5f, 5f, 10.5f, 19f); canvas.drawRoundRect(rect, 1.2f, 1.2f, fill); rect.set(13.5f, 5f, 17.5f, 19f); canvas.drawRoundRect(rect, 1.2f, 1.2f, fill) }
            Icon.NEXT -> { path.reset(); path.moveTo(6f, 6f); path.lineTo(15f, 12f); path.lineTo(6f, 18f); path.close(); canvas.drawPath(path, fill); rect.set(16.5f, 6f, 18.5f, 18f); canvas.drawRoundRect(rect, 1f, 1f, fill) }
            Icon.PREV -> { path.reset(); path.moveTo(18f, 6f); path.lineTo(9f, 12f); path.lineTo(18f, 18f); path.close(); canvas.drawPath(path, fill); rect.set(5.5f, 6f, 7.5f, 18f); canvas.drawRoundRect(rect, 1f, 1f, fill) }
            // The wider stroke is put back to 2.1 because the same line paint is used by the other
            // glyphs.
            Icon.BACK -> { path.reset(); path.moveTo(15f, 5f); path.lineTo(8f, 12f); path.lineTo(15f, 19f); line.strokeWidth = 2.6f; canvas.drawPath(path, line); line.strokeWidth = 2.1f }
            Icon.CLOSE -> { canvas.drawLine(6f, 6f, 18f, 18f, line); canvas.drawLine(18f, 6f, 6f, 18f, line) }
            Icon.PIP -> { rect.set(3f, 5f, 21f, 19f); canvas.drawRoundRect(rect, 2.5f, 2.5f, line); rect.set(12f, 11f, 19f, 16.5f); canvas.drawRoundRect(rect, 1.2f, 1.2f, fill) }
            Icon.ROTATE -> { rect.set(4.5f, 4.5f, 19.5f, 19.5f); arcArrow(canvas, rect, -40f, 270f) }
            Icon.ASPECT -> { path.reset()
                path.moveTo(4f, 9f); path.lineTo(4f, 4f); path.lineTo(9f, 4f)
                path.moveTo(15f, 4f); path.lineTo(20f, 4f); path.lineTo(20f, 9f)
                path.moveTo(20f, 15f); path.lineTo(20f, 20f); path.lineTo(15f, 20f)
                path.moveTo(9f, 20f); path.lineTo(4f, 20f); path.lineTo(4f, 15f)
                canvas.drawPath(path, line) }
            Icon.CAST -> { path.reset()   // monitor outline with signal arcs from the lower-left corner
                path.moveTo(3f, 9f); path.lineTo(3f, 6f); path.lineTo(21f, 6f); path.lineTo(21f, 19f); path.lineTo(14f, 19f)
                canvas.drawPath(path, line)
                // Both arcs are centred at (3, 19) with radii 5 and 9, sweeping a quarter turn
                // from straight up to the right.
                rect.set(-2f, 14f, 8f, 24f); canvas.drawArc(rect, -90f, 90f, false, line)
                rect.set(-6f, 10f, 12f, 28f); canvas.drawArc(rect, -90f, 90f, false, line)
                canvas.drawCircle(3.6f, 18.4f, 1.5f, fill) }
            Icon.TRACKS -> { rect.set(3f, 5f, 21f, 18f); canvas.drawRoundRect(rect, 3f, 3f, line)
                canvas.drawLine(7f, 10f, 11f, 10f, line); canvas.drawLine(13.5f, 10f, 17f, 10f, line)
                canvas.drawLine(7f, 13.5f, 14f, 13.5f, line) }   // subtitle lines
            Icon.LOCK -> drawLock(canvas, true); Icon.UNLOCK -> drawLock(canvas, false)
            Icon.SEEK_FWD -> { rect.set(4f, 5f, 20f, 21f); arcArrow(canvas, rect, -40f, 280f); canvas.drawText("10", 12f, 15.2f, text) }
            // The negative sweep runs the arc counter-clockwise, so arcArrow flips the arrowhead
            // the other way.
            Icon.SEEK_BACK -> { rect.set(4f, 5f, 20f, 21f); arcArrow(canvas, rect, -140f, -280f); canvas.drawText("10", 12f, 15.2f, text) }
        }
        canvas.restore()
    }

    private fun drawLock(canvas: Canvas, closed: Boolean) {
        rect.set(6f, 11f, 18f, 21f); canvas.drawRoundRect(rect, 2.2f, 2.2f, fill)
        path.reset()
        // The closed shackle comes back down to the body at y = 11; the open one stops at y = 6,
        // leaving a gap.
        if (closed) { path.moveTo(8.5f, 11f); path.lineTo(8.5f, 8f); rect.set(8.5f, 3.5f, 15.5f, 12.5f); path.arcTo(rect, 180f, 180f); path.lineTo(15.5f, 11f) }
        else { path.moveTo(8.5f, 11f); path.lineTo(8.5f, 8f); rect.set(8.5f, 3.5f, 15.5f, 12.5f); path.arcTo(rect, 180f, 180f); path.lineTo(15.5f, 6f) }
        canvas.drawPath(path, line)
    }

    // Draws an arc and a filled arrowhead at its end, pointing along the sweep direction.
    private fun arcArrow(canvas: Canvas, oval: RectF, start: Float, sweep: Float) {
        path.reset(); path.arcTo(oval, start, sweep); canvas.drawPath(path, line)
        // The end point uses width / 2 as the radius on both axes, which matches the square ovals
        // the callers pass.
        val end = start + sweep; val rad = Math.toRadians(end.toDouble())
        val ex = oval.centerX() + (oval.width() / 2f) * cos(rad).toFloat()
        val ey = oval.centerY() + (oval.width() / 2f) * sin(rad).toFloat()
        val dir = if (sweep >= 0f) 1f else -1f
        // The tangent (-sin, cos) is flipped by dir so the tip points the way the arc was swept.
        val tx = (-sin(rad)).toFloat() * dir; val ty = cos(rad).toFloat() * dir
        val head = Path(); head.moveTo(ex + tx * 3.6f, ey + ty * 3.6f)
        // The tip lies 3.6 units along the tangent, and the two base corners lie 3 units to either
        // side along the radius.
        head.lineTo(ex - ty * 3.0f, ey + tx * 3.0f); head.lineTo(ex + ty * 3.0f, ey - tx * 3.0f); head.close()
        canvas.drawPath(head, fill)
    }

    // Draws this icon into a transparent bitmap of the given size.
    fun toBitmap(sizePx: Int): Bitmap {
        val b = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        // Without measure and layout, width and height stay zero and onDraw would return before
        // drawing anything.
        measure(View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY))
        layout(0, 0, sizePx, sizePx); draw(Canvas(b)); return b
    }
}
