/*
 * Sets bottom sheets to expanded or collapsed and finds a display name for a book URI.
 */
package com.torberio

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.android.material.bottomsheet.BottomSheetBehavior

object BottomSheetUtils {
    fun expand(behavior: BottomSheetBehavior<*>) {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun collapse(behavior: BottomSheetBehavior<*>) {
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /** The display name of a content URI, else the URI's last path segment. */
    fun getFileName(uri: Uri, context: Context): String {
        val displayName = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } else null
        // A null cursor, an empty cursor or a null name also falls back here, and a URI with no
        // path gives an empty string.
        return displayName ?: uri.lastPathSegment.orEmpty()
    }
}
