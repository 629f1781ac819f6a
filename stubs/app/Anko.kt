// Stand-in for org.jetbrains.anko, which no registry here serves: only doAsync { } and
// uiThread { }, written from the app's two callers.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

class AnkoAsyncContext<T>(val owner: T)

private val executor = Executors.newCachedThreadPool()

/** Runs [task] on a background thread; as with Anko, what it throws is printed, not raised. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    executor.execute { try { context.task() } catch (e: Throwable) { e.printStackTrace() } }
}

/** Inside doAsync: runs [f] on the main thread. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    // This always posts, unlike Anko, which calls f at once on the main thread.
    Handler(Looper.getMainLooper()).post { f(owner) }
}
