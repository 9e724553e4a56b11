/*
 * Stands in for Anko's runOnUiThread (org.jetbrains.anko, no longer served by a registry): runs a
 * block on the main thread, at once when already there.
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
