// Stand-in for the reading-system engine's locator: a page of the book (from 0), and for a search
// hit the offset of the match in that page.
package g.b.a.d

data class a(val page: Int, val offset: Int = 0)
