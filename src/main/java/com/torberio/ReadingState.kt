package com.torberio

/** What the reading screen shows; [currentPage] counts from 1, as the progress seek bar does. */
data class ReadingState(
    val progressLabel: String,
    val pageCount: Int,
    val currentPage: Int,
    val isActionButtonVisible: Boolean,
    val isReadAloudActive: Boolean,
    val isPlaying: Boolean,
    val selectedNavigationIds: List<Int>,
)
