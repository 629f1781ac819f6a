/*
 * Keeps app-wide mutable state in one singleton, so any code can read or change these values; they
 * last only as long as the process.
 */
package com.misavia.metroalarm

import android.view.View

object Trigger {
    var stateButtonStart = View.VISIBLE
    var stateButtonStop = View.GONE
    var triggerStop = 0
    var txtids = ""
    var selectedStation = ""
    var stationColor = ""
    var customStation = ""
    var receiver = 0
    var selectedTip = ""
    var colorStarted = null
    var started = 0
    var quited = 0
    var lastId: Int = 0
    var appLaunched = 0
    var intentActive = false
    var warningIdsList = listOf<Int>()
    var sHeight = 0

    /**
     * A getter with no backing field, so it reads triggerStop on each access and reflects later
     * writes.
     */
    val trigger get() = triggerStop
    var arrayIds = intArrayOf()
}
