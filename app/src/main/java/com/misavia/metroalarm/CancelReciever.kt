/*
 * Handles a broadcast by showing a short toast that the station search has stopped, then sets the
 * shared Trigger.triggerStop flag to 1.
 */
package com.misavia.metroalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class CancelReciever : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Toast.makeText(context, "Поиск станции остановлен", Toast.LENGTH_SHORT).show()

        Trigger.triggerStop = 1
    }
}
