/*
 * Runs ReaderActivity on a real book file under Robolectric with native graphics. It prints the
 * toolbar title and the progress label, and saves the drawn screen as a PNG. Each intent extra can
 * be set by a system property of the same name, and otherwise takes a default.
 */
package com.torberio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.torberio.eperpuswl.id.alfalib.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: does the host's part of starting ReaderActivity with the book given by -Dbook=
 * (a copy, since the activity deletes the file it opens when it closes), and writes a picture of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderStart {
    /**
     * Lets a following test class start Koin again.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun start() {
        val book = File(System.getProperty("book") ?: error("Give the book file with -Dbook=PATH"))
        // The copy's name ends in "-" plus the book's name, so its extension stays the same.
        val copy = File.createTempFile("book", "-" + book.name).also { book.copyTo(it, overwrite = true) }
        val intent = Intent().putExtra("uri_key", Uri.fromFile(copy))
        for ((extra, default) in listOf(
            "bookTitle" to book.nameWithoutExtension, "fileType" to "getColibrioReaderEPub", "watermark" to "Reader",
            "token" to "token", "itemId" to "1", "userId" to "1", "clientID" to "1", "clientVersion" to "1.0",
            "datetime" to "2026-01-01 00:00:00", "deviceID" to "device", "deviceModel" to "Robolectric",
            "osVersion" to "15", "sessionName" to "session",
        )) intent.putExtra(extra, System.getProperty(extra) ?: default)
        val activity = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        // Runs the work the start posted, so it has run before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        println("Title: " + activity.supportActionBar?.title)
        println("Progress: " + activity.findViewById<TextView>(R.id.progressLabel).text)
        val root = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height, so this needs the view
        // laid out by setup().
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File("target/reader.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/reader.png")
    }
}
