package com.torberio.utils

import android.widget.SeekBar

/** A seek bar listener whose start and stop of tracking do nothing. */
interface ReaderSeekBarListener : SeekBar.OnSeekBarChangeListener {
    /**
     * With both tracking callbacks empty, an implementer only needs onProgressChanged.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
