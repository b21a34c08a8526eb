/*
 * Draws one dot view per page inside a container and highlights the dot for the selected
 * ViewPager2 page by swapping between the activeRes and inactiveRes backgrounds. setViewPager2
 * builds the dots from the adapter's item count and then registers a page callback that recolours
 * them.
 */
package ir.zennerex.jewellery.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * نقاط نشانگر صفحه که با ViewPager2 وصل می‌شود.
 */
class DotsIndicator(
    private val container: ViewGroup,
    private val activeRes: Int,
    private val inactiveRes: Int
) {
    /**
     * Holds the same views as the container, in order, so a dot's index equals its page position.
     */
    private val dots = mutableListOf<View>()

    fun build(count: Int) {
        container.removeAllViews(); dots.clear()
        repeat(count) {
            val v = View(container.context)
            // Converts 8dp to pixels; at density 2.0 this gives a 16px dot with 8px margins on
            // each side.
            val size = (8 * container.context.resources.displayMetrics.density).toInt()
            val lp = ViewGroup.MarginLayoutParams(size, size)
            val m = size / 2
            lp.marginStart = m; lp.marginEnd = m
            v.layoutParams = lp
            v.setBackgroundResource(inactiveRes)
            container.addView(v); dots.add(v)
        }
        if (dots.isNotEmpty()) dots[0].setBackgroundResource(activeRes)
    }

    fun setViewPager2(pager: ViewPager2) {
        // A missing adapter yields zero dots, and the count is read only once here.
        build(pager.adapter?.itemCount ?: 0)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // A position with no matching dot leaves every dot inactive.
                dots.forEachIndexed { i, v -> v.setBackgroundResource(if (i == position) activeRes else inactiveRes) }
            }
        })
    }

    fun attach(pager: RecyclerView) { }
}
