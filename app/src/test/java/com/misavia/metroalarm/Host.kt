/*
 * Helpers shared by the Robolectric tests. They write the app's APP shared preferences, start
 * DataServer, launch MainActivity, bind list rows and pump the main looper. A test calls serveData
 * and often cacheData before launchMain, then calls waitFor while background work posts back to
 * the main thread.
 */
package com.misavia.metroalarm

import android.content.Context
import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE)

/** The host's part of a run: the data stand-in behind the LINKS setting. */
fun serveData() {
    DataServer.start()
    // commit writes at once, so LINKS is set before the activity reads it.
    prefs().edit().putString("LINKS", DataServer.LINKS).commit()
}

/** Launches MainActivity as the launcher does: by the manifest's launcher intent. */
fun launchMain(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // Throws if the manifest declares no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
}

/** A JSON file that the data stand-in serves. */
fun served(name: String) = File("../stubs/server/$name").readText()

/** Stands in for the download: the stand-in's stations and tips as the cached DBASE and TIPS. */
fun cacheData(stations: String = served("stations.json")) {
    prefs().edit().putString("DBASE", stations).putString("TIPS", served("tips.json")).commit()
}

/** The rows of a list as its adapter makes and binds them, whatever is on screen. */
fun rows(list: RecyclerView): List<View> {
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // A fresh holder of view type 0 is made and bound for each item, so rows off screen are
    // included.
    return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
}

/** Runs the main looper, as the device's main thread would meanwhile, until [done] holds. */
fun waitFor(done: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // idleFor runs whatever falls due within 20 ms of looper time. The real sleep lets
        // background threads move on. With the default done, one pass returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        // After ten seconds of real time this throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
