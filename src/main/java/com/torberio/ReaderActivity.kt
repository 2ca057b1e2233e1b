/*
 * Shows a book in a reader view, keeps a rotating text watermark on screen and gathers reading
 * analytics. onCreate reads the intent extras first, because the fileType, title, watermark text
 * and analytics identifiers they fill drive the rest of the setup. It then wires the bottom-sheet
 * controls and the drawer to ReaderViewModel, registers a reading-position listener and opens the
 * book from its URI. The view model reports back through three LiveData streams that rebuild the
 * drawer, refresh progress, playback controls and watermark, and show toasts. Analytics entries
 * collect in analyticsPayload until sendAnalytics posts them as JSON, and leaving through back
 * navigation records the elapsed reading time and sends once more before finishing.
 */
package com.torberio

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.torberio.databinding.ReaderAuxBinding
import com.torberio.databinding.ReaderLayoutBinding
import com.torberio.eperpuswl.id.alfalib.R
import com.torberio.utils.AnalyticsClient
import com.torberio.utils.ReaderSeekBarListener
import com.torberio.utils.SearchResultAdapter
import com.torberio.utils.toDrawerItems
import com.colibrio.readingsystem.base.a1
import com.colibrio.readingsystem.base.b0
import com.colibrio.readingsystem.base.j1
import com.colibrio.readingsystem.base.k1
import com.colibrio.readingsystem.base.l1
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem

import g.b.a.d.a
import g.b.c.d.p_2
import g.b.c.f.d_2

import java.io.File
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.time.Duration
import java.time.LocalDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.koin.androidx.viewmodel.ext.android.viewModel

class ReaderActivity @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class
) constructor() : AppCompatActivity() {

    private lateinit var binding: ReaderLayoutBinding
    private lateinit var auxBinding: ReaderAuxBinding

    private var bookUri: Uri? = null
    private var watermarkText: String? = null
    private var sourceUrl: String? = null
    /**
     * Holds the object returned by the last viewModel.search call, and searchBook reads its result
     * right after assigning it.
     */
    private var bookSearchService: d_2? = null
    /**
     * Both sheet behaviors are set in onCreate before any menu or back handling can read them.
     */
    private lateinit var optionBottomSheetBehavior: BottomSheetBehavior<View>
    private lateinit var searchBottomSheetBehavior: BottomSheetBehavior<View>
    private var bookTitle: String? = null
    /**
     * Stays null when initViews takes the action-bar branch instead of setupDrawer, so every use
     * goes through ?. except the !! calls guarded by the fileType check in collapseBottomSheets
     * and onBackPressed.
     */
    private var navigationDrawer: Drawer? = null
    /**
     * Mirrors the page from the latest ReadingState; recordPageAnalytics sends it as the single
     * entry of pagesRead.
     */
    private var currentPage = 0
    /**
     * Index 1 to 4 of the watermark view now shown, null until the first updateWatermark call.
     */
    private var currentWatermarkPage: Int? = null
    /**
     * Page at which the watermark last moved, so repeated states for the same page do not move it
     * again.
     */
    private var lastWatermarkPage: Int? = null

    private lateinit var watermarkTextView1: TextView
    private lateinit var watermarkTextView2: TextView
    private lateinit var watermarkTextView3: TextView
    private lateinit var watermarkTextView4: TextView

    /**
     * Whole seconds read, written by recordReadDuration; the entry recorded during onCreate still
     * carries the initial 0.0.
     */
    private var readDuration = 0.0
    private var analyticsPayload: AnalyticsPayload? = null
    /**
     * Set by startReadingTimer in onCreate; recordReadDuration reads it, so the timer must have
     * started first or the lateinit access throws.
     */
    private lateinit var dateReadStart: LocalDateTime
    private lateinit var dateReadEnd: LocalDateTime

    private val viewModel by viewModel<ReaderViewModel>()

    /**
     * Parallel to searchLocators: the text at index i belongs to the locator at index i, and both
     * are filled and cleared together.
     */
    private val searchResults = mutableListOf<String>()
    private val searchLocators= mutableListOf<a>()
    private val analyticsClient = AnalyticsClient()

    /**
     * These identifiers are filled only when the intent carries uri_key. recordPageAnalytics
     * converts itemId, clientId and userId with toInt and dereferences the rest with !!, so the
     * launching intent must supply numeric ids and all of these strings.
     */
    private var token: String? = ""
    private var itemId: String? = ""
    private var userId: String? = ""
    private var clientId: String? = ""
    private var clientVersion: String? = ""
    private var dateTime: String? = ""
    private var deviceId: String? = ""
    private var deviceModel: String? = ""
    private var osVersion: String? = ""
    private var sessionName: String? = ""
    private var fileType: String? = ""
    private var bookLanguage: String? = ""
    private var bookAuthor: String? = ""
    private var publisherName: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops screenshots and screen recording of the window and blanks it in the
        // recent-apps view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        binding = ReaderLayoutBinding.inflate(layoutInflater)
        auxBinding = ReaderAuxBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before the toolbar title and initViews, because fileType decides between the
        // drawer and the plain action bar.
        readIntentExtras()
        binding.toolbar.setTitleTextColor(resources.getColor(R.color.textColorPrimaryLight))
        binding.toolbar.title = bookTitle
        watermarkTextView1 = binding.watermark1
        watermarkTextView2 = binding.watermark2
        watermarkTextView3 = binding.watermark3
        watermarkTextView4 = binding.watermark4

        optionBottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet.bottomSheetLayout)
        searchBottomSheetBehavior = BottomSheetBehavior.from(binding.searchBottomSheet.searchBottomSheetLayout)

        // The toolbar has to become the support action bar before initViews, since setupActionBar
        // dereferences supportActionBar with !!.
        setSupportActionBar(binding.toolbar)
        initViews()
        observeViewModel()
        // Runs after observeViewModel, so the view model already holds the engine and its
        // observers are attached when the book is opened.
        setupReadingEngine()
        // Passes a function reference, so the view model checks screen-reader state each time it
        // calls it rather than once here.
        viewModel.setScreenReaderCheck(::isScreenReaderEnabled)
        watermarkTextView1.text = watermarkText
        watermarkTextView2.text = watermarkText
        watermarkTextView3.text = watermarkText
        watermarkTextView4.text = watermarkText
        // Starts the timer, records one entry for the opening page with zero duration and posts it
        // at once, which leaves analyticsPayload null again.
        startReadingTimer()
        recordPageAnalytics()
        sendAnalytics()
        setupSearchField()
    }

    /**
     * The engine is handed over before the observers attach. observe(this) ties every observer to
     * this activity's lifecycle, so callbacks arrive only while it is started and stop once it is
     * destroyed.
     */
    private fun observeViewModel() {
        viewModel.setReadingSystemEngine(binding.readerView.readingSystemEngine)
        viewModel.navigation.observe(this) { buildNavigationDrawer(it) }
        viewModel.readingState.observe(this) { applyReadingState(it) }
        viewModel.toastMessage.observe(this) { showToast(it) }
    }

    private fun initViews() {
        if(fileType == "getColibrioReader") {
            setupActionBar()
        } else {
            setupDrawer()
        }
        setupProgressControls()
        setupSettingsControls()

        // The action button is shown or hidden later by applyReadingState; its click is only
        // forwarded here.
        binding.actionButton.setOnClickListener { viewModel.onActionButtonClick() }
        setupAccessibility()
    }

    @SuppressLint("ResourceAsColor")
    private fun setupThemeSwitch() {
        binding.bottomSheet.darkModeSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.setDarkMode(isChecked)
            // resolveBackgroundColor also recolors the toolbar title, so one switch change updates
            // both.
            binding.readerView.setBackgroundColor(resolveBackgroundColor(isChecked))
        }
    }

    /**
     * Returns the reader background color for the mode and, as a side effect, sets the toolbar
     * title color to match.
     */
    private fun resolveBackgroundColor(isDarkModeEnabled: Boolean): Int {

        binding.toolbar.setTitleTextColor(
            resources.getColor(
                if (isDarkModeEnabled) R.color.textColorPrimaryDark else R.color.textColorPrimaryLight
            )
        )
        // Context.getColor(Int) exists from API 23 (M); older devices fall back to the deprecated
        // Resources.getColor.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getColor(
                if (isDarkModeEnabled) R.color.darkModeBackground else android.R.color.white
            )
        } else {
            resources.getColor(
                if (isDarkModeEnabled) R.color.darkModeBackground else android.R.color.white
            )
        }
    }

    private fun setupFontSpinner() {
        ArrayAdapter.createFromResource(
            this,
            R.array.font_family,
            android.R.layout.simple_spinner_item,
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.bottomSheet.fontFamilySpinner.adapter = this
        }
        binding.bottomSheet.fontFamilySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Maps the spinner index to a font constant: position 3 gives a1.MONOSPACE, while
                // position 0 and any index above 5 give null. A Spinner also reports its initial
                // selection, so setFontFamily is called once without user input.
                val fontFamily = when (position) {
                    1 -> a1.SERIF
                    2 -> a1.SANS_SERIF
                    3 -> a1.MONOSPACE
                    4 -> a1.CURSIVE
                    5 -> a1.FANTASY
                    else -> null
                }
                viewModel.setFontFamily(fontFamily)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupDrawer() {
        // The drawer attaches to the toolbar with a toggle; items are added later by
        // buildNavigationDrawer.
        navigationDrawer = DrawerBuilder().withActivity(this)
            .withToolbar(binding.toolbar)
            .withActionBarDrawerToggle(true)
            .build()
    }

    private fun setupFontSizeSeekBar() {
        // Fills the label from the current progress before any listener is set, so it is correct
        // before the first move.
        binding.bottomSheet.fontSizeLabel.text = getString(
            R.string.font_size,
            (binding.bottomSheet.fontSizeSeekBar.progress / 10.0)
        )
        binding.bottomSheet.fontSizeSeekBar.setOnSeekBarChangeListener(object : ReaderSeekBarListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The seek bar works in tenths: progress 15 gives a font size of 1.5. fromUser is
                // ignored, so programmatic changes are forwarded too.
                val fontSize = (progress / 10.0)
                viewModel.setFontSize(fontSize)
                binding.bottomSheet.fontSizeLabel.text = getString(
                    R.string.font_size,
                    fontSize
                )
            }
        })
    }

    private fun setupLineHeightSeekBar() {
        binding.bottomSheet.lineHeightLabel.text = getString(
            R.string.line_height,
            (binding.bottomSheet.lineHeightSeekBar.progress / 10.0)
        )
        binding.bottomSheet.lineHeightSeekBar.setOnSeekBarChangeListener(object : ReaderSeekBarListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Same tenths scale as the font size: progress 12 gives a line height of 1.2.
                val lineHeight = (progress / 10.0)
                viewModel.setLineHeight(lineHeight)
                binding.bottomSheet.lineHeightLabel.text = getString(
                    R.string.line_height,
                    lineHeight
                )
            }
        })
    }

    private fun setupVerticalMarginSeekBar() {
        binding.bottomSheet.verticalMarginLabel.text = getString(
            R.string.vertical_margin_label,
            binding.bottomSheet.verticalMarginSeekBar.progress
        )
        binding.bottomSheet.verticalMarginSeekBar.setOnSeekBarChangeListener(object : ReaderSeekBarListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Margins pass the raw integer progress with no scaling, unlike font size and line
                // height.
                viewModel.setVerticalMargin(progress)
                binding.bottomSheet.verticalMarginLabel.text = getString(
                    R.string.vertical_margin_label,
                    binding.bottomSheet.verticalMarginSeekBar.progress
                )
            }
        })
    }

    private fun setupHorizontalMarginSeekBar() {
        binding.bottomSheet.horizontalMarginLabel.text = getString(
            R.string.horizontal_margin_label,
            binding.bottomSheet.horizontalMarginSeekBar.progress
        )
        binding.bottomSheet.horizontalMarginSeekBar.setOnSeekBarChangeListener(object : ReaderSeekBarListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The horizontal margin likewise forwards the unscaled progress, and the label
                // shows the same integer.
                viewModel.setHorizontalMargin(progress)
                binding.bottomSheet.horizontalMarginLabel.text = getString(
                    R.string.horizontal_margin_label,
                    binding.bottomSheet.horizontalMarginSeekBar.progress
                )
            }
        })
    }

    private fun setupSettingsControls() {
        setupFontSizeSeekBar()
        setupLineHeightSeekBar()
        setupVerticalMarginSeekBar()
        setupHorizontalMarginSeekBar()
        setupThemeSwitch()
        setupFontSpinner()
        setupRendererSpinner()
    }

    private fun setupProgressControls() {
        // Navigation happens only in onStopTrackingTouch, so dragging does not jump pages on every
        // tick. Because onProgressChanged is empty, the progress that updateProgress sets in code
        // never triggers a page change.
        binding.bottomSheet.progressSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.progress?.let(viewModel::goToPage)
            }
        })
        // Page buttons and read-aloud buttons share the sheet; updatePlaybackControls shows only
        // one of the two groups at a time.
        binding.bottomSheet.previousPageButton.setOnClickListener { viewModel.goToPreviousPage() }
        binding.bottomSheet.nextPageButton.setOnClickListener { viewModel.goToNextPage() }
        binding.bottomSheet.playPauseButton.setOnClickListener { viewModel.togglePlayback() }
        binding.bottomSheet.readAloudPreviousButton.setOnClickListener { viewModel.readAloudPrevious() }
        binding.bottomSheet.readAloudNextButton.setOnClickListener { viewModel.readAloudNext() }
    }

    private fun setupActionBar() {
        // Relies on setSupportActionBar having run in onCreate; otherwise the !! throws.
        supportActionBar!!.apply {
            title = "Reader"
            setDisplayHomeAsUpEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun readIntentExtras() {
        Log.i("isClickable", binding.readerView.isClickable.toString())
        // Every extra except the title and source URL is read only when uri_key is present, so
        // without it bookUri stays null and no book is opened.
        if (intent.hasExtra("uri_key")) {
            bookUri = intent.getParcelableExtra<Uri>("uri_key")
            watermarkText = intent.getStringExtra("watermark") + "a"
            token = intent.getStringExtra("token")
            itemId = intent.getStringExtra("itemId")
            userId = intent.getStringExtra("userId")
            clientId = intent.getStringExtra("clientID")
            clientVersion = intent.getStringExtra("clientVersion")
            dateTime = intent.getStringExtra("datetime")
            deviceId = intent.getStringExtra("deviceID")
            deviceModel = intent.getStringExtra("deviceModel")
            osVersion = intent.getStringExtra("osVersion")
            sessionName = intent.getStringExtra("sessionName")
            fileType = intent.getStringExtra("fileType")
        }
        if (intent.hasExtra("bookTitle")) {
            bookTitle = intent.getStringExtra("bookTitle")
            // Also sets the toolbar title directly; onCreate sets it again from bookTitle after
            // this returns.
            binding.toolbar.title = bookTitle
        }
        if (intent.hasExtra("source_url_key")) {
            sourceUrl = intent.getStringExtra("source_url_key")
        }
    }

    private fun setupRendererSpinner() {
        ArrayAdapter.createFromResource(
            this,
            R.array.renderers,
            android.R.layout.simple_spinner_item,
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.bottomSheet.rendererSpinner.adapter = this
        }
        binding.bottomSheet.rendererSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The renderer is chosen by raw spinner position, so the order of
                // R.array.renderers must match what setRenderer expects.
                viewModel.setRenderer(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Gate used by setupReadingEngine before trying to open a file.
     */
    private fun hasBookUri() = bookUri != null

    private fun searchBook(query: String) {
        // The search runs off the main thread on the Default dispatcher, and its results are listed
        // on the main thread. The result lists are cleared first, so results from an earlier query
        // do not mix with the new ones.
        val defaultScope = CoroutineScope(Dispatchers.Default)

        searchResults.clear()
        searchLocators.clear()

        defaultScope.launch(Dispatchers.Main) {
            // Only the search call runs on Default; the coroutine resumes on Main, so list updates
            // and the adapter bind happen on the UI thread.
            bookSearchService = withContext(Dispatchers.Default) { viewModel.search(query) }
            when (val result = bookSearchService!!.a()) {
                is g.b.a.c.a.b_2 -> {
                    for (searchResult in result.a()) {
                        // The shown text is c(), then the query, then b() joined into one string,
                        // and the matching locator goes into the parallel list at the same index.
                        searchResults.add(searchResult.c() + query + searchResult.b())
                        searchLocators.add(searchResult.a())
                    }
                }
                is g.b.a.c.a.a_2 -> {
                    // On this result type nothing is added, so the cleared lists stay empty.
                    Log.e("Error" ,"Search Res")
                }
            }
            // Rebinds whatever the branches produced, so a failed or empty search shows an empty
            // list instead of the previous query's results.
            bindSearchAdapter()
        }

    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Runs on every readingState emission and updates all dependent views from that single state
     * object.
     */
    private fun applyReadingState(state: ReadingState) {
        updateProgress(state)
        updatePlaybackControls(state)
        binding.actionButton.visibility = if (state.isActionButtonVisible) View.VISIBLE else View.GONE
        updateDrawerSelection(state.selectedNavigationIds)
    }

    private fun updateProgress(state: ReadingState) {
        binding.bottomSheet.progressLabel.text = state.progressLabel
        // max is set before progress, because a SeekBar clamps progress to the current max and a
        // new page beyond the old max would otherwise be cut short.
        binding.bottomSheet.progressSeekBar.max = state.pageCount
        binding.bottomSheet.progressSeekBar.progress = state.currentPage
        currentPage = state.currentPage
        Log.d("Page Number", currentPage.toString())
        // Called on each state, but updateWatermark moves the watermark only when the page number
        // differs from the last one.
        updateWatermark(currentPage)
    }

    private fun updatePlaybackControls(state: ReadingState) {
        // Read-aloud controls and page controls swap visibility, so exactly one group is shown.
        binding.bottomSheet.readAloudControls.visibility = if (state.isReadAloudActive) View.VISIBLE else View.GONE
        binding.bottomSheet.pageControls.visibility = if (state.isReadAloudActive) View.GONE else View.VISIBLE

        val playPauseIcon = if (state.isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        binding.bottomSheet.playPauseButton.setImageResource(playPauseIcon)
    }

    private fun buildNavigationDrawer(navigation: k1) {
        // Clears the drawer first, so each navigation emission replaces the items instead of
        // appending duplicates; with no drawer every call here does nothing.
        navigationDrawer?.removeAllItems()
         navigation.a()
             .filter { it.c() == b0.TOC || it.c() == b0.LANDMARKS }
             .forEach { collection: j1 ->
                val drawerGroupItemTitle = collection.b() ?: collection.c().d()
                val drawerItemGroup = SectionDrawerItem().withName(drawerGroupItemTitle).withDivider(false)
                 Log.i("Drawer Item", "$drawerItemGroup.")

                navigationDrawer?.addItem(drawerItemGroup)
                navigationDrawer?.addItem(DividerDrawerItem())
                collection.a().forEach { item: l1 ->
                    navigationDrawer?.addItems(
                        *item
                        .toDrawerItems { navigationItem: l1 ->
                            Log.i("navigationItem", "$navigationItem.")
                            // A drawer item whose c() is null logs the click but navigates
                            // nowhere.
                            navigationItem.c()?.let {
                                Log.i("locator", "$it.")
                                viewModel.goToLocator(it)
                            }
                        }
                        .toTypedArray()
                    )
                }
            }
    }

    private fun updateDrawerSelection(selectedItemIds: List<Int>) {
        // Deselects everything and then selects each id with fireOnClick false, so marking the
        // current entry does not run its click handler and navigate again.
        navigationDrawer?.deselect()
        selectedItemIds.forEach { selectedItemId: Int ->
            navigationDrawer?.setSelection(selectedItemId.toLong(), false)
        }
    }

    // Moves the watermark to the next of the four positions whenever the page changes
    private fun updateWatermark(page: Int) {
        Log.i("Show Water Mark", currentWatermarkPage.toString())

        // Trace: the first call for page 0 shows position 1; another state for page 0 keeps 1;
        // page 1 moves to 2, and after 4 it wraps back to 1.
        if (lastWatermarkPage != page || lastWatermarkPage == null) {
            lastWatermarkPage = page
            currentWatermarkPage = if (currentWatermarkPage == null || currentWatermarkPage == 4) {
                1
            } else {
                currentWatermarkPage!! + 1
            }
        }

        // The null check above always sets a position on the first call, so one watermark is
        // visible from the first state on.
        when (currentWatermarkPage) {
            1 -> {
                hideWatermarks()
                watermarkTextView1.visibility = View.VISIBLE
            }
            2 -> {
                hideWatermarks()
                watermarkTextView2.visibility = View.VISIBLE
            }
            3 -> {
                hideWatermarks()
                watermarkTextView3.visibility = View.VISIBLE
            }
            4 -> {
                hideWatermarks()
                watermarkTextView4.visibility = View.VISIBLE
            }
        }
    }

    private fun hideWatermarks() {
        // INVISIBLE rather than GONE keeps each view's layout space, so the other watermarks do
        // not shift when one is hidden.
        watermarkTextView1.visibility = View.INVISIBLE
        watermarkTextView2.visibility = View.INVISIBLE
        watermarkTextView3.visibility = View.INVISIBLE
        watermarkTextView4.visibility = View.INVISIBLE
    }

    private fun collapseBottomSheets() {
        BottomSheetUtils.collapse(searchBottomSheetBehavior)
        BottomSheetUtils.collapse(optionBottomSheetBehavior)
        // The drawer is closed only for this fileType, which never takes the action-bar branch, so
        // navigationDrawer has been built.
        if(fileType == "getColibrioReaderEPub") {
            navigationDrawer!!.closeDrawer()
        }
    }

    private fun setupReadingEngine() {
        viewModel.setBinding(binding)
        // The position listener is registered before the book opens, so the first reported
        // position reaches the view model.
        binding.readerView.readingSystemEngine.f().m(readingPositionListener)

        if (hasBookUri()) {
            openBookFile()
        }
    }

    private fun openBookFile() {
        bookUri?.let {
            loadBookFromUri(it)
        } ?: Log.e("uri is null", "")
    }

    private fun loadBookFromUri(uri: Uri) {
        // Opens the content URI read-only; if no descriptor comes back, only an error is logged
        // and nothing is opened.
        val descriptor = contentResolver?.openFileDescriptor(uri, "r")
        if (descriptor != null) {
            val bookFileDescriptor = BookFileDescriptor(descriptor)
            val filename = BottomSheetUtils.getFileName(uri,this)
            // The view model receives both the wrapped descriptor and the display name resolved
            // from the URI.
            viewModel.openBook(bookFileDescriptor, filename)
        } else {
            Log.e("File descriptor", ": Null")
        }
    }

    private fun isScreenReaderEnabled(): Boolean {
        val accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        // True only when accessibility is on and at least one enabled service gives spoken or
        // audible feedback.
        return accessibilityManager.isEnabled &&
                (accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNotEmpty()
                        || accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_AUDIBLE).isNotEmpty()
                        || accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNotEmpty())
    }

    private fun setupAccessibility() {
        with(binding) {
            readerView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // The web view may be null; the safe calls then leave only the reader view configured.
            readerView.webView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            readerView.setAccessibilityDelegate(accessibilityDelegate)
            readerView.webView?.setAccessibilityDelegate(WebAccessibilityDelegate())
        }
    }

    /**
     * Adds labelled scroll-forward and scroll-backward actions to the reader view's node, so
     * screen readers offer next and previous page gestures.
     */
    private val accessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfo
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val nextAction = AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "Go next"
            )
            val previousAction = AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "Go previous"
            )
            info.addAction(nextAction)
            info.addAction(previousAction)
        }

        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onPopulateAccessibilityEvent(host, event)
        }

        override fun onRequestSendAccessibilityEvent(
            host: ViewGroup,
            child: View,
            event: AccessibilityEvent
        ): Boolean {
            // Returns true whatever super decides, so child events are always passed on.
            super.onRequestSendAccessibilityEvent(host, child, event)
            return true
        }
    }

    private val readingPositionListener = object : p_2 {
        override fun b(locator: a?) {
            // A null locator skips the view model update but still runs the screen-reader step
            // below.
            locator?.let {
                viewModel.onReadingPositionChanged(it)
            }
            Log.i("", "OnReadingPositionChangedListener")
            if (isScreenReaderEnabled()) {
                // After each position change, a focus event is sent 500 ms later on the view's
                // thread, so an active screen reader announces the new content.
                binding.readerView.postDelayed({
                    binding.readerView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }, 500)
            } else {
                Log.d("", "Accessibility Services are not enabled")
            }
        }
    }

    fun startReadingTimer() {
        // Marks the start of the reading interval that recordReadDuration measures.
        dateReadStart = LocalDateTime.now()
    }

    private fun recordPageAnalytics() {
        // idSequenceOnSpine, connectionType and orientation are fixed values, and pagesRead holds
        // only the current page.
        val analytics = AnalyticsEvent(
            readDuration = readDuration,
            contentId = itemId!!.toInt(),
            idSequenceOnSpine = 0,
            connectionType = "online",
            pagesRead = mutableListOf(currentPage),
            orientation = "Portrait",
            clientId = clientId!!.toInt(),
            clientVersion = clientVersion!!,
            datetime = dateTime!!,
            deviceId = deviceId!!,
            deviceModel = deviceModel!!,
            osVersion = osVersion!!,
            sessionName = sessionName!!,
            userId = userId!!.toInt()
        )
        // Entries accumulate in one payload until sendAnalytics posts it. The first call creates the
        // payload and later calls append to it.
        if(analyticsPayload == null) {
            analyticsPayload = AnalyticsPayload(analytics = mutableListOf(analytics))
        } else {
            // Appends to the existing list and wraps that same list in a new payload object.
            val analyticsList = analyticsPayload!!.analytics
            analyticsList.add(analytics)
            analyticsPayload = AnalyticsPayload(analytics = analyticsList)
        }
    }

    private fun sendAnalytics() {
        // Delete the book file once the reader is closing; the open book still reads from it
        if (isFinishing) {
            // Treats the URI path as a file path on local storage and clears the book from the
            // view model afterwards.
            bookUri!!.path?.let { File(it).delete() }
            viewModel.clearBook()
        }
        // The payload is serialised once for logging and again for the OkHttp request body.
        val mediaType = "application/json".toMediaType()
        println("payload: ${analyticsPayload!!.toJson()}")
        analyticsClient.post(
            "https://analytics.example/api/analytics",
            token.toString(),
           analyticsPayload!!.toJson().toRequestBody(mediaType)
        )
        // Clearing the payload keeps posted entries from being sent again; the next
        // recordPageAnalytics starts a new one.
        analyticsPayload = null
    }

    private fun setupSearchField() {
        // The search field is looked up by id rather than through binding.
        val editText = findViewById<EditText>(R.id.simple_edit_text)
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i("ENTER PRESS", "PRESSED")
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val searchValue = editText.text.toString()
                inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
                searchBook(searchValue)
                true
            } else {
                false
            }
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Emptying the field resets the view model's search state and shows an empty
                // result list.
                if (s.isNullOrEmpty()) {
                    viewModel.clearSearch()
                    searchResults.clear()
                    searchLocators.clear()
                    bindSearchAdapter()
                }
            }
        })
    }

    /**
     * Measures from dateReadStart to now in whole seconds, then records an entry with that
     * duration. For example, 2 minutes 5.8 seconds gives Duration.seconds 125 and readDuration
     * 125.0.
     */
    fun recordReadDuration() {
        dateReadEnd = LocalDateTime.now()
        println("dateReadNow: ${dateReadStart}, dateReadEnd: $dateReadEnd")
        val secondsDiff = Duration.between(dateReadStart, dateReadEnd).seconds.toDouble()

        readDuration = secondsDiff
        recordPageAnalytics()

        println("secondsDiff: $secondsDiff")
        println("readDuration: $readDuration")
    }

    private fun bindSearchAdapter() {
        // A new adapter is built on each call from the two parallel lists and the view model.
        binding.searchBottomSheet.searchResultList.adapter = SearchResultAdapter(
            context = applicationContext,
            resultList = searchResults,
            locatorList = searchLocators,
            viewModel = viewModel,
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.reader_menu, menu)
        return true
    }

    /**
     * Each option expands its own sheet and collapses the other, so at most one is open. Returning
     * false for every item lets AppCompatActivity still handle the home item, which reaches
     * onSupportNavigateUp.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.fontOptions -> {
            BottomSheetUtils.expand(optionBottomSheetBehavior)
            BottomSheetUtils.collapse(searchBottomSheetBehavior)
            false
        }

        R.id.searchOptions -> {
            BottomSheetUtils.expand(searchBottomSheetBehavior)
            BottomSheetUtils.collapse(optionBottomSheetBehavior)
            false
        }

        else -> false
    }

    override fun onBackPressed() {
        // A back press first closes any open sheet, or the drawer for this fileType, and returns;
        // the activity is left only when nothing is open.
        val isOptionSheetExpanded = optionBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        val isSearchSheetExpanded = searchBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        if (fileType == "getColibrioReaderEPub") {
            val isDrawerOpen = navigationDrawer!!.isDrawerOpen
            if (isOptionSheetExpanded || isSearchSheetExpanded || isDrawerOpen) {
                collapseBottomSheets()
                return
            }
        } else if (isOptionSheetExpanded || isSearchSheetExpanded) {
            collapseBottomSheets()
            return
        }
        // super.onBackPressed runs before recordReadDuration and sendAnalytics, so the final entry
        // and the isFinishing check in sendAnalytics come after the default back handling.
        super.onBackPressed()
        recordReadDuration()
        sendAnalytics()
        finish()
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * A nested (not inner) class holds no reference to the activity and gives the web view the
     * same next and previous actions as the reader view.
     */
    private class WebAccessibilityDelegate : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfo
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "Go next"
                )
            )
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "Go previous"
                )
            )
        }

        override fun onRequestSendAccessibilityEvent(
            host: ViewGroup,
            child: View,
            event: AccessibilityEvent
        ): Boolean {
            // Like the reader view delegate, it always lets child accessibility events propagate.
            super.onRequestSendAccessibilityEvent(host, child, event)
            return true
        }
    }
}
