/*
 * Binds a list of Stations into RecyclerView rows that show each name beside an image tinted with
 * its line colour, and supplies first-letter sections for fast scrolling. Tapping a row whose
 * station has warning IDs copies its data into the shared Trigger object and opens StationActivity
 * with a fade. It also puts the station number at the front of a pipe-separated history stored in
 * the "APP" preferences under "IDS". joinNewVal keeps that history free of duplicates and at most
 * four entries long.
 */
package com.misavia.metroalarm

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ElementsAdapter(
    private val context: Context,
    private val stations: List<Stations>
) : RecyclerView.Adapter<ElementsAdapter.ViewHolder>(),
    SectionIndexer {

    /**
     * Adapter index of the first station for each section letter. It stays null until getSections
     * runs, so getPositionForSection must be called after it.
     */
    private var mSectionPositions: ArrayList<Int>? = null

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val nameStation: TextView = itemView.findViewById(R.id.name_station)
        val lineColor: ImageView = itemView.findViewById(R.id.line_color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(
                R.layout.item_sample,
                parent,
                false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = stations.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stationItem = stations[position]
        val stateColor = Color.parseColor(stationItem.properties.color)

        holder.nameStation.text = stationItem.name
        holder.lineColor.setColorFilter(stateColor, PorterDuff.Mode.SRC_ATOP)

        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Trigger.appLaunched = 1

                // The cast requires the adapter to be created with a MainActivity context, which
                // the transition call below needs.
                val activity = context as MainActivity
                Log.d("STATION ITEM", stationItem.name)
                // For a station with null warningIds, a tap does nothing beyond setting
                // appLaunched.
                stationItem.properties.warningIds?.let { wIds ->
                    
                    Trigger.warningIdsList = wIds
                    Trigger.selectedStation = stationItem.name
                    Trigger.stationColor = stationItem.properties.color

                    val intent = Intent(context, StationActivity::class.java)
                    context.startActivity(intent)
                    activity
                        .overridePendingTransition(R.anim.fadeout, R.anim.fadein)

                    val prefs: SharedPreferences = holder.view.context.getSharedPreferences("APP", Context.MODE_PRIVATE)
                    val editor = prefs.edit()

                    var searches = prefs.getString("IDS", "").toString()


                    var n = stationItem.number.toString()

                    // запись данных
                    editor.putString("IDS", if ( searches.isEmpty() ) { n } else { joinNewVal( searches, n ) } )
                    editor.commit()

                }

            }
        })

    }
    override fun getSections(): Array<out Any> {
        val sections: MutableList<String> = ArrayList(26)
        mSectionPositions = ArrayList(26)

        val size: Int = stations.size

        for (i in 0 until size) {
            // Sections come from the uppercased first letter, and only the first station with each
            // letter records its position: names Alpha, Apex, Beta give sections A and B at
            // positions 0 and 2.
            val section: String = stations[i].name.first().uppercaseChar().toString()
            if (!sections.contains(section)) {
                sections.add(section)
                mSectionPositions!!.add(i)
            }
        }

        return sections.toTypedArray()
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return mSectionPositions!!.get(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        // Every position maps back to section 0.
        return 0
    }

    fun joinNewVal(cval: String, nval: String): String {

        var itemCounter = cval.toCharArray().filter { it == '|' }.size + 1   // + 1, потому что при создании массива автоматически первый элемент помещается в массив

        var composResult: String

        var itemArrayFromString = cval.split("|").toMutableList()

        // проверка количества значений
        if ( itemCounter == 1 ) {
            // With one stored entry the new value goes in front, so "5" plus "7" gives "7|5",
            // while a repeat of "5" stays "5".
            composResult = if ( nval != cval ) { nval+'|'+cval } else { nval }
        }
        else {

            if  ( itemArrayFromString.contains(nval) ) {
                itemArrayFromString.removeAt(itemArrayFromString.indexOf(nval))
            }

            // Any earlier copy was removed above, so the new value moves to the front without
            // appearing twice.
            itemArrayFromString = mutableListOf(nval).also { it.addAll(itemArrayFromString) } // create mutable list and add all items from old state to new list

            var lastIndexItemInList = itemArrayFromString.size - 1
            var s = ""

            itemArrayFromString.forEachIndexed{ n: Int, it: String ->
                Log.d("NUM INDEX -- ", n.toString())
                // Only indices 0 to 3 are written, which caps the history at four entries. For
                // example, "1|2|3|4" plus "9" gives "9|1|2|3|" here, and the trailing pipe is
                // dropped on return.
                if ( n < 4 ){ if ( n != lastIndexItemInList ) { s += it+'|' } else { s+=it } }
            }

            composResult = s

        }

        return if ( composResult.endsWith("|")) composResult.dropLast(1) else composResult

    }

}
