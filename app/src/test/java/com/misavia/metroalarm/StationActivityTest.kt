/*
 * Tests the station screen and Timer_Service together. The start button checks airplane mode and
 * GPS, then starts the service. The service reads cell ids and stops with an alarm on a warning
 * id. Robolectric runs no service or manifest receiver by itself, so helpers play the system's
 * part. runService builds the service from the intent the screen recorded, deliver runs the
 * receiver a PendingIntent names, and destroyLastService ends a stopped service. Search state in
 * Trigger is reset in setUp. Every service built is kept so @After can destroy it.
 */
package com.misavia.metroalarm

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityWcdmaBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoWcdmaBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = app.getSystemService(TelephonyManager::class.java)
    private val vibrator = app.getSystemService(Vibrator::class.java)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Filled by the create listener, so a test can find the player that plays the alarm.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val services = mutableListOf<ServiceController<Timer_Service>>()

    @Before
    fun setUp() {
        serveData()
        // A cached list lets the station screen open without waiting for the download.
        cacheData()
        // The search state lives in the Trigger object, which outlives a test as it outlives a screen.
        Trigger.started = 0
        Trigger.triggerStop = 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // By default GPS is on and there is one LTE cell, 777, which is not among Театральная's
        // warning ids 20050 and 20051.
        gps(true)
        cells(lte(777))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Every media source reports a 300 ms duration and no preparation delay, so the alarm
        // sound can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    @After
    fun stopTimers() {
        // Sets Trigger's stop flag, then destroys every service still recorded.
        Trigger.triggerStop = 1
        services.forEach { it.destroy() }
    }

    private fun gps(on: Boolean) =
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    private fun cells(vararg cells: CellInfo) = shadowOf(telephony).setAllCellInfo(cells.toList())

    /**
     * An LTE cell whose identity has ci equal to id.
     */
    private fun lte(id: Int) = CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(id).build()).build()

    /** Opens Театральная (warningIds 20050, 20051) as a tap on its row does. */
    private fun openStation(): ActivityController<StationActivity> {
        val main = launchMain().get()
        rows(main.findViewById(R.id.fast_scroller_recycler))[4].performClick()
        // StationActivity gets exactly the intent MainActivity started, with whatever extras it
        // carries.
        return Robolectric.buildActivity(StationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** The system's part: builds the service from the intent that startService recorded, and starts it. */
    private fun runService(): Timer_Service {
        // Fails with a NullPointerException if the screen never called startService.
        val controller = Robolectric.buildService(Timer_Service::class.java, shadowOf(app).nextStartedService!!)
        services += controller
        // startCommand passes flags 0 and start id 1 after onCreate.
        return controller.create().startCommand(0, 1).get()
    }

    /** The system's part once the service has stopped: destroys it. */
    private fun destroyLastService() = services.removeAt(services.lastIndex).destroy()

    /** The system's part for an explicit broadcast: the manifest receiver that it names gets it, and no other. */
    private fun deliver(pending: PendingIntent) {
        val intent = shadowOf(pending).savedIntent
        // single() fails unless exactly one manifest receiver matches. That receiver is then built
        // by its no-argument constructor, as the system does.
        val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }

    private fun StationActivity.tap() = findViewById<Button>(R.id.scanStartStop).performClick()

    private fun StationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The drawable resource the GPS icon was set from.
     */
    private fun StationActivity.icon() = shadowOf(findViewById<ImageView>(R.id.gpsRequiredIcon).drawable).createdFromResId

    private fun StationActivity.assertIdle() {
        assertEquals("СТАРТ", text(R.id.scanStartStop))
        assertEquals("ОЖИДАНИЕ", text(R.id.allInfoField))
    }

    /**
     * True once anything has vibrated since the last ShadowVibrator.reset().
     */
    private fun vibrated() = shadowOf(vibrator).milliseconds > 0

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startTurnsTheButtonToStopShowsATipAndRunsTheServiceInTheForeground() {
        val station = openStation().get()
        station.tap()
        assertEquals("СТОП", station.text(R.id.scanStartStop))
        assertEquals("ИДЕТ ПОИСК", station.text(R.id.allInfoField))
        // The tip shown must be one of the served tips, found as a quoted JSON string.
        assertTrue(served("tips.json").contains("\"${station.text(R.id.tip)}\""))

        // startForeground must have run, with a single action that stops the search.
        val foreground = shadowOf(runService()).lastForegroundNotification
        assertEquals("МЕТРО-Будильник активен", foreground.title())
        assertEquals("Остановить", foreground.actions.single().title)

        // The system restarts a killed sticky service with no intent.
        val restarted = Robolectric.buildService(Timer_Service::class.java).create()
        services += restarted
        assertEquals(Service.START_STICKY, (restarted.get() as Service).onStartCommand(null, 0, 2))
        // The restarted service still reads cells, so its ci reaches 777.
        waitFor { restarted.get().ci == 777 }
    }

    @Test
    fun inAirplaneModeNothingStartsAndWithGpsOffTheSettingsResultStartsTheSearch() {
        val station = openStation().get()
        // Airplane mode blocks the start: the message shows, the icon turns red and startService
        // is never called.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        station.tap()
        assertEquals("ВЫЙДИТЕ ИЗ РЕЖИМА \"В САМОЛЕТЕ\" ", station.text(R.id.allInfoField))
        assertEquals(R.drawable.gps_icon_red_n, station.icon())
        assertNull(shadowOf(app).nextStartedService)

        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        // With GPS off, the screen asks for GPS instead of starting.
        gps(false)
        station.tap()
        waitFor()
        assertEquals("ДЛЯ РАБОТЫ ПРИЛОЖЕНИЯ НЕОБХОДИМ ВКЛЮЧЕННЫЙ GPS", station.text(R.id.allInfoField))
        assertNull(shadowOf(app).nextStartedService)
        // A result with request code 100 and RESULT_OK acts as the return from the GPS settings,
        // and it starts the search.
        shadowOf(station).callOnActivityResult(100, Activity.RESULT_OK, null)
        assertEquals("СТОП", station.text(R.id.scanStartStop))
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aWarningCellStopsTheServiceWithTheArrivalAlarm() {
        val station = openStation().get()
        station.tap()
        val service = runService()
        // 777 on screen shows that the service's readings reach the screen. A positive counter
        // shows that it is counting.
        waitFor { station.text(R.id.cellField) == "777" }
        assertTrue(station.text(R.id.counterField).toInt() > 0)

        ShadowVibrator.reset()
        // 20051 is one of Театральная's warning ids.
        cells(lte(20051))
        waitFor { shadowOf(service).isStoppedBySelf && station.text(R.id.scanStartStop) == "СТАРТ" }
        destroyLastService()
        station.assertIdle()
        assertTrue(vibrated())
        val alert = notifications.allNotifications.single()
        assertEquals("Скоро будем на станции!", alert.title())
        assertEquals("Театральная", alert.extras.getString(Notification.EXTRA_TEXT))
        val dang = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.dang}"))
        // Accepts started or already completed, since the 300 ms sound can end before the check.
        waitFor { players.any { it.dataSource == dang && it.state in listOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED) } }
    }

    @Test
    fun withNoCellTheServiceStopsAndTheScreenAsksForGps() {
        // getcids turns a null cell list into 987654321, which is read as no cell.
        shadowOf(telephony).setAllCellInfo(null)
        val station = openStation().get()
        station.tap()
        val service = runService()
        waitFor { shadowOf(service).isStoppedBySelf && station.text(R.id.scanStartStop) == "СТАРТ" }
        destroyLastService()
        assertEquals("ДЛЯ РАБОТЫ ПРИЛОЖЕНИЯ НЕОБХОДИМ ВКЛЮЧЕННЫЙ GPS", station.text(R.id.allInfoField))
        assertEquals(R.drawable.gps_icon_red_n, station.icon())
        assertEquals("GPS отключен", notifications.allNotifications.single().title())
    }

    @Test
    fun stopOrTheNotificationActionEndsTheSearch() {
        val station = openStation().get()
        station.tap()
        runService()
        station.tap()
        // Tapping stop asked the system to stop the service.
        assertNotNull(shadowOf(app).nextStoppedService)
        destroyLastService()
        // The latest wake lock is no longer held once the service is destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        station.assertIdle()

        station.tap()
        val service = runService()
        // Delivers the stop action's intent to its receiver, as a tap on the action would.
        deliver(shadowOf(service).lastForegroundNotification.actions.single().actionIntent)
        assertEquals("Поиск станции остановлен", ShadowToast.getTextOfLatestToast())
        waitFor { shadowOf(service).isStoppedBySelf && station.text(R.id.scanStartStop) == "СТАРТ" }
        station.assertIdle()
    }

    @Test
    fun upReturnsToTheListLeavingClearsNotificationsOnlyWhenIdleAndComingBackShowsTheSearch() {
        val first = openStation()
        // Up finishes the screen and starts MainActivity.
        assertTrue(first.get().onSupportNavigateUp())
        assertTrue(first.get().isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(first.get()).nextStartedActivity.component!!.className)

        val running = openStation()
        running.get().tap()
        val tip = running.get().text(R.id.tip)
        val foreground = shadowOf(runService()).lastForegroundNotification
        // Pausing during a search keeps the notifications.
        running.pause()
        assertFalse(notifications.allNotifications.isEmpty())
        // Reopening from the notification's content intent restores the button, the status and the
        // same tip from Trigger.
        val back = Robolectric.buildActivity(StationActivity::class.java, shadowOf(foreground.contentIntent).savedIntent).setup()
        assertEquals("СТОП", back.get().text(R.id.scanStartStop))
        assertEquals("ИДЕТ ПОИСК", back.get().text(R.id.allInfoField))
        assertEquals(tip, back.get().text(R.id.tip))

        back.get().tap()
        destroyLastService()
        back.pause()
        // Once the search is idle, pausing clears every notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun getcidsReadsTheFirstLteWcdmaOrGsmCellKeepsTheLastWithoutOneAndFlagsNoList() {
        // Built but never created: getcids needs only the TelephonyManager passed in.
        val service = Robolectric.buildService(Timer_Service::class.java).get()
        val wcdma = CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(22).build()).build()
        val gsm = CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(33).build()).build()
        cells(lte(11), gsm)
        // The first cell of a known kind wins: LTE 11 before GSM 33, and WCDMA 22 before LTE 11.
        assertEquals(11, service.getcids(telephony))
        cells(wcdma, lte(11))
        assertEquals(22, service.getcids(telephony))
        cells(gsm)
        assertEquals(33, service.getcids(telephony))
        cells()
        // An empty list keeps the last id read, 33, while a null list gives 987654321.
        assertEquals(33, service.getcids(telephony))
        shadowOf(telephony).setAllCellInfo(null)
        assertEquals(987654321, service.getcids(telephony))
    }

    @Test
    fun theScreenStopsOnAWarningIdWithVibrationOnTheStopValueSilentlyAndAsksForGpsOnNoCell() {
        val station = openStation().get()
        fun receive(cell: String) {
            // The broadcast the screen's receiver takes from the service, with message 1 and the
            // cell id as text.
            app.sendBroadcast(Intent("com.example.listtemplate.action.RESPONSE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Timer_Service.PARAM_OUT_MSG, "1").putExtra(Timer_Service.CURRENT_CID, cell))
            waitFor()
        }
        station.tap()
        receive("12345")
        // 12345 is no warning id, so the search goes on.
        assertEquals("ИДЕТ ПОИСК", station.text(R.id.allInfoField))
        ShadowVibrator.reset()
        // 975981957 ends the search without vibration.
        receive("975981957")
        station.assertIdle()
        assertFalse(vibrated())

        station.tap()
        ShadowVibrator.reset()
        // 20050, a warning id of Театральная, ends the search with vibration.
        receive("20050")
        station.assertIdle()
        assertTrue(vibrated())

        station.tap()
        ShadowVibrator.reset()
        // 987654321, meaning no cell, brings up the GPS request and vibrates.
        receive("987654321")
        assertEquals("ДЛЯ РАБОТЫ ПРИЛОЖЕНИЯ НЕОБХОДИМ ВКЛЮЧЕННЫЙ GPS", station.text(R.id.allInfoField))
        assertTrue(vibrated())
    }
}
