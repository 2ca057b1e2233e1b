/*
 * Robolectric tests that start ReaderActivity on a small text book, written to a temporary file,
 * and check it through its views, menus and back button. They cover page turning, the contents
 * drawer, settings, search, read-aloud, analytics and accessibility. The main looper is paused, so
 * each action is followed by idle() to run the work it posts.
 */
package com.torberio

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.colibrio.readingsystem.base.ReaderView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.torberio.eperpuswl.id.alfalib.R
import com.torberio.utils.AnalyticsClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    /**
     * The four pages the book is expected to split into at its blank lines. The lines starting
     * with "# " are expected to become the contents entries Harbour, Storm and Calm.
     */
    private val pages = listOf(
        "# Harbour\nThe boats came in at dawn.",
        "Gulls cried over the water.",
        "# Storm\nThe sea rose against the wall.",
        "# Calm\nThe gulls slept under the moon.",
    )
    private lateinit var book: File
    private lateinit var activity: ReaderActivity

    /**
     * Each test creates a new application, which starts Koin, and Koin throws if it is already
     * started.
     */
    @After
    fun stop() = stopKoin()

    /** Starts the reader as the app's other screen does, on a book file made here. */
    private fun start(text: String = pages.joinToString("\n\n"), fileType: String = "getColibrioReaderEPub") {
        // The analytics test expects the activity to delete this file on exit.
        book = File.createTempFile("book", ".txt").apply { writeText(text) }
        // The ids go in as strings; the analytics test expects them back as the numbers 11, 12 and
        // 13.
        val intent = Intent().putExtra("uri_key", Uri.fromFile(book)).putExtra("bookTitle", "Sea")
            .putExtra("fileType", fileType).putExtra("watermark", "Reader 7").putExtra("token", "secret")
            .putExtra("itemId", "11").putExtra("userId", "12").putExtra("clientID", "13")
        // Each remaining extra is its own name plus " value", so sessionName becomes "sessionName
        // value".
        for (extra in listOf("clientVersion", "datetime", "deviceID", "deviceModel", "osVersion", "sessionName")) {
            intent.putExtra(extra, "$extra value")
        }
        activity = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        idle()
    }

    /**
     * Moves the paused main looper's clock one second ahead and runs everything due by then,
     * including delayed posts such as the half-second focus event.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    private fun shownText() = view<ReaderView>(R.id.readerView).webView.text.toString()

    private fun progress() = view<TextView>(R.id.progressLabel).text.toString()

    /**
     * single() also fails the test unless exactly one of the four watermarks is visible.
     */
    private fun watermark() = listOf(R.id.watermark1, R.id.watermark2, R.id.watermark3, R.id.watermark4)
        .single { view<View>(it).visibility == View.VISIBLE }

    /**
     * Only rows that the RecyclerView has laid out as children are seen.
     */
    private fun drawerItems() = view<RecyclerView>(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun opensTheBookOnItsFirstPage() {
        start()
        assertEquals("Sea", view<Toolbar>(R.id.toolbar).title)
        assertEquals(pages[0], shownText())
        assertEquals("1 / 4", progress())
        assertEquals("Reader 7a", view<TextView>(watermark()).text)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun turnsPagesAndMovesTheWatermarkOnEachNewPage() {
        start()
        click(R.id.nextPageButton)
        assertEquals(pages[1] to "2 / 4", shownText() to progress())
        // Each new page moves the watermark on by one slot: page 2 shows watermark2, and going
        // back to page 1 shows watermark3, not watermark1.
        assertEquals(R.id.watermark2, watermark())
        click(R.id.previousPageButton)
        assertEquals(pages[0] to R.id.watermark3, shownText() to watermark())

        val seekBar = view<SeekBar>(R.id.progressSeekBar)
        // The bar counts from 1, so 4 is the last page. Setting progress alone sends no stop of
        // tracking, so the test calls it by hand.
        seekBar.progress = 4
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        idle()
        assertEquals(pages[3] to "4 / 4", shownText() to progress())
        assertEquals(R.id.watermark4, watermark())
        click(R.id.nextPageButton)
        // Next on the last page changes nothing: there is no new page, so the watermark stays
        // where it is.
        assertEquals("4 / 4" to R.id.watermark4, progress() to watermark())
    }

    @Test
    fun contentsDrawerGoesToChaptersAndShowsTheCurrentOne() {
        start()
        val drawerLayout = view<DrawerLayout>(com.mikepenz.materialdrawer.R.id.material_drawer_layout)
        val toolbar = view<Toolbar>(R.id.toolbar)
        val openDrawer = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }
        openDrawer.performClick()
        // Nothing draws here, so the drawer's slide is moved on by hand.
        val slide = { repeat(3) { drawerLayout.computeScroll(); idle() } }
        slide()
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START))
        // The rows are the collection header, a row with no name view (read as an empty name),
        // then the three chapters.
        assertEquals(listOf("Contents", "", "Harbour", "Storm", "Calm"), drawerItems().map { it.findViewById<TextView?>(com.mikepenz.materialdrawer.R.id.material_drawer_name)?.text?.toString() ?: "" })
        // Row 2, Harbour, is selected on page 1, the last chapter starting at or before it.
        assertEquals(2, drawerItems().indexOfFirst { it.isSelected })

        // Row 3 is Storm, on page 3; tapping it is expected to close the drawer too.
        drawerItems()[3].performClick()
        slide()
        assertEquals("3 / 4", progress())
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START))
        click(R.id.nextPageButton)
        // Page 4 is where Calm starts, so the selection moves to row 4.
        assertEquals(4, drawerItems().indexOfFirst { it.isSelected })

        openDrawer.performClick()
        slide()
        activity.onBackPressed()
        slide()
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun plainReaderHasAnUpButtonThatLeaves() {
        // With this file type the title is expected to be "Reader", not the book's, and Home
        // finishes the activity.
        start(fileType = "getColibrioReader")
        assertEquals("Reader", activity.supportActionBar!!.title)
        menu(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun readingSettingsChangeThePageAndTheirLabels() {
        start()
        menu(R.id.fontOptions)
        // Setting progress fires the change listener at once: 20 on the bar is expected to show as
        // 2.0 and give 32f text on the page.
        view<SeekBar>(R.id.fontSizeSeekBar).progress = 20
        assertEquals("Font size: 2.0", view<TextView>(R.id.fontSizeLabel).text)
        val page = view<ReaderView>(R.id.readerView).webView
        assertEquals(32f, page.textSize)
        // The horizontal margin is used as it is, both as the label value and as left padding in
        // pixels.
        view<SeekBar>(R.id.horizontalMarginSeekBar).progress = 40
        assertEquals("Horizontal margin: 40" to 40, view<TextView>(R.id.horizontalMarginLabel).text to page.paddingLeft)

        val darkMode = view<Switch>(R.id.darkModeSwitch)
        darkMode.performClick()
        val darkBackground = activity.getColor(R.color.darkModeBackground)
        assertEquals(darkBackground, (view<View>(R.id.readerView).background as ColorDrawable).color)
        // After dark mode is turned off again, the title must stay readable: its color must differ
        // from the toolbar's background.
        darkMode.performClick()
        val toolbar = view<Toolbar>(R.id.toolbar)
        val title = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().single { it.text == "Sea" }
        assertTrue(title.currentTextColor != (toolbar.background as ColorDrawable).color)
    }

    @Test
    fun searchListsEachHitAndGoesToIt() {
        start()
        menu(R.id.searchOptions)
        val field = view<EditText>(R.id.simple_edit_text)
        val results = view<ListView>(R.id.searchResultList)
        // Sets the query, submits it as the keyboard's Done action and waits for the list to get a
        // new adapter. The search runs off the main thread, so this polls up to 100 times at 20
        // ms, about 2 seconds, idling between tries.
        fun search(query: String) {
            field.setText(query)
            val before = results.adapter
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            repeat(100) { if (results.adapter === before) Thread.sleep(20).also { idle() } }
        }
        // An exception on the search thread would not fail the test by itself, so the default
        // handler stores it for the assertion below and is cleared afterwards.
        var crash: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        search("gulls")
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(crash)
        val shown = (0 until results.adapter.count).map { results.adapter.getItem(it) }
        assertEquals(listOf("gulls cried over the water.", "# Calm\nThe gulls slept under the moon."), shown)
        // Result rows map to hits by index, so row 1 leads to the second hit, on page 4.
        results.adapter.getView(1, null, results).performClick()
        idle()
        assertEquals("4 / 4", progress())

        // Emptying the field is expected to clear the list without running a search.
        field.setText("")
        assertEquals(0, results.adapter.count)
        search("")
        // An empty query is expected to fail in the engine: the list stays empty and the failure
        // shows as a toast.
        assertEquals(0 to "Search failed: The query is empty", results.adapter.count to ShadowToast.getTextOfLatestToast())
        // Paging still works from where the search hit left the reader, going from page 4 to page
        // 3.
        click(R.id.previousPageButton)
        assertEquals("3 / 4", progress())
    }

    @Test
    fun readAloudSpeaksTheCurrentPage() {
        start()
        // The action button turns read-aloud mode on, which is expected to swap the page controls
        // for the read-aloud ones.
        click(R.id.actionButton)
        assertEquals(View.VISIBLE to View.GONE, view<View>(R.id.readAloudControls).visibility to view<View>(R.id.pageControls).visibility)
        click(R.id.playPauseButton)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(pages[0], speech.lastSpokenText)
        val icon = view<ImageButton>(R.id.playPauseButton)
        assertEquals(R.drawable.ic_pause, shadowOf(icon.drawable).createdFromResId)
        click(R.id.readAloudNextButton)
        // Next in read-aloud mode speaks the next page and also turns to it.
        assertEquals(pages[1] to "2 / 4", speech.lastSpokenText to progress())
        click(R.id.playPauseButton)
        assertEquals(R.drawable.ic_play, shadowOf(icon.drawable).createdFromResId)
        click(R.id.actionButton)
        assertEquals(View.VISIBLE, view<View>(R.id.pageControls).visibility)
    }

    @Test
    fun analyticsAreSentAtOpenAndAtExitEachEntryOnce() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // The activity is expected to print each payload on standard output as a line starting
        // "payload: ". Output is captured here with autoflush, and finally puts the console back
        // even when an assertion fails.
        System.setOut(PrintStream(out, true))
        try {
            start()
            assertTrue(book.exists())
            activity.onBackPressed()
            assertFalse(book.exists())
        } finally {
            System.setOut(console)
        }
        val payloads = out.toString().lines().filter { it.startsWith("payload: ") }
            .map { JSONObject(it.removePrefix("payload: ")).getJSONArray("analytics") }
        // Two posts, one at opening and one at exit, each with one event.
        assertEquals(listOf(1, 1), payloads.map { it.length() })
        val exit = payloads[1].getJSONObject(0)
        // The string extras "11", "12" and "13" come back as JSON numbers.
        assertEquals(listOf(11, 12, 13, "sessionName value"), listOf(exit["contentId"], exit["userId"], exit["clientId"], exit["sessionName"]))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun analyticsClientPostsTheBodyWithTheBearerToken() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            // The post is asynchronous, so takeRequest waits up to 5 seconds; a null on timeout
            // makes !! fail the test.
            AnalyticsClient().post(server.url("/analytics").toString(), "secret", "{}".toRequestBody("application/json".toMediaType()))
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("Bearer secret" to "{}", request.getHeader("Authorization") to request.body.readUtf8())
        }
    }

    @Test
    fun backClosesAnOpenSheetBeforeLeaving() {
        start()
        menu(R.id.searchOptions)
        val sheet = BottomSheetBehavior.from(view<View>(R.id.searchBottomSheet))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        // The first back only collapses the open sheet; the second one leaves.
        activity.onBackPressed()
        idle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scrollActionsOfTheReaderViewTurnThePage() {
        start()
        val reader = view<View>(R.id.readerView)
        // Maps each accessibility action id to its label; the forward scroll is expected to be
        // labelled "Go next".
        val actions = reader.createAccessibilityNodeInfo().actionList.associate { it.id to it.label }
        assertEquals("Go next", actions[AccessibilityNodeInfo.ACTION_SCROLL_FORWARD])
        reader.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null)
        idle()
        assertEquals("2 / 4", progress())
        reader.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null)
        idle()
        assertEquals("1 / 4", progress())
    }

    @Test
    fun withAScreenReaderOnAPageChangeSendsAFocusEventAfterHalfASecond() {
        start()
        val screenReader = shadowOf(activity.getSystemService(AccessibilityManager::class.java))
        screenReader.setEnabled(true)
        // A service with spoken feedback is expected to make the activity treat a screen reader as
        // on.
        screenReader.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))
        fun focusEvents() = screenReader.sentAccessibilityEvents.count { it.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED }
        click(R.id.nextPageButton)
        // With a screen reader on, the action button is expected to hide once the state is rebuilt
        // on a page change.
        assertEquals(View.GONE, view<View>(R.id.actionButton).visibility)
        val before = focusEvents()
        // Clicked without idle(), so the clock can be advanced by hand: nothing is expected at 499
        // ms, and one focus event at 500 ms.
        view<View>(R.id.nextPageButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(before, focusEvents())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(before + 1, focusEvents())
    }

    @Test
    fun aBookThatCannotBeOpenedShowsAMessage() {
        // An empty file is expected to fail to load, so openBook shows its message.
        start(text = "")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The book"))
    }
}
