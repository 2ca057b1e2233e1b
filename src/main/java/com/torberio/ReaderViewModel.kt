/*
 * Keeps the reader screen's state for one book. Before openBook, a caller must hand it the engine,
 * the view binding and, if wanted, a screen-reader check. Page turns and settings go to the reader
 * view, and read-aloud goes to the engine. Each position change comes back through
 * onReadingPositionChanged, which rebuilds a ReadingState from the engine and publishes it as
 * LiveData, along with the navigation and messages.
 */
package com.torberio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.colibrio.readingsystem.base.ReadingSystemEngine
import com.colibrio.readingsystem.base.a1
import com.colibrio.readingsystem.base.k1
import com.torberio.databinding.ReaderLayoutBinding
import g.b.a.c.a.a_2
import g.b.a.d.a
import g.b.c.f.d_2

class ReaderViewModel : ViewModel() {
    private val state = MutableLiveData<ReadingState>()
    private val bookNavigation = MutableLiveData<k1>()
    private val message = MutableLiveData<String>()
    val readingState: LiveData<ReadingState> = state
    val navigation: LiveData<k1> = bookNavigation
    val toastMessage: LiveData<String> = message

    /**
     * Both must be set before openBook or any page or setting call, or the lateinit access throws.
     */
    private lateinit var engine: ReadingSystemEngine
    private lateinit var binding: ReaderLayoutBinding
    /**
     * Reports false until setScreenReaderCheck replaces it, and is asked afresh each time the
     * state is built.
     */
    private var isScreenReaderOn: () -> Boolean = { false }
    private var bookFile: BookFileDescriptor? = null
    private var lastSearch: d_2? = null
    private var isReadAloudActive = false
    /**
     * Zero-based page of the current position; the label and the seek bar add 1.
     */
    private var page = 0

    private val readerView get() = binding.readerView

    fun setReadingSystemEngine(engine: ReadingSystemEngine) {
        this.engine = engine
    }

    fun setBinding(binding: ReaderLayoutBinding) {
        this.binding = binding
    }

    fun setScreenReaderCheck(check: () -> Boolean) {
        isScreenReaderOn = check
    }

    /** Loads the book and shows its first page; a book that can't be opened gives a message. */
    fun openBook(descriptor: BookFileDescriptor, filename: String) {
        // Kept before load, so clearBook still closes the file when loading fails.
        bookFile = descriptor
        try {
            engine.load(descriptor, filename)
        } catch (e: Exception) {
            // setValue needs the main thread; on failure no navigation is published and no page is
            // shown.
            message.value = "The book $filename can't be opened: ${e.message}"
            return
        }
        bookNavigation.value = engine.navigation
        // Shows page index 0, the book's first page; no state is published here.
        readerView.goTo(a(0))
    }

    /** Lets go of the book file; the loaded book stays readable. */
    fun clearBook() {
        bookFile?.close()
        bookFile = null
    }

    fun onReadingPositionChanged(locator: a) {
        page = locator.page
        postState()
    }

    private fun postState() {
        val pageCount = engine.pages.size
        // The current chapter is the last top-level item, in list order across all collections,
        // whose page is at or before the current one; items without a place never match. With
        // chapters at pages 0, 2 and 3, page 1 gives the first chapter.
        val chapter = engine.navigation.a().flatMap { it.a() }.lastOrNull { (it.c()?.page ?: Int.MAX_VALUE) <= page }
        // For page 0 of 4 the label is "1 / 4". The action button needs at least one page and no
        // screen reader, and playing counts only while read-aloud mode is on.
        state.value = ReadingState(
            progressLabel = "${page + 1} / $pageCount",
            pageCount = pageCount,
            currentPage = page + 1,
            isActionButtonVisible = pageCount > 0 && !isScreenReaderOn(),
            isReadAloudActive = isReadAloudActive,
            isPlaying = isReadAloudActive && engine.readAloud.isPlaying,
            selectedNavigationIds = listOfNotNull(chapter?.id),
        )
    }

    /** Goes to the page the progress seek bar gives, counted from 1. */
    fun goToPage(page: Int) = readerView.goTo(a(page - 1))

    fun goToPreviousPage() = readerView.previous()

    fun goToNextPage() = readerView.next()

    fun goToLocator(locator: a) = readerView.goTo(locator)

    fun setFontFamily(fontFamily: a1?) = readerView.setFontFamily(fontFamily)

    fun setFontSize(fontSize: Double) = readerView.setFontSize(fontSize)

    fun setLineHeight(lineHeight: Double) = readerView.setLineHeight(lineHeight)

    fun setVerticalMargin(margin: Int) = readerView.setVerticalMargin(margin)

    fun setHorizontalMargin(margin: Int) = readerView.setHorizontalMargin(margin)

    fun setDarkMode(isDarkMode: Boolean) = readerView.setDarkMode(isDarkMode)

    fun setRenderer(renderer: Int) = readerView.setRenderer(renderer)

    /** Turns read-aloud mode on and off; off stops the playback. */
    fun onActionButtonClick() {
        isReadAloudActive = !isReadAloudActive
        // Ending the mode also pauses the speech, so it does not go on after the mode is off.
        if (!isReadAloudActive) engine.readAloud.pause()
        postState()
    }

    fun togglePlayback() {
        // isPlaying here is the read-aloud player's own flag, read before the toggle.
        engine.readAloud.run { if (isPlaying) pause() else play() }
        postState()
    }

    fun readAloudPrevious() = engine.readAloud.previous()

    fun readAloudNext() = engine.readAloud.next()

    /** The engine's search for the query; one that fails gives a message. Called off the main thread. */
    fun search(query: String) = engine.search(query).also { search ->
        lastSearch = search
        (search.a() as? a_2)?.let { message.postValue("Search failed: ${it.a().message}") }
    }

    fun clearSearch() {
        lastSearch = null
    }
}
