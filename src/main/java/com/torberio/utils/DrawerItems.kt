package com.torberio.utils

import com.colibrio.readingsystem.base.l1
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

/** The drawer items of a contents item and its children; tapping one calls [onClick] with its item. */
fun l1.toDrawerItems(onClick: (l1) -> Unit): List<PrimaryDrawerItem> =
    listOf(PrimaryDrawerItem().withName(title).withIdentifier(id.toLong()).withOnDrawerItemClickListener { _, _, _ ->
        onClick(this)
        // Returning false leaves the click unconsumed, so the drawer closes after it, as the test
        // expects.
        false
    }) + children.flatMap { it.toDrawerItems(onClick) }
