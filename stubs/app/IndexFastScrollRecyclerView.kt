// Stand-in for in.myinnos.alphabetsindexfastscrollrecycler, which no registry here serves: a
// RecyclerView with an index bar at its right edge, written from the app's calls. The bar shows the
// adapter's SectionIndexer sections; a touch on a letter scrolls to getPositionForSection.
package `in`.myinnos.alphabetsindexfastscrollrecycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SectionIndexer

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class IndexFastScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; alpha = 64 }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.GRAY }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 12 * density }
    private var barVisible = true
    private var strokeVisible = true
    private var textColor = Color.WHITE
    private var highlightColor = Color.BLUE
    private var touched = -1

    fun setIndexBarVisibility(shown: Boolean) { barVisible = shown; invalidate() }
    fun setIndexBarColor(color: String) { barPaint.color = Color.parseColor(color); invalidate() }
    fun setIndexTextSize(size: Int) { textPaint.textSize = size * density; invalidate() }
    fun setIndexBarStrokeVisibility(shown: Boolean) { strokeVisible = shown; invalidate() }
    fun setIndexBarTextColor(color: String) { textColor = Color.parseColor(color); invalidate() }
    fun setIndexbarHighLightTextColor(color: String) { highlightColor = Color.parseColor(color); invalidate() }

    private fun sections(): Array<out Any> = (adapter as? SectionIndexer)?.sections ?: emptyArray()

    private fun bar() = RectF(width - 24 * density, 8 * density, width - 4 * density, height - 8 * density)

    /**
     * Draws no large preview of a touched letter, unlike the library, which shows one by default.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val sections = sections()
        if (!barVisible || sections.isEmpty()) return
        val bar = bar()
        val radius = 10 * density
        canvas.drawRoundRect(bar, radius, radius, barPaint)
        if (strokeVisible) canvas.drawRoundRect(bar, radius, radius, strokePaint)
        val step = bar.height() / sections.size
        sections.forEachIndexed { i, section ->
            textPaint.color = if (i == touched) highlightColor else textColor
            canvas.drawText(section.toString(), bar.centerX(), bar.top + step * i + (step + textPaint.textSize) / 2, textPaint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = onBar(e) || super.onInterceptTouchEvent(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked != MotionEvent.ACTION_DOWN && touched >= 0 || onBar(e)) {
            val sections = sections()
            val bar = bar()
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                touched = -1
            } else {
                touched = ((e.y - bar.top) / bar.height() * sections.size).toInt().coerceIn(0, sections.size - 1)
                val position = (adapter as SectionIndexer).getPositionForSection(touched)
                (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0) ?: scrollToPosition(position)
            }
            invalidate()
            return true
        }
        return super.onTouchEvent(e)
    }

    private fun onBar(e: MotionEvent) = e.actionMasked == MotionEvent.ACTION_DOWN && barVisible &&
        sections().isNotEmpty() && bar().contains(e.x, e.y)
}
