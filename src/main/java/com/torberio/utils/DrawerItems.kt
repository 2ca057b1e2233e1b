package com.torberio.utils

import com.colibrio.readingsystem.base.l1
import g.g.b.s.NavigationItem

/** The drawer items of a contents item and its children; tapping one calls [onClick] with its item. */
fun l1.toDrawerItems(onClick: (l1) -> Unit): List<NavigationItem> =
    listOf(NavigationItem(title, id) { onClick(this) }) + children.flatMap { it.toDrawerItems(onClick) }
