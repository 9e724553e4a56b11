/*
 * Stands in for Anko's doAsync, runOnUiThread and wrapContent (org.jetbrains.anko, no longer served by a registry): runs a task on a
 * background executor.
 */
package org.jetbrains.anko

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> { context.task() }
}

private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

/** Anko's Context.runOnUiThread: runs at once on the main thread, else posts there. */
fun android.content.Context.runOnUiThread(f: android.content.Context.() -> Unit) {
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) f() else mainHandler.post { f() }
}

/** Anko's wrapContent layout size. */
val wrapContent: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
