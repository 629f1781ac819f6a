/*
 * Shows recent searches as rounded, line-coloured station labels and opens StationActivity when
 * one is tapped. Each entry in searches is a 1-based station number used to index the stations
 * list. A tap copies that station's name and warning IDs into the shared Trigger object before
 * starting the activity.
 */
package com.misavia.metroalarm

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SearchesAdapter(
    private val context: Context,
    val searches: ArrayList<String>,
    val stations: List<Stations>
): RecyclerView.Adapter<SearchesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val stName: TextView = itemView.findViewById(R.id.tip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.column_sample, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return searches.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A stored number becomes a list index, so "3" selects stations[2].
        val stationItem = stations[searches[position].toInt()-1]
        holder.stName.background = customBg( holder.stName.minHeight.toFloat(), stationItem.properties.color )
        holder.stName.text = stationItem.name

        holder.stName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Unlike ElementsAdapter, warningIds is passed even when null, and neither the
                // colour nor the history is updated.
                Trigger.warningIdsList = stationItem.properties.warningIds
                Trigger.selectedStation = stationItem.name


                // The cast requires the adapter to be created with a MainActivity context.
                val activity = context as MainActivity
                val intent = Intent(context, StationActivity::class.java)
                context.startActivity(intent)

                activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein)

            }
        })



    }

    /**
     * Builds a filled rectangle whose corner radius is the given height, coloured from a parsed
     * colour string.
     */
    fun customBg(heightRt: Float, colorStr: String): GradientDrawable {
        val gd = GradientDrawable()

        gd.shape = GradientDrawable.RECTANGLE

        gd.cornerRadius = heightRt

        gd.setColor(Color.parseColor(colorStr))

        return gd
    }
}
