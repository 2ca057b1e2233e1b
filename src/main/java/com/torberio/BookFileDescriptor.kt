package com.torberio

import android.os.ParcelFileDescriptor
import com.colibrio.readingsystem.base.DataSource
import java.io.Closeable
import java.io.FileInputStream

/** The reading engine's data source over the descriptor of a book file. */
class BookFileDescriptor(private val descriptor: ParcelFileDescriptor) : DataSource, Closeable {
    /**
     * Reads to the end from the descriptor's own position, so a second call gets only what the
     * first left.
     */
    override fun readBytes() = FileInputStream(descriptor.fileDescriptor).readBytes()

    override fun close() = descriptor.close()
}
