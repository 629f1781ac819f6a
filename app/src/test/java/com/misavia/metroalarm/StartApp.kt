/*
 * Runs the app once from first download to saved screenshot, asserting nothing. Its only output
 * goes to the console and the PNG.
 */
package com.misavia.metroalarm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app under Robolectric, which does the device's part. It starts the data stand-in,
 * points LINKS at it, launches MainActivity by its launcher intent, lets the download finish, prints
 * the station names on screen and saves the screen to target/metroalarm.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        serveData()
        val activity = launchMain().get()
        waitFor { activity.findViewById<View>(R.id.loading_widget).visibility == View.GONE }
        val list = activity.findViewById<RecyclerView>(R.id.fast_scroller_recycler)
        // childCount counts only laid-out rows, so unlike rows(), only the names on screen print.
        for (i in 0 until list.childCount) println(list.getChildAt(i).findViewById<TextView>(R.id.name_station).text)

        val screen = activity.window.decorView
        // The NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, the app module, as the message
        // below says.
        File("target/metroalarm.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is in app/target/metroalarm.png")
    }
}
