/*
 * Gives a fragment a Volley queue that is made lazily and lives as long as the fragment. Requests
 * die with each view, and the queue's threads stop with the fragment. The lazy block runs on first
 * read, which must come after the fragment is attached (requireContext throws otherwise) and on
 * the main thread (LiveData.observe requires it).
 */
package `in`.torrefen.gogarages.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * One Volley queue for a screen's requests, made on first use. When a view of the screen is
 * destroyed its requests are cancelled, so no reply reaches a screen without its view; loads start
 * again when the view is created again. When the screen is destroyed the queue's threads stop.
 */
fun Fragment.screenQueue(): Lazy<RequestQueue> = lazy {
    val queue = Volley.newRequestQueue(requireContext())
    // viewLifecycleOwnerLiveData emits a new owner for each view, so each view gets its own
    // ON_DESTROY observer. observe(this) ties this watch to the fragment's own lifecycle, and the
    // null emitted between views is skipped by ?.
    viewLifecycleOwnerLiveData.observe(this) { owner ->
        owner?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) queue.cancelAll(RequestQueue.RequestFilter { true })
        })
    }
    // This is the fragment's own lifecycle, so the queue stops once, not at each view.
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) queue.stop()
    })
    queue
}
