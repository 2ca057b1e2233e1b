// Stand-in for the reading-system engine's search results: the hits, or the error.
package g.b.a.c.a

import com.colibrio.readingsystem.base.k2

class a_2(private val error: Exception) {
    fun a() = error
}

class b_2(private val hits: List<k2>) {
    fun a() = hits
}
