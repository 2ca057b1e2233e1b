// Stand-in for the reading-system engine's search for one query over the book's pages.
package g.b.c.f

import com.colibrio.readingsystem.base.k2
import g.b.a.c.a.a_2
import g.b.a.c.a.b_2
import g.b.a.d.a

class d_2(private val pages: List<String>, private val query: String) {
    private val result: Any by lazy { run() }

    /** Runs the search once: [b_2] with each hit, with a few words around it, or [a_2] with the error. */
    fun a() = result

    private fun run(): Any = try {
        require(query.isNotBlank()) { "The query is empty" }
        val match = Regex(Regex.escape(query), RegexOption.IGNORE_CASE)
        b_2(pages.flatMapIndexed { page, text ->
            match.findAll(text).map {
                k2(a(page, it.range.first), text.drop(it.range.last + 1).take(CONTEXT), text.take(it.range.first).takeLast(CONTEXT))
            }.toList()
        })
    } catch (e: Exception) {
        a_2(e)
    }

    private companion object {
        const val CONTEXT = 30
    }
}
