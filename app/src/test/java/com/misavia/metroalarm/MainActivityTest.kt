/*
 * Drives MainActivity under Robolectric against DataServer. It covers the first download and its
 * cache, starting offline, a failed download and a repeated one, search, the index bar, recent
 * stations and the menu. Each test sets preferences with serveData and often cacheData, then
 * launches by the launcher intent. It reads rows with rows(), which binds every adapter item. It
 * waits with waitFor while downloads post back. After a click, Trigger is read for the station
 * handed to StationActivity.
 */
package com.misavia.metroalarm

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept as text so a cached DBASE can be compared with what DataServer sends.
     */
    private val stationsJson = served("stations.json")
    /**
     * The twelve stations in the JSON's order. The list shows them unsorted, in this same order.
     */
    private val allNames = listOf("Сокольники", "Красносельская", "Комсомольская", "Красные Ворота", "Театральная",
        "Тверская", "Маяковская", "Белорусская", "Площадь Революции", "Арбатская", "Смоленская", "Площадь Ильича")

    /**
     * Every test gets the server and LINKS, so the background download has a target even when a
     * cache is seeded.
     */
    @Before
    fun setUp() = serveData()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.fast_scroller_recycler)

    private fun MainActivity.names() = rows(list()).map { it.findViewById<TextView>(R.id.name_station).text.toString() }

    /**
     * Each read removes the intent it returns, so a second call gives the next started activity or
     * null.
     */
    private fun MainActivity.startedActivity(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun firstLaunchDownloadsAndCachesTheStationsAndALaterLaunchShowsTheCache() {
        val first = launchMain().get()
        // The progress bar going to GONE is the sign that the download has reached the screen.
        waitFor { first.findViewById<ProgressBar>(R.id.loading_widget).visibility == View.GONE }
        assertEquals(allNames, first.names())
        // Row 4, Театральная, is tinted with its line color through a SRC_ATOP filter on the line
        // icon.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#2DBE2C"), PorterDuff.Mode.SRC_ATOP),
            rows(first.list())[4].findViewById<ImageView>(R.id.line_color).colorFilter)
        assertEquals(stationsJson, prefs().getString("DBASE", ""))
        assertEquals(served("tips.json"), prefs().getString("TIPS", ""))

        // There is no waitFor here: the second launch must fill the list straight from the DBASE
        // just cached.
        assertEquals(allNames, launchMain().get().names())
    }

    @Test
    fun withoutAConnectionAToastAsksForOneAndTheListLoadsWhenItComes() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the activity treats the device as offline.
        connectivity.setActiveNetworkInfo(null)
        val activity = launchMain().get()
        assertTrue(ShadowToast.showedToast("Необходимо подключение к интернету для загрузки базы данных по станциям."))
        // Text typed before the data arrives does not filter the list that loads later, since the
        // full list is expected below.
        activity.findViewById<EditText>(R.id.searchStation).setText("пл")

        // Only the network comes back. The activity must notice it by itself within waitFor's ten
        // seconds.
        connectivity.setActiveNetworkInfo(network)
        waitFor { activity.findViewById<ProgressBar>(R.id.loading_widget).visibility == View.GONE }
        assertEquals(allNames, activity.names())
    }

    @Test
    fun aFailingFirstDownloadLeavesTheAppRunningWithTheProgressBar() {
        // The altered LINKS makes the first download fail.
        prefs().edit().putString("LINKS", DataServer.LINKS.replace("links", "missing")).commit()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions escaping any thread, the download's thread included, instead of
        // letting them end the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val activity = launchMain().get()
            // Gives the download real time to fail, then one looper pass for anything it posted.
            Thread.sleep(500)
            waitFor()
            assertEquals(listOf<Throwable>(), crashes)
            assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.loading_widget).visibility)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun changedDataIsSavedWithANoticeAndEmptiesTheRecentList() {
        // A one-station cache that differs from the server's data, so the download counts as a
        // change.
        cacheData("""[{"name": "Старая", "number": 1, "properties": {"color": "#000000", "warningIds": [1]}}]""")
        prefs().edit().putString("IDS", "1").commit()
        val activity = launchMain().get()
        // The cache shows at once, before the download finishes.
        assertEquals(listOf("Старая"), activity.names())
        waitFor { prefs().getString("DBASE", "") == stationsJson && ShadowToast.showedToast("База обновлена") }
        // The recent list becomes an empty string, not a missing key, which would read as null
        // here.
        assertEquals("", prefs().getString("IDS", null))
    }

    @Test
    fun unchangedDataChangesNothing() {
        cacheData()
        prefs().edit().putString("IDS", "3").commit()
        val activity = launchMain().get()
        // Filled tips show that the download got through. The sleep and looper pass give any later
        // toast time to appear.
        waitFor { activity.json_tips.isNotEmpty() }
        Thread.sleep(200)
        waitFor()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("3", prefs().getString("IDS", null))
    }

    @Test
    fun searchKeepsStationsWithAWordStartingWithTheTextAndTheClearIconEmptiesIt() {
        cacheData()
        val activity = launchMain().get()
        val field = activity.findViewById<EditText>(R.id.searchStation)
        // Mixed case still matches: both Площадь stations have a word starting with пл.
        field.setText("пЛ")
        assertEquals(listOf("Площадь Революции", "Площадь Ильича"), activity.names())
        // A later word counts too: Ворота is the second word of Красные Ворота.
        field.setText("ворота")
        assertEquals(listOf("Красные Ворота"), activity.names())
        field.setText("")
        assertEquals(allNames, activity.names())

        field.setText("пл")
        // An up-touch 5 px from the left edge misses the clear icon and leaves the text.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals("пл", field.text.toString())
        // An up-touch 5 px from the right edge hits the clear icon, which empties the field.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.width - 5f, 5f, 0))
        assertEquals("", field.text.toString())
    }

    @Test
    fun indexBarListsFirstLettersScrollsToOneAndHidesWhileTheKeyboardIsUp() {
        cacheData()
        val activity = launchMain().get()
        val list = activity.list()
        // First letters are kept in list order with repeats dropped. The twelve names give seven
        // letters; Смоленская adds no second С.
        assertEquals(listOf("С", "К", "Т", "М", "Б", "П", "А"), (list.adapter as SectionIndexer).sections.toList())
        val density = app.resources.displayMetrics.density
        fun touchLetter(index: Int) {
            // Centres the touch on one of the seven letters. The bar runs from 8 dp below the top
            // to 8 dp above the bottom; index 2 is Т.
            val y = 8 * density + (list.height - 16 * density) * (index + 0.5f) / 7
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // At width − 14 dp, the touch falls inside the bar, which spans 24 dp to 4 dp from
                // the right edge.
                list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, list.width - 14 * density, y, 0))
            }
            waitFor()
        }
        fun firstShown() = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val screenHeight = list.rootView.height
        // Models a keyboard of this height by shrinking the display and laying out again, so the
        // activity sees less room.
        fun keyboard(height: Int) {
            display.setHeight(screenHeight - height)
            list.rootView.requestLayout()
            waitFor()
        }

        // With a 300 dp keyboard the bar is hidden, so touching Т leaves the list at its top.
        keyboard((300 * density).toInt())
        touchLetter(2)
        assertEquals(0, firstShown())
        keyboard(0)
        touchLetter(2)
        // With the keyboard gone, touching Т scrolls to Театральная, the first Т station, at
        // position 4.
        assertEquals(4, firstShown())
    }

    @Test
    fun aRowOpensItsStationAndComesFirstInTheRecentList() {
        cacheData()
        val activity = launchMain().get()
        // Row 2 is Комсомольская, number 3, and row 0 is Сокольники, number 1. The later click
        // must lead the recent list.
        rows(activity.list())[2].performClick()
        rows(activity.list())[0].performClick()
        assertEquals(StationActivity::class.java.name, activity.startedActivity()!!.component!!.className)
        assertEquals("Сокольники", Trigger.selectedStation)
        assertEquals("#EF161E", Trigger.stationColor)
        assertEquals(listOf(20010, 20011), Trigger.warningIdsList)
        // IDS holds station numbers joined by |, newest first.
        assertEquals("1|3", prefs().getString("IDS", null))
    }

    @Test
    fun aStationWithoutWarningIdsOpensNothing() {
        cacheData("""[{"name": "Закрытая", "number": 1, "properties": {"color": "#000000"}}]""")
        val activity = launchMain().get()
        // Waits until the download has replaced DBASE, so it is finished before the click.
        waitFor { prefs().getString("DBASE", "") == stationsJson }
        rows(activity.list())[0].performClick()
        assertNull(activity.startedActivity())
        assertEquals("", prefs().getString("IDS", ""))
    }

    @Test
    fun backOnTheMainScreenRecentStationsShowAsPillsThatOpenTheirStation() {
        cacheData()
        val controller = launchMain()
        rows(controller.get().list())[4].performClick()
        rows(controller.get().list())[0].performClick()
        // Pausing and resuming is the return to the main screen, which rebuilds the pills newest
        // first.
        controller.pause().resume()
        val pills = rows(controller.get().findViewById(R.id.lastUsedRecycler)).map { it as TextView }
        assertEquals(listOf("Сокольники", "Театральная"), pills.map { it.text.toString() })
        // Each pill's rounded background takes its station's line color.
        assertEquals(Color.parseColor("#2DBE2C"), (pills[1].background as GradientDrawable).color!!.defaultColor)

        // Clearing the station and the queued activities makes the checks below depend on the pill
        // click alone.
        Trigger.selectedStation = ""
        shadowOf(controller.get()).clearNextStartedActivities()
        pills[1].performClick()
        assertEquals(StationActivity::class.java.name, controller.get().startedActivity()!!.component!!.className)
        assertEquals("Театральная", Trigger.selectedStation)
    }

    @Test
    fun menuItemsOpenTheirPagesInABrowser() {
        cacheData()
        val activity = launchMain().get()
        assertEquals(2, shadowOf(activity).optionsMenu.size())
        for ((item, page) in listOf(R.id.DevSupport to "https://money.yandex.ru/to/YOUR_WALLET_ID", R.id.PolicyLink to "https://metro-alarm.example/")) {
            shadowOf(activity).clickMenuItem(item)
            val intent = activity.startedActivity()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(page), intent.data)
        }
    }

    @Test
    fun joinNewValKeepsTheFourMostRecentIdsWithoutRepeats() {
        val adapter = ElementsAdapter(app, listOf())
        assertEquals("5", adapter.joinNewVal("", "5"))
        assertEquals("3|5", adapter.joinNewVal("5", "3"))
        assertEquals("5", adapter.joinNewVal("5", "5"))
        // A repeated id moves to the front and its old place is dropped: 3|5|9|2 plus 5 gives
        // 5|3|9|2.
        assertEquals("5|3|9|2", adapter.joinNewVal("3|5|9|2", "5"))
        // A fifth id pushes out the oldest, last one: 1|2|3|4 plus 7 gives 7|1|2|3.
        assertEquals("7|1|2|3", adapter.joinNewVal("1|2|3|4", "7"))
    }

    @Test
    fun sectionsAreFirstLettersInListOrderAndPointAtTheirFirstStation() {
        // Lowercase арбатская still gives section А, and the later Алексеевская adds no second А.
        val stations = listOf("арбатская", "Белорусская", "Библиотека", "Алексеевская")
            .mapIndexed { i, name -> Stations(name, i + 1, Stations.Properties("#000000", listOf())) }
        val adapter = ElementsAdapter(app, stations)
        assertEquals(listOf("А", "Б"), adapter.sections.toList())
        // Each section points at its first station: А at 0, Б at 1, not Библиотека at 2.
        assertEquals(listOf(0, 1), listOf(0, 1).map { adapter.getPositionForSection(it) })
    }
}
