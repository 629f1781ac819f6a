/*
 * Runs a foreground service that polls the phone's current cell ID once a second and raises an
 * alert when that ID is one of the watched ones in Trigger.warningIdsList. onCreate puts the
 * service in the foreground first, and onStartCommand then takes a partial wake lock and schedules
 * a Timer task. On each tick the task polls the cell through pollCellId and getcids and broadcasts
 * the counter and cell ID. It then stops the service with an alert, a "no signal" notice or a stop
 * broadcast, depending on the result and on Trigger.trigger. State is shared with the rest of the
 * app through the Trigger object's fields (trigger, started, receiver, lastId, txtids,
 * selectedStation).
 */
package com.misavia.metroalarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import org.jetbrains.anko.doAsync

class Timer_Service : Service() {

    /**
     * Created in onStartCommand; the timer task cancels it from inside its own run(), and
     * onDestroy also cancels it when Trigger.trigger is 1.
     */
    private lateinit var timer: Timer
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Last cell ID returned by getcids, read by the timer task to choose between continuing,
     * alerting and stopping.
     */
    var ci = 0
    /**
     * Holds getcids's result between calls: when the cell list has no LTE, WCDMA or GSM entry, the
     * previous value (initially 10) is returned again.
     */
    var cid: Int = 10
    var counter: Int = Trigger.lastId
    var tOff = "0"

    private fun getMediaMaxVolume(audioManager: AudioManager): Int {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    private fun getMediaCurrentVolume(audioManager: AudioManager): Int {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }



    /**
     * Each start replaces timer and wakeLock with new instances and schedules a task that fires at
     * once and then every 1000 ms. The task's checks run in order on every tick: poll and
     * broadcast while Trigger.trigger is 0, then the watched-ID check, then the 987654321 check,
     * then the stop request. Several of them can fire in the same tick.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {


        //Телефонный
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running, so the timer keeps ticking with the screen
        // off. It is released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp:Wakelock")
        wakeLock.acquire()


        // One intent object is reused for every broadcast. Each putExtra overwrites the previous
        // tick's values, and repeated addCategory calls leave a single category.
        val responseIntent = Intent()
        responseIntent.action = "com.example.listtemplate.action.RESPONSE"


        timer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {


                if (Trigger.trigger == 0) {
                    pollCellId(telephonyManager)
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT)
                    responseIntent.putExtra(PARAM_OUT_MSG, counter.toString())
                    responseIntent.putExtra(CURRENT_CID, ci.toString())
                    sendBroadcast(responseIntent)
                }
                // A match on a watched ID ends the search: the timer stops, the Trigger flags are
                // reset and notifyCID plays the alert. This runs on the Timer's thread, so the
                // sleeps inside vibro block only that thread.
                if (ci in Trigger.warningIdsList) {

                    timer.cancel()
                    timer.purge()
                    Trigger.started = 0
                    Trigger.receiver = 0
                    stopSelf()
                    notifyCID()
                }
                // getcids returns 987654321 when neither a cell list nor a cell location is
                // available, so polling stops and notifyNoGPS warns the user.
                if (ci == 987654321) { //Если CID не виден
                    timer.cancel()
                    timer.purge()
                    Trigger.started = 0
                    Trigger.receiver = 0
                    stopSelf()
                    notifyNoGPS()
                }

                // Stop request from elsewhere in the app: the listener gets one last broadcast
                // carrying 975981957 as the cell ID before the service stops itself.
                if (Trigger.trigger == 1) {
                    // остановка поиска
                    ci = 975981957
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT)
                    responseIntent.putExtra(PARAM_OUT_MSG, counter.toString())
                    responseIntent.putExtra(CURRENT_CID, ci.toString())
                    sendBroadcast(responseIntent)
                    timer.cancel()
                    timer.purge()
                    Trigger.started = 0
                    Trigger.receiver = 0
                    stopSelf()
                }

            }
        }
        timer.schedule(task, 0, 1000)
        // START_STICKY lets the system recreate the service after it is killed; the intent
        // argument is not read here, so a null intent on restart changes nothing.
        return Service.START_STICKY
    }


    override fun onCreate() {
        super.onCreate()
        // startForeground with id 1 is called before onStartCommand runs, so the service is
        // already in the foreground when polling starts.
        startForeground(1, createNotification())
    }

    private fun createNotification(): Notification {
        // vibro(0) gives one 100 ms pulse; this runs on the main thread and sleeps for 150 ms.
        vibro(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notChannel = NotificationChannel(
                "ID SEARCH SERVICE", "ID SEARCH SERVICE TEST", NotificationManager.IMPORTANCE_LOW
            )
            notChannel.description = "Kylsha"
            notChannel.enableVibration(true)
            notChannel.vibrationPattern = longArrayOf(100)
            val notMan = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notMan.createNotificationChannel(notChannel)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            0, Intent(this, StationActivity::class.java), 0
        )
        val broadcastIntent = Intent(this, CancelReciever::class.java)
        broadcastIntent.action = "com.example.listtemplate.action.RESPONSE"
        // The "Остановить" action sends a broadcast to CancelReciever with the same action string
        // the timer task uses for its status broadcasts.
        val actionIntent = PendingIntent.getBroadcast(this, 0, broadcastIntent, 0)

        // From Android O on, notifications need a channel id, so the builder uses the channel
        // created above; older versions use the channel-less constructor.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, "ID SEARCH SERVICE")
        } else
            NotificationCompat.Builder(this)
        builder.setContentTitle("МЕТРО-Будильник активен")
            .setContentText(Trigger.selectedStation)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setTicker("МЕТРО-Будильник")
            .setPriority(Notification.PRIORITY_HIGH)
            .addAction(R.drawable.ic_stat_ikonka_err, "Остановить", actionIntent)
        return builder.build()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The timer is cancelled here only when a stop was requested through Trigger.trigger; the
        // timer task's other exit paths cancel it themselves before stopSelf.
        if (Trigger.trigger == 1 ) {
            timer.cancel()
            timer.purge()
        }
        wakeLock.release()

        stopSelf()

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * counter counts polls, starting from Trigger.lastId. Each poll appends one line to Trigger.txtids.
     * For example, counter = 5 and ci = 1234 append a line separator followed by "5,1234".
     */
    private fun pollCellId(telephonyManager: TelephonyManager) {
        counter++
        ci = getcids(telephonyManager)
        Trigger.txtids += System.getProperty("line.separator") + counter.toString() + "," + ci.toString()
    }


    /**
     * On API 23 and later this takes the first LTE, WCDMA or GSM entry in allCellInfo and stops
     * there; other cell types are skipped. A null list gives 987654321. Older APIs parse the
     * legacy cell location instead.
     */
    fun getcids(telephonyManager: TelephonyManager): Int {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            val cellInfoList = telephonyManager.allCellInfo
            if (cellInfoList != null) {

                for (cellInfo in cellInfoList) {

                    if (cellInfo is CellInfoLte) {
                        // Gets the LTE cellID: integer 0..2^28-1 (returns Integer, null if unknown)
                        cid = cellInfo.cellIdentity.ci
                        break
                    } else if (cellInfo is CellInfoWcdma) {
                        cid = cellInfo.cellIdentity.cid
                        break
                    } else if (cellInfo is CellInfoGsm) {
                        cid = cellInfo.cellIdentity.cid
                        break
                    }
                }
            } else {
                Log.d("CALLLL", "AASD")
                cid = 987654321
            }
        } else {
            val cellLocation = telephonyManager.cellLocation
            if (cellLocation == null) {
                Log.d("CALLLL", "AASD")
                cid = 987654321
            } else {
                // The cell location's string form is split on commas and field 1 is taken, so
                // "x,1234,y" gives 1234. Fewer than three fields gives 987654321, and a
                // non-numeric field 1 makes toInt throw.
                val location = cellLocation.toString().split(",")
                // отфильтровываем для размера массива
                if (location.size > 2) {
                    cid = location[1].toInt()
                } else {
                    cid = 987654321
                }
            }
        }

        return cid
    }


    /**
     * Builds a plain notification whose title is the current poll counter and whose tap opens
     * StationActivity.
     */
    private fun getMyActivityNotification(text: String): Notification {
        // сам пендин интент - переход на активити
        val pendingIntent: PendingIntent =
            Intent(
                this,
                StationActivity::class.java
            ).let { notificationIntent ->
                PendingIntent.getActivity(
                    this,
                    0, notificationIntent, 0
                )
            }

        //заголовок
        val contentTitle = counter.toString()

        return Notification.Builder(this)
            .setContentTitle(contentTitle)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .getNotification()
    }

    fun notifyCID() {
        // Ringtone loaded from the app's raw resource dang; it is played on a background thread so
        // that the vibration below starts at the same time.
        val uri = Uri.parse("android.resource://$packageName/${R.raw.dang}")
        val ring = RingtoneManager.getRingtone(applicationContext, uri)
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        Log.d("RINGTONE", ring.toString())

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this, StationActivity::class.java)
        val pIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // build notification
        @Suppress("DEPRECATION")
        val n: Notification?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notChannel = NotificationChannel(
                "com.example.listtemplate.action.OUT",
                "Test notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            notChannel.enableLights(true)
            notChannel.lightColor = Color.CYAN
            // The channel has no sound of its own, because the ringtone above supplies the audio.
            notChannel.setSound(null, null)
            notChannel.enableVibration(true)
            notChannel.vibrationPattern = longArrayOf(0)
            notificationManager.createNotificationChannel(notChannel)
            n = Notification.Builder(this, "com.example.listtemplate.action.OUT")
                .setContentTitle("Скоро будем на станции!")
                .setSmallIcon(R.drawable.ic_stat_ikonka_ok)
                .setColor(Color.CYAN)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setContentText(Trigger.selectedStation)
                .setPriority(Notification.PRIORITY_HIGH)
                .build()

        } else
            n = Notification.Builder(this)
                .setContentTitle("Скоро будем на станции!")
                .setSmallIcon(R.drawable.ic_stat_ikonka_ok)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setContentText(Trigger.selectedStation)
                .setPriority(Notification.PRIORITY_HIGH)
                .build()

        // Uses id 2: the system removes the startForeground notification, id 1, with the service.
        notificationManager.notify(2, n)

        doAsync {
            ring.play()
        }



        // Lowers media volume to 10% of its maximum, rounded: with a maximum of 15, 15 / 100 * 10
        // = 1.5, which rounds to 2.
        val alertVolume =
            (getMediaMaxVolume(audioManager).toFloat() / 100 * 10).roundToInt()
        // The current volume is saved first so that it can be put back once the alert pattern
        // ends.
        val savedVolume = getMediaCurrentVolume(audioManager)

        setMediaVolume(audioManager, alertVolume)

        // vibro(4) gives five 100 ms pulses, each followed by a 150 ms sleep, so the volume stays
        // lowered for about 750 ms before the next line restores it.
        vibro(4)


        setMediaVolume(audioManager, savedVolume)

    }

    /**
     * A flags value of 0 sets the volume without showing the system volume UI or playing a sound.
     */
    fun setMediaVolume(audioManager: AudioManager, mVolume: Int) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0)
    }

    /**
     * Same structure as notifyCID, but the ringtone is only loaded and never played here. The
     * warning uses a red icon and text, and three pulses from vibro(2).
     */
    fun notifyNoGPS() {
        val uri = Uri.parse("android.resource://$packageName/${R.raw.dang}")
        val ring = RingtoneManager.getRingtone(applicationContext, uri)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this, StationActivity::class.java)
        val pIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // build notification
        @Suppress("DEPRECATION")
        val n: Notification?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notChannel = NotificationChannel(
                "com.example.listtemplate.action.OUT",
                "Test notification",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notChannel.enableLights(true)
            notChannel.lightColor = Color.RED
            notChannel.setSound(null, null)
            notChannel.enableVibration(true)
            notChannel.vibrationPattern = longArrayOf(0)
            notificationManager.createNotificationChannel(notChannel)
            n = Notification.Builder(this, "com.example.listtemplate.action.OUT")
                .setContentTitle("GPS отключен")
                .setSmallIcon(R.drawable.ic_stat_ikonka_err)
                .setColor(Color.RED)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setContentText("Поиск не работает с выключенным GPS")
                .setPriority(Notification.PRIORITY_HIGH)
                .build()

        } else
            n = Notification.Builder(this)
                .setContentTitle("GPS отключен")
                .setSmallIcon(R.drawable.ic_stat_ikonka_err)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setContentText("Поиск не работает с выключенным GPS")
                .setPriority(Notification.PRIORITY_HIGH)
                .build()

        // Id 2 keeps this notification separate from the foreground notification, which uses id 1.
        notificationManager.notify(2, n)

        vibro(2)

    }



    /**
     * Vibrates countRepeat + 1 times, each pulse lasting 100 ms and each followed by a 150 ms
     * sleep on the calling thread; the sleep is longer than the pulse, so the pulses stay
     * separate.
     */
    fun vibro(countRepeat:Int){
        repeat(countRepeat + 1) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect)
            } else{
                vibrator.vibrate(100)
            }
            Thread.sleep(150)
        }
    }
    companion object {
        /**
         * Extra keys for the status broadcast: PARAM_OUT_MSG carries the poll counter and
         * CURRENT_CID carries the cell ID, both as strings.
         */
        val PARAM_OUT_MSG = "0"
        val CURRENT_CID = ""
        val T_OFF = "0"
    }
}
