/*
 * Returns one CommunicationCoordinator from a private ViewModelStore that no activity owns, so
 * every caller shares the same instance.
 */
package app.feature.chat

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

/**
 * Keeps one communication coordinator for the process.
 */
object CommunicationRuntime {
    private val store = ViewModelStore()

    fun get(application: Application): CommunicationCoordinator {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(CommunicationCoordinator::class.java)
    }
}
