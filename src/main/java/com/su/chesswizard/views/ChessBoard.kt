/*
 * A FrameLayout that draws an 8×8 grid behind its children, places circular CardView pieces on
 * that grid using margins, and paints arrows over everything. Every square's size is width / 8, so
 * addPiece, movePiece and addLine need the view to have been laid out first. Before that,
 * positions all collapse to 0. Arrows build up in a list until clearArrows is called, and each
 * change calls invalidate so that dispatchDraw repaints them.
 */
package com.su.chesswizard.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.cardview.widget.CardView

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

private var dashMargin = 3f

private var dashSize = 6f

class ChessBoard(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = 2f
        // Translucent white, with alpha 76 out of 255, which is about 30% opacity.
        color = Color.argb(76, 255, 255, 255)
    }

    /**
     * Draws 9 horizontal and 9 vertical lines (i from 0 to 8), so both outer edges are included.
     * Cell size comes only from the width, so a non-square view gives a grid that does not fill
     * its height.
     */
    private val boardBackground = object : View(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cellSize = width / 8f

            for (i in 0..8) {
                // 横线
                canvas.drawLine(0f, i * cellSize, 8f * cellSize, i * cellSize, paint)
                // 竖线
                canvas.drawLine(i * cellSize, 0f, i * cellSize, 8f * cellSize, paint)
            }
        }
    }

    init {
        addView(boardBackground)
        // Lets pieces larger than a cell, and strokes on the outer edge, draw past the view's
        // bounds instead of being cut off.
        clipChildren = false
        clipToPadding = false
    }

    // 存储箭头信息
    private val arrows = mutableListOf<Arrow>()

    // 箭头数据类
    data class Arrow(
        val path: Path,
        val paint: Paint
    )

    /**
     * Calling super first draws the grid and the pieces, so the arrows end up on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // 绘制所有箭头
        for (arrow in arrows) {
            canvas.drawPath(arrow.path, arrow.paint)
        }
    }

    /**
     * The margins put the piece's top-left corner at the corner of its cell. The cell-sized params
     * are then replaced by sizedp converted to pixels, so the piece is not centered in the cell.
     * Example: width 800 gives cellSize 100, so gridX 2 and gridY 3 place it at (200, 300).
     */
    fun addPiece(piece: CardView, gridX: Int, gridY: Int, sizedp: Int) {
        val cellSize = width / 8f
        val cellSizeInt = cellSize.toInt()

        val params = LayoutParams(cellSizeInt, cellSizeInt).apply {
            leftMargin = (gridX * cellSize).toInt()
            topMargin = (gridY * cellSize).toInt()
            width = (sizedp * resources.displayMetrics.density).toInt()
            height = width
        }

        piece.layoutParams = params
        // A radius of half the width turns the square card into a circle.
        piece.radius = params.width / 2f
        addView(piece)
    }

    /**
     * Changes the existing LayoutParams in place, so the piece must already be a child added by
     * addPiece, or the cast fails. requestLayout then applies the new margins and size.
     */
    fun movePiece(piece: CardView, newGridX: Int, newGridY: Int, sizedp: Int) {
        val cellSize = width / 8f

        (piece.layoutParams as LayoutParams).apply {
            leftMargin = (newGridX * cellSize).toInt()
            topMargin = (newGridY * cellSize).toInt()
            this.width = (sizedp * resources.displayMetrics.density).toInt()
            this.height = this.width
        }
        piece.radius = piece.layoutParams.width / 2f

        piece.requestLayout()
    }

    /**
     * Indices run 0..63 in row-major order, where index % 8 is the column and index / 8 is the
     * row. Example: with width 800, index 10 is column 2, row 1, so its center is (250, 150).
     */
    fun addLine(fromIndex: Int, toIndex: Int, side : Side) {
        val density = resources.displayMetrics.density
        val arrowPaint = Paint().apply {
            // This stroke width is in raw pixels, while the arrowhead length below is scaled by
            // density.
            strokeWidth = 6f
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        val cellSize = width / 8f
        // 起点和终点取格子中心
        val start = PointF((fromIndex % 8 + 0.5f) * cellSize, (fromIndex / 8 + 0.5f) * cellSize)
        val end = PointF((toIndex % 8 + 0.5f) * cellSize, (toIndex / 8 + 0.5f) * cellSize)

        val path = Path()
        path.moveTo(start.x, start.y)
        path.lineTo(end.x, end.y)

        // 箭头两翼与线段成 30 度
        val arrowSize = resources.displayMetrics.density * 6f
        // Gives the direction from start to end. Stepping back from end by arrowSize at that angle
        // ±30° draws the two wings of the head. When the two indices are equal, atan2(0, 0)
        // returns 0 and the wings both fall on the left of the point.
        val angle = atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble())
        val angle1 = angle + Math.PI / 6
        val angle2 = angle - Math.PI / 6

        path.moveTo(end.x, end.y)
        path.lineTo((end.x - cos(angle1) * arrowSize).toFloat(), (end.y - sin(angle1) * arrowSize).toFloat())
        path.moveTo(end.x, end.y)
        path.lineTo((end.x - cos(angle2) * arrowSize).toFloat(), (end.y - arrowSize * sin(angle2)).toFloat())

        arrows.add(Arrow(path, arrowPaint))
        invalidate()
    }

    fun clearArrows() {
        arrows.clear()
        invalidate()
    }

    /**
     * Removes every CardView child, which means the pieces, and keeps the grid view. The views are
     * collected first so that childCount and the indices do not shift during the loop.
     */
    fun removeAllTextViews() {
        val childViewsToRemove = mutableListOf<View>()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is CardView) {
                childViewsToRemove.add(child)
            }
        }

        childViewsToRemove.forEach { view ->
            removeView(view)
        }
    }


}
