// Stand-in for the navigation drawer library: the drawer is a plain list laid over the activity's
// content, opened from the toolbar's navigation icon.
package g.g.b

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import g.g.b.s.DrawerItem
import g.g.b.s.NavigationItem

/** Builds the drawer of an activity. */
class c_2 {
    private lateinit var activity: Activity
    private var toolbar: Toolbar? = null
    private var withToggle = false

    fun W(activity: Activity) = apply { this.activity = activity }

    fun Z(toolbar: Toolbar) = apply { this.toolbar = toolbar }

    /** With true, the toolbar's navigation icon opens the drawer. */
    fun Y(actionBarDrawerToggle: Boolean) = apply { withToggle = actionBarDrawerToggle }

    fun a() = b_2(activity).also { drawer ->
        if (withToggle) toolbar?.run {
            setNavigationIcon(android.R.drawable.ic_menu_sort_by_size)
            navigationContentDescription = "Contents"
            setNavigationOnClickListener { drawer.list.visibility = View.VISIBLE }
        }
    }
}

class b_2(activity: Activity) {
    private val items = mutableListOf<DrawerItem>()
    private val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_activated_1, items)
    val list = ListView(activity)

    init {
        list.adapter = adapter
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.setBackgroundColor(Color.WHITE)
        list.visibility = View.GONE
        list.setOnItemClickListener { _, _, position, _ ->
            (items[position] as? NavigationItem)?.let {
                c()
                it.onClick()
            }
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(list)
    }

    fun a(item: DrawerItem) = b(item)

    fun b(vararg newItems: DrawerItem) {
        items += newItems
        adapter.notifyDataSetChanged()
    }

    /** Removes all items. */
    fun i() {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    /** Clears the selection. */
    fun d() = list.clearChoices()

    /** Selects the item with that identifier, and with fireOnClick taps it. */
    fun j(identifier: Int, fireOnClick: Boolean) {
        val position = items.indexOfFirst { it is NavigationItem && it.identifier == identifier }
        if (position < 0) return
        list.setItemChecked(position, true)
        if (fireOnClick) (items[position] as NavigationItem).onClick()
    }

    /** Closes the drawer. */
    fun c() {
        list.visibility = View.GONE
    }

    /** Tells whether the drawer is open. */
    fun g() = list.visibility == View.VISIBLE
}
