/*
 * Starts Koin when the application is created, with one module that builds a ReaderViewModel for
 * each view-model owner that asks for one.
 */
package com.torberio

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@ReaderApplication)
            modules(module { viewModel { ReaderViewModel() } })
        }
    }
}
