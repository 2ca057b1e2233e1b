package com.torberio.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torberio.ReaderViewModel
import g.b.a.d.a

/** Shows each search result; tapping one goes to the locator at the same index. */
class SearchResultAdapter(
    context: Context,
    resultList: List<String>,
    private val locatorList: List<a>,
    private val viewModel: ReaderViewModel,
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, resultList) {
    /**
     * resultList and locatorList must match in length and order. A shorter locatorList throws
     * IndexOutOfBoundsException on a tap.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getView(position, convertView, parent).apply {
            // The listener is set again on every call, so a recycled view goes to its current
            // position.
            setOnClickListener { viewModel.goToLocator(locatorList[position]) }
        }
}
