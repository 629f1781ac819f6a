/*
 * Drives a screen that starts and stops a background search service and shows its progress. Before
 * a start, the start/stop button checks airplane mode and GPS, and may ask Play services to show
 * the location-settings dialog; that dialog's result comes back through onActivityResult with
 * request code 100. Running state lives in the shared Trigger fields started, triggerStop and
 * receiver. The button, icon and info text mirror those fields, and onResume redraws the screen
 * from them. Progress arrives as broadcasts handled by ResponseReceiver, which is registered in
 * onResume and unregistered in onPause. When the reported cell matches a warning id or a fixed
 * literal, the receiver stops the service and resets the screen.
 */
package com.misavia.metroalarm

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.Gson

import kotlin.random.Random

/**
 * The search runs in two states, keyed on Trigger.started. At 0 the screen is idle: the button
 * reads START on "#4CAF50" and the icon is disabled. At 1 a search is running: the button reads
 * STOP on "#FFC107" and the icon is enabled. Only startSearch moves the screen to 1.
 * buttonStartStop's stop branch and the two receiver branches move it back to 0.
 */
@Suppress(
    "NAME_SHADOWING", "LocalVariableName", "UNUSED_VALUE", "UNUSED_VARIABLE", "LoggingSimilarMessage",
    "ProtectedInFinal", "ProtectedMember", "UNCHECKED_CAST", "ResultOfMethodCallIgnored"
)

class StationActivity : AppCompatActivity() {

    /**
     * Set true by checkGPSisOn, onActivityResult and startSearch, and set false on each stop path.
     * buttonStartStop reads it together with airMode to decide whether to start.
     */
    var gpsOn = false

    /**
     * Starts as true, so checkGPSisOn shows the airplane message until checkAirMode has refreshed
     * this value from the system setting.
     */
    var airMode = true

    /**
     * Assigned in onCreate. startSearch, buttonStartStop's stop branch and the receiver all start
     * or stop the service through it, so none of them may run before onCreate.
     */
    lateinit var serviceIntent: Intent


    /**
     * Raw JSON read from the "APP" preferences under the "TIPS" key. onCreate parses it into tips.
     */
    private var tips_string = ""


    /**
     * A new receiver object replaces the field on each call. RECEIVER_NOT_EXPORTED limits delivery
     * to broadcasts sent from within this app, and only those with this exact action and the
     * default category reach onReceive.
     */
    private fun registerReceiverCustom() {
        val intentFilter = IntentFilter("com.example.listtemplate.action.RESPONSE")
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        receiver = ResponseReceiver()
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Chooses one of three UI states. If airMode is set, it shows the airplane message and a red
     * icon. If GPS is off, it shows the GPS-required message and opens the settings check.
     * Otherwise it sets gpsOn and shows the searching state. gpsOn is never cleared here, so a
     * true value from earlier survives a GPS-off result.
     */
    private fun checkGPSisOn() {


        val manager = getSystemService(LOCATION_SERVICE) as LocationManager


        if (!airMode ) {

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                // Gps is off
                val infoField = findViewById<TextView>(R.id.allInfoField)
                infoField.text = "ДЛЯ РАБОТЫ ПРИЛОЖЕНИЯ НЕОБХОДИМ ВКЛЮЧЕННЫЙ GPS"
                val gpsIcon = findViewById<ImageView>(R.id.gpsRequiredIcon)
                gpsIcon.setImageResource(R.drawable.gps_icon_red_n)
                buildAlertMessageNoGps()

            } else {
                // Gps is on
                gpsOn = true
                val gpsIcon = findViewById<ImageView>(R.id.gpsRequiredIcon)
                gpsIcon.setImageResource(R.drawable.gps_icon_enabled_n)
                findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
                val infoField = findViewById<TextView>(R.id.allInfoField)
                infoField.text = "ИДЕТ ПОИСК"
            }
        } else {
            val infoField = findViewById<TextView>(R.id.allInfoField)
            infoField.text = "ВЫЙДИТЕ ИЗ РЕЖИМА \"В САМОЛЕТЕ\" "
            val gpsIcon = findViewById<ImageView>(R.id.gpsRequiredIcon)
            gpsIcon.setImageResource(R.drawable.gps_icon_red_n)
        }
    }


    /**
     * Builds a high-accuracy request (2000 ms interval, 1000 ms fastest) and asks the settings
     * client whether the device settings satisfy it. Success does nothing here.
     * RESOLUTION_REQUIRED opens the system dialog with request code 100.
     * SETTINGS_CHANGE_UNAVAILABLE shows a toast about airplane mode. Any other status code is
     * ignored.
     */
    private fun buildAlertMessageNoGps() {
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(2000).setFastestInterval(1000)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true)
        builder.setAlwaysShow(true)
        // checkLocationSettings runs asynchronously, so this log prints the pending task and not
        // the outcome.
        val result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
        Log.d("GPS RESULT ACT", "$result")

        result.addOnCompleteListener { task ->
            try {
                task.getResult(ApiException::class.java)
                // All location settings are satisfied. The client can initialize location
                // request. here we don't need this
            } catch (ex: ApiException) {
                when (ex.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // Cast to a resolvable exception.
                        val resolvable = ex as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(
                            this@StationActivity,
                            100
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        Toast.makeText(this@StationActivity, "PendingIntent unable to execute request.", Toast.LENGTH_SHORT).show()
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Toast.makeText(this@StationActivity, "Отключите режим 'В самолете'", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * When the user accepts the location dialog, the search starts without a second button press.
     * startSearch then overwrites the button text and icon set just above with the running state.
     * Any result code other than RESULT_OK leaves the GPS-required message.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the request code of the location settings dialog
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                gpsOn = true
                // All required changes were successfully made
                val gpsIcon = findViewById<ImageView>(R.id.gpsRequiredIcon)
                gpsIcon.setImageResource(R.drawable.gps_icon_disabled_n)
                findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
                val btnStartStop = findViewById<Button>(R.id.scanStartStop)
                btnStartStop.text = "НАЖМИТЕ ЕЩЕ РАЗ"
                val infoField = findViewById<TextView>(R.id.allInfoField)
                infoField.text = "ОЖИДАНИЕ"
                startSearch()
            } else {
                val infoField = findViewById<TextView>(R.id.allInfoField)
                infoField.text = "ДЛЯ РАБОТЫ ПРИЛОЖЕНИЯ НЕОБХОДИМ ВКЛЮЧЕННЫЙ GPS"
            }
        }
    }


    private var receiver: ResponseReceiver? = null
    var selected_tip = ""
    /**
     * Parsed in onCreate. getTips indexes it at random, so it must be non-empty before a search
     * starts, because Random.nextInt(0) throws.
     */
    private lateinit var tips: List<Tips>


    /**
     * Finishes this screen through the back action, then opens MainActivity explicitly.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
        return true
    }




    /**
     * Always pairs with the registration in onResume. The catch covers an unregister when no
     * receiver is registered. Notifications are cancelled only while no search runs (started ==
     * 0), so a running search keeps its notifications.
     */
    override fun onPause() {
        Log.d("I ", "GUZ")

        try {
            this.unregisterReceiver(receiver)
            Log.d("KILLED ", "REc")
        } catch (e: Exception) {
            Log.d("Oops", "error")
        }
        Log.d("WEARECLOSIN", "${Trigger.started}")

        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Trigger.started == 0){mNotificationManager.cancelAll()}



        super.onPause()
    }

    /**
     * Several steps here run before super.onCreate: the relaunch check, the action bar title, the
     * tips parse and the permission request. The layout is set only afterwards.
     */
    @SuppressLint("SetTextI18n")
    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d("WARNING_IDS", "${Trigger.warningIdsList}")

        // With no warning ids loaded, the app's launch intent is started with CLEAR_TOP and
        // CLEAR_TASK. This method still continues and builds this screen.
        if (Trigger.warningIdsList.isEmpty()) {
            val pm: PackageManager = baseContext.packageManager
            val intent = pm.getLaunchIntentForPackage(baseContext.packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }

        }

        var actionBar = supportActionBar
        actionBar!!.title = Trigger.selectedStation
        actionBar.setDisplayHomeAsUpEnabled(true)
        val prefs = getSharedPreferences("APP", Context.MODE_PRIVATE)
        tips_string = prefs.getString("TIPS", "").toString()
        // Gson maps the JSON array to Tips objects. getTips later reads each object's sovet field.
        tips = Gson().fromJson(tips_string, Array<Tips>::class.java).toList()


        this.serviceIntent = Intent(this, Timer_Service::class.java)



        val mPermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Check if we have a location permission
        val Permission_fine_Location =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val Permission_coarse_Location =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)


        // Permissions are requested only when neither fine nor coarse location is granted. The
        // request result is not handled in this class.
        if (Permission_fine_Location != PackageManager.PERMISSION_GRANTED && Permission_coarse_Location != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, mPermissions, 0)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station)


        val gpsIcon = findViewById<ImageView>(R.id.gpsRequiredIcon)

        gpsIcon.setImageResource(R.drawable.gps_icon_disabled_n)
        findViewById<ImageView>(R.id.gpsRequiredIcon).visibility = View.VISIBLE
        val infoField = findViewById<TextView>(R.id.allInfoField)
        infoField.text = "ОЖИДАНИЕ"
        findViewById<TextView>(R.id.allInfoField).gravity = Gravity.CENTER_HORIZONTAL
        val btnStartStop = findViewById<Button>(R.id.scanStartStop)
        // The button's minHeight is used as the corner radius, which rounds the ends. For example,
        // a minHeight of 120 px gives a 120 px radius.
        val rt = btnStartStop.minHeight.toFloat()
        btnStartStop.background = customBg(rt, "#4CAF50")




        // These views start hidden. The receiver and onResume still write the counter and cell
        // values into them.
        findViewById<TextView>(R.id.infoLists).visibility = View.GONE
        findViewById<TextView>(R.id.cellField).visibility = View.GONE
        findViewById<TextView>(R.id.counterField).visibility = View.GONE


        findViewById<Button>(R.id.scanStartStop)
            .setOnClickListener {

                Log.d("STARTED STARTED", "${Trigger.started}")
                Log.d("STARTED RECIEVER", "${Trigger.receiver}")
                buttonStartStop()
            }

        findViewById<ImageView>(R.id.gpsRequiredIcon)
            .setOnClickListener {

                findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
            }

    }

    /**
     * When idle, it refreshes airMode, then checks GPS, and starts only if GPS is on and airplane
     * mode is off. A GPS-off result can still lead to a start later, through the settings dialog
     * and onActivityResult. When running, it performs the user stop.
     */
    fun buttonStartStop() {
        val btnStartStop = findViewById<Button>(R.id.scanStartStop)
        val rt = btnStartStop.minHeight.toFloat()

        if (Trigger.started == 0) {
            checkAirMode()
            checkGPSisOn()
            Log.d("GPS ON", "$gpsOn")
            if (gpsOn && !airMode) {
                //  Start
                Log.d("GPS TUREND", "BY USER, STARTED")
                startSearch()


            }
        } else {

            //  Stop
            Log.d("GPS TUREND OFF", "BY USER, STARTED")
            gpsOn = false

            // This stop path sets started 0, triggerStop 1 and receiver 0, then stops the service
            // and returns the UI to the green START state.
            Trigger.triggerStop = 1
            Trigger.started = 0
            btnStartStop.text = "СТАРТ"
            btnStartStop.background = customBg(rt, "#4CAF50")
            Trigger.receiver = 0
            stopService(serviceIntent)
            findViewById<ImageView>(R.id.gpsRequiredIcon).visibility = View.VISIBLE
            val infoField = findViewById<TextView>(R.id.allInfoField)
            infoField.text = "ОЖИДАНИЕ"
            findViewById<TextView>(R.id.allInfoField).gravity = Gravity.CENTER_HORIZONTAL
            findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
            findViewById<ImageView>(R.id.gpsRequiredIcon).setImageResource(R.drawable.gps_icon_disabled_n)


        }
    }

    /**
     * Picks a random tip and copies it to Trigger.selectedTip, so onResume can show the same tip
     * again without picking a new one.
     */
    private fun getTips():String {
        selected_tip = tips[Random.Default.nextInt(tips.size)].sovet
        Trigger.selectedTip = selected_tip
        return selected_tip
    }

    /**
     * Sets the running state in the shared fields (started 1, triggerStop 0, receiver 1) before
     * startService. A new random tip replaces the old one on each start.
     */
    fun startSearch() {
        gpsOn = true
        val btnStartStop = findViewById<Button>(R.id.scanStartStop)
        val rt = btnStartStop.minHeight.toFloat()
        btnStartStop.text = "СТОП"
        btnStartStop.background = customBg(rt, "#FFC107")

        findViewById<ImageView>(R.id.gpsRequiredIcon).setImageResource(R.drawable.gps_icon_enabled_n)
        findViewById<ImageView>(R.id.gpsRequiredIcon).visibility = View.VISIBLE
        val infoField = findViewById<TextView>(R.id.allInfoField)
        infoField.text = "ИДЕТ ПОИСК"
        Trigger.started = 1
        Trigger.triggerStop = 0
        Trigger.receiver = 1
        Log.d("FUNCTION RECIEVER", "$receiver")
        startService(serviceIntent)
        findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
        findViewById<TextView>(R.id.tip).text = getTips()

        Log.d("FUNCTION", "STARTED")

    }

    /**
     * Re-registers the receiver first and then redraws from Trigger.started. A search that ran
     * while the screen was paused therefore shows as running again, with the tip saved in
     * Trigger.selectedTip.
     */
    @SuppressLint("SetTextI18n")
    override fun onResume() {
        registerReceiverCustom()
        val btnStartStop = findViewById<Button>(R.id.scanStartStop)
        val rt = btnStartStop.minHeight.toFloat()
        if (Trigger.started == 1) {
            findViewById<TextView>(R.id.allInfoField).text = "ИДЕТ ПОИСК"
            btnStartStop.text = "СТОП"
            btnStartStop.background = customBg(rt, "#FFC107")
            findViewById<TextView>(R.id.tip).text = Trigger.selectedTip
            findViewById<ImageView>(R.id.gpsRequiredIcon).setImageResource(R.drawable.gps_icon_enabled_n)
        } else {

            gpsOn = false
            findViewById<TextView>(R.id.allInfoField).text = "ОЖИДАНИЕ"
            btnStartStop.text = "СТАРТ"
            btnStartStop.background = customBg(rt, "#4CAF50")
            findViewById<ImageView>(R.id.gpsRequiredIcon).setImageResource(R.drawable.gps_icon_disabled_n)

        }
        super.onResume()


        // Reads the extras from the intent that launched the activity, not from a broadcast.
        // Missing extras give null, which shows as empty text.
        val cnt = intent.getStringExtra(Timer_Service.PARAM_OUT_MSG)
        findViewById<TextView>(R.id.counterField).text = cnt

        findViewById<TextView>(R.id.cellField).text =
            intent.getStringExtra(Timer_Service.CURRENT_CID)


    }



    /**
     * Builds a new rectangle drawable on each call. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    fun customBg(heightRt: Float, colorStr: String): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setShape(GradientDrawable.RECTANGLE)
        drawable.cornerRadius = heightRt
        drawable.setColor(Color.parseColor(colorStr))
        return drawable
    }


    /**
     * Runs five pulses (0..4). Each pulse vibrates for 100 ms, then sleeps 150 ms, so the calling
     * thread is blocked for about 750 ms in total.
     */
    fun vibro() {
        for (n in 0..4) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                //deprecated in API 26
                vibrator.vibrate(100)
            }
            Thread.sleep(150)
        }
    }


    /**
     * Skips the call when the receiver is null.
     */
    private fun customUnreg(rec: ResponseReceiver?) {
        if (rec != null) {
            this.unregisterReceiver(rec)
        }
    }


    /**
     * Returns a new, non-repeating 0 to 179 degree turn around the view's centre (0.5, 0.5
     * relative to itself), lasting 300 ms. Each call site therefore plays one half-turn.
     */
    private fun getSpinAnimation(): RotateAnimation {
        val spinLoop = RotateAnimation(
            0f, 179f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        spinLoop.duration = 300
        return spinLoop

    }

    /**
     * The two flags use complementary SDK conditions, so at most one of them can be true. From API
     * 17 the global setting is read, and older releases read the system table with the same key. A
     * missing setting defaults to 0, which means off.
     */
    fun isInAirplane(context: Context): Boolean {

        val isAirplaneForOS16 =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) != 0
        val isAirplaneForOSLessThan16 =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Settings.System.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) != 0

        return isAirplaneForOS16 || isAirplaneForOSLessThan16

    }

    /**
     * Stores the current airplane state in airMode, which buttonStartStop and checkGPSisOn both
     * read afterwards.
     */
    fun checkAirMode() {
        airMode = isInAirplane(this)

        if (!airMode) {
            val infoField = findViewById<TextView>(R.id.allInfoField)
            infoField.text = "ВЫЙДИТЕ ИЗ РЕЖИМА \"В САМОЛЕТЕ\" "
            val gpsIcon = findViewById<ImageView>(R.id.gpsRequiredIcon)
            gpsIcon.setImageResource(R.drawable.gps_icon_red_n)
        }
    }

    /**
     * Stores the visible tip text under "TIP_TEXT".
     */
    @SuppressLint("SetTextI18n")
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        val tip = findViewById<TextView>(R.id.tip)
        outState.putString("TIP_TEXT", tip.text.toString())
    }


    /**
     * Uses the same notification rule as onPause, and additionally resets Trigger.appLaunched to
     * 0.
     */
    override fun onDestroy() {
        Log.d("WEARECLOSIN", "${Trigger.started}")

        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Trigger.started == 0){mNotificationManager.cancelAll()}
        Trigger.appLaunched = 0



        super.onDestroy()
    }

    /**
     * Handles each progress broadcast. It shows the counter and cell extras, then runs two
     * separate checks on the cell value. The second check is not an else branch, so a cell that
     * passes both checks runs both reset blocks.
     */
    inner class ResponseReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val btnStartStop = findViewById<Button>(R.id.scanStartStop)
            val rt = btnStartStop.minHeight.toFloat()
            val cnt = intent.getStringExtra(Timer_Service.PARAM_OUT_MSG)
            val cell = intent.getStringExtra(Timer_Service.CURRENT_CID)
            findViewById<TextView>(R.id.counterField).text = cnt
            findViewById<TextView>(R.id.cellField).text = cell
            Log.d("RECEIVER IS ", "$receiver")
            Log.d("Current cid is", "$cell")
            Log.d("Current i is", "$cnt")
            Log.d("Current TRIGGER is", "${Trigger.triggerStop}")
            // cell must be a non-null decimal integer string, because !! and toInt() are evaluated
            // before the literal comparison and throw otherwise. A match resets the screen to idle
            // and stops the service. Only this branch sets airMode to true.
            if (Trigger.warningIdsList.contains(cell!!.toInt()) || (cell == "975981957")) {

                gpsOn = false
                airMode = true
                Trigger.triggerStop = 0
                Trigger.started = 0
                Trigger.receiver = 0
                btnStartStop.text = "СТАРТ"
                btnStartStop.background = customBg(rt, "#4CAF50")
                Log.d("OVER RECEIVER IS ", "$receiver")


                try {
                    stopService(serviceIntent)
                } catch (e: Exception) {
                    Log.d("REC", "Unable to catch")
                }
                findViewById<ImageView>(R.id.gpsRequiredIcon).visibility = View.VISIBLE
                val infoField = findViewById<TextView>(R.id.allInfoField)
                infoField.text = "ОЖИДАНИЕ"
                findViewById<TextView>(R.id.allInfoField).gravity = Gravity.CENTER_HORIZONTAL
                findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
                findViewById<ImageView>(R.id.gpsRequiredIcon).setImageResource(R.drawable.gps_icon_disabled_n)


                // The literal that forces a stop in the condition above is the one case that stops
                // without vibrating.
                if (cell != "975981957") {
                    vibro()
                }
            }
            // This literal stops the search like the branch above, but it shows the GPS-required
            // message and a red icon, and it always vibrates.
            if ((cell == "987654321")) {
                gpsOn = false
                Trigger.triggerStop = 0
                Trigger.started = 0
                Trigger.receiver = 0

                btnStartStop.text = "СТАРТ"
                btnStartStop.background = customBg(rt, "#4CAF50")
                Log.d("OVER RECEIVER IS ", "$receiver")


                try {
                    stopService(serviceIntent)
                } catch (e: Exception) {
                    Log.d("REC", "Unable to catch")
                }
                findViewById<ImageView>(R.id.gpsRequiredIcon).visibility = View.VISIBLE
                findViewById<TextView>(R.id.allInfoField).text = "ДЛЯ РАБОТЫ ПРИЛОЖЕНИЯ НЕОБХОДИМ ВКЛЮЧЕННЫЙ GPS"
                findViewById<TextView>(R.id.allInfoField).gravity = Gravity.CENTER_HORIZONTAL
                findViewById<ImageView>(R.id.gpsRequiredIcon).startAnimation(getSpinAnimation())
                findViewById<ImageView>(R.id.gpsRequiredIcon).setImageResource(R.drawable.gps_icon_red_n)
                vibro()


            }


        }
    }


}
