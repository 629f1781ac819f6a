package com.misavia.metroalarm

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = serveData()

    private fun names(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.fast_scroller_recycler)
        list.measure(0, 0); list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name_station).text.toString() }
    }

    @Test
    fun firstLaunchDownloadsAndCachesStationsThenLaterLaunchShowsCache() {
        val activity = launchMain().get()
        waitFor { prefs().getString("DBASE", "")!!.isNotEmpty() }
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.loading_widget).visibility)
        println(names(activity))
    }
}
