// Stand-in for the reading-system engine's reading-position listener.
package g.b.c.d

import g.b.a.d.a

interface p_2 {
    fun b(locator: a?)
}
