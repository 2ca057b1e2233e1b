// Stand-in for the navigation drawer library's items: each shows as a line of the drawer's list.
package g.g.b.s

open class DrawerItem(var name: String = "") {
    override fun toString() = name
}

/** A divider: an empty line. */
class h_2 : DrawerItem()

/** A section header. */
class i_2 : DrawerItem() {
    fun R(name: String) = apply { this.name = name }

    /** The plain list draws no divider lines, so this changes nothing. */
    fun H(divider: Boolean) = this
}

/** An item that goes somewhere when tapped, and shows when it is selected. */
class NavigationItem(name: String, val identifier: Int, val onClick: () -> Unit) : DrawerItem(name)
