// Written by hand in the form that view binding generates from the layouts in src/main/res/layout,
// since nothing in this build generates them.
package com.torberio.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.colibrio.readingsystem.base.ReaderView
import com.torberio.eperpuswl.id.alfalib.R

/**
 * Views of the reader_layout screen, looked up by id. The options and search sheets are bound
 * through their own bindings, from the views that carry their include ids.
 */
class ReaderLayoutBinding private constructor(
    val root: CoordinatorLayout,
    val toolbar: Toolbar,
    val readerView: ReaderView,
    val watermark1: TextView,
    val watermark2: TextView,
    val watermark3: TextView,
    val watermark4: TextView,
    val actionButton: Button,
    val bottomSheet: ReaderOptionsBinding,
    val searchBottomSheet: ReaderSearchBinding,
) {
    companion object {
        /**
         * Inflates with no parent and without attaching, so the caller must add root itself, for
         * example as the content view.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.reader_layout, null, false))

        /**
         * The layout's root must be a CoordinatorLayout or the cast throws, and every id must
         * exist in this layout, since the fields are declared non-null.
         */
        @JvmStatic
        fun bind(view: View) = ReaderLayoutBinding(
            view as CoordinatorLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.readerView),
            view.findViewById(R.id.watermark1),
            view.findViewById(R.id.watermark2),
            view.findViewById(R.id.watermark3),
            view.findViewById(R.id.watermark4),
            view.findViewById(R.id.actionButton),
            ReaderOptionsBinding.bind(view.findViewById(R.id.bottomSheet)),
            ReaderSearchBinding.bind(view.findViewById(R.id.searchBottomSheet)),
        )
    }
}

/** The options sheet (reader_options), included as `bottomSheet`: its root is the sheet. */
class ReaderOptionsBinding private constructor(
    val root: LinearLayout,
    val bottomSheetLayout: LinearLayout,
    val progressLabel: TextView,
    val progressSeekBar: SeekBar,
    val pageControls: LinearLayout,
    val previousPageButton: Button,
    val nextPageButton: Button,
    val readAloudControls: LinearLayout,
    val readAloudPreviousButton: Button,
    val playPauseButton: ImageButton,
    val readAloudNextButton: Button,
    val fontSizeLabel: TextView,
    val fontSizeSeekBar: SeekBar,
    val lineHeightLabel: TextView,
    val lineHeightSeekBar: SeekBar,
    val verticalMarginLabel: TextView,
    val verticalMarginSeekBar: SeekBar,
    val horizontalMarginLabel: TextView,
    val horizontalMarginSeekBar: SeekBar,
    val darkModeSwitch: Switch,
    val fontFamilySpinner: Spinner,
    val rendererSpinner: Spinner,
) {
    companion object {
        /**
         * The view given must be the included sheet itself, a LinearLayout. So root and
         * bottomSheetLayout are one and the same view, and the ids are looked up inside it only.
         */
        @JvmStatic
        fun bind(view: View) = ReaderOptionsBinding(
            view as LinearLayout,
            view,
            view.findViewById(R.id.progressLabel),
            view.findViewById(R.id.progressSeekBar),
            view.findViewById(R.id.pageControls),
            view.findViewById(R.id.previousPageButton),
            view.findViewById(R.id.nextPageButton),
            view.findViewById(R.id.readAloudControls),
            view.findViewById(R.id.readAloudPreviousButton),
            view.findViewById(R.id.playPauseButton),
            view.findViewById(R.id.readAloudNextButton),
            view.findViewById(R.id.fontSizeLabel),
            view.findViewById(R.id.fontSizeSeekBar),
            view.findViewById(R.id.lineHeightLabel),
            view.findViewById(R.id.lineHeightSeekBar),
            view.findViewById(R.id.verticalMarginLabel),
            view.findViewById(R.id.verticalMarginSeekBar),
            view.findViewById(R.id.horizontalMarginLabel),
            view.findViewById(R.id.horizontalMarginSeekBar),
            view.findViewById(R.id.darkModeSwitch),
            view.findViewById(R.id.fontFamilySpinner),
            view.findViewById(R.id.rendererSpinner),
        )
    }
}

/** The search sheet (reader_search), included as `searchBottomSheet`: its root is the sheet. */
class ReaderSearchBinding private constructor(
    val root: LinearLayout,
    val searchBottomSheetLayout: LinearLayout,
    val searchResultList: ListView,
) {
    companion object {
        /**
         * As with the options sheet, root and searchBottomSheetLayout are the same LinearLayout,
         * and searchResultList is found inside it.
         */
        @JvmStatic
        fun bind(view: View) = ReaderSearchBinding(view as LinearLayout, view, view.findViewById(R.id.searchResultList))
    }
}

/**
 * Binds only the root of reader_aux, which must be a FrameLayout or the cast in inflate throws.
 */
class ReaderAuxBinding private constructor(val root: FrameLayout) {
    companion object {
        /**
         * Also inflated without a parent, so the caller places the root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ReaderAuxBinding(inflater.inflate(R.layout.reader_aux, null, false) as FrameLayout)
    }
}
