// Stand-in for the reading-system engine's publication model (a renderer no registry serves under
// these names): font families, the book's navigation, its contents items and search hits.
package com.colibrio.readingsystem.base

import g.b.a.d.a

/** Font families; the reader view shows the book's own font for none. */
enum class a1(val family: String) {
    SERIF("serif"), SANS_SERIF("sans-serif"), MONOSPACE("monospace"), CURSIVE("cursive"), FANTASY("fantasy")
}

/** Navigation collection types, with their display names. */
enum class b0(private val displayName: String) {
    TOC("Contents"), LANDMARKS("Landmarks");

    fun d() = displayName
}

/** A navigation collection: its items, its title (or null) and its type. */
class j1(private val items: List<l1>, private val title: String?, private val type: b0) {
    fun a() = items
    fun b() = title
    fun c() = type
}

/** The book's navigation: its collections. */
class k1(private val collections: List<j1>) {
    fun a() = collections
}

/** A search hit: where it is, and the text just after and just before the match. */
class k2(private val locator: a, private val after: String, private val before: String) {
    fun a() = locator
    fun b() = after
    fun c() = before
}

/** A contents item: its id within the book, its title, its place and its children. */
class l1(val id: Int, val title: String, private val locator: a?, val children: List<l1> = emptyList()) {
    fun c() = locator
}

/** Where the engine reads a publication from. */
interface DataSource {
    fun readBytes(): ByteArray
}
