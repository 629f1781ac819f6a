package com.misavia.metroalarm

import android.content.Context
import android.content.Intent
import android.os.Looper

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part of a run: the data stand-in behind the LINKS setting. */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE)

fun serveData() {
    DataServer.start()
    prefs().edit().putString("LINKS", DataServer.LINKS).commit()
}

/** Launches MainActivity as the launcher does: by the manifest's launcher intent. */
fun launchMain(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
}

/** Runs the main looper until [done] holds, as the device's main thread would meanwhile. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
