// Stand-in for the reading-system engine's reader view: it shows the current page of the loaded book
// as text with the reading settings applied, and the next page beside it with the two-page renderer.
package com.colibrio.readingsystem.base

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import g.b.a.d.a
import g.b.c.d.p_2

class ReaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /** The view that shows the page. */
    val webView = TextView(context)
    private val secondPage = TextView(context)
    val readingSystemEngine = ReadingSystemEngine(this)
    private val listeners = mutableListOf<p_2>()
    private var page = 0

    init {
        for (view in listOf(webView, secondPage)) addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        secondPage.visibility = GONE
        setFontSize(1.0)
        setLineHeight(1.2)
        setVerticalMargin(16)
        setHorizontalMargin(16)
        setDarkMode(false)
    }

    /** Registers a reading-position listener. */
    fun m(listener: p_2) {
        listeners += listener
    }

    /** Shows the page of the locator, kept within the book, and tells each listener. */
    fun goTo(locator: a) {
        val pages = readingSystemEngine.pages
        if (pages.isEmpty()) return
        page = locator.page.coerceIn(0, pages.lastIndex)
        webView.text = pages[page]
        secondPage.text = pages.getOrNull(page + 1).orEmpty()
        listeners.forEach { it.b(a(page)) }
    }

    fun next() = goTo(a(page + 1))

    fun previous() = goTo(a(page - 1))

    fun setFontFamily(family: a1?) = pages { typeface = family?.let { Typeface.create(it.family, Typeface.NORMAL) } ?: Typeface.DEFAULT }

    fun setFontSize(scale: Double) = pages { setTextSize(TypedValue.COMPLEX_UNIT_SP, (16 * scale).toFloat()) }

    fun setLineHeight(lineHeight: Double) = pages { setLineSpacing(0f, lineHeight.toFloat()) }

    fun setVerticalMargin(margin: Int) = pages { setPadding(paddingLeft, margin, paddingRight, margin) }

    fun setHorizontalMargin(margin: Int) = pages { setPadding(margin, paddingTop, margin, paddingBottom) }

    fun setDarkMode(dark: Boolean) = pages { setTextColor(if (dark) Color.WHITE else Color.BLACK) }

    /** 0: one page; 1: two pages side by side. */
    fun setRenderer(index: Int) {
        secondPage.visibility = if (index == 1) VISIBLE else GONE
    }

    private fun pages(apply: TextView.() -> Unit) = listOf(webView, secondPage).forEach(apply)

    override fun performAccessibilityAction(action: Int, arguments: Bundle?) = when (action) {
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> true.also { next() }
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> true.also { previous() }
        else -> super.performAccessibilityAction(action, arguments)
    }
}
