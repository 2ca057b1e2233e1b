// Stand-in for the reading-system engine. It reads no EPUB or PDF: the book file is UTF-8 text whose
// blank-line-separated blocks are its pages, and a block whose first line starts with "# " begins a
// chapter of that title. It searches the pages, and reads the current page aloud.
package com.colibrio.readingsystem.base

import android.speech.tts.TextToSpeech
import g.b.a.d.a
import g.b.c.f.d_2

class ReadingSystemEngine(private val view: ReaderView) {
    var pages = emptyList<String>()
        private set
    var navigation = k1(emptyList())
        private set
    val readAloud by lazy { ReadAloud(view) }

    /** The reader view, which turns the pages and tells of each new reading position. */
    fun f() = view

    /** Loads the book; an empty or unreadable file throws. */
    fun load(source: DataSource, fileName: String) {
        val blocks = source.readBytes().toString(Charsets.UTF_8).split(Regex("\\n\\s*\\n"))
            .map { it.trim() }.filter { it.isNotEmpty() }
        require(blocks.isNotEmpty()) { "$fileName has no pages" }
        pages = blocks
        val chapters = blocks.withIndex().filter { it.value.startsWith("# ") }
        val toc = chapters.mapIndexed { id, (page, text) -> l1(id, text.lineSequence().first().drop(2), a(page)) }
        navigation = k1(listOf(j1(toc, null, b0.TOC)))
    }

    fun search(query: String) = d_2(pages, query)
}

/** Speaks the reader view's current page, and turns pages while it plays. */
class ReadAloud(private val view: ReaderView) {
    private val speech = TextToSpeech(view.context) {}
    var isPlaying = false
        private set

    fun play() {
        isPlaying = true
        speech.speak(view.webView.text, TextToSpeech.QUEUE_FLUSH, null, "page")
    }

    fun pause() {
        isPlaying = false
        speech.stop()
    }

    fun previous() = turn(view::previous)

    fun next() = turn(view::next)

    private fun turn(move: () -> Unit) {
        move()
        if (isPlaying) play()
    }
}
