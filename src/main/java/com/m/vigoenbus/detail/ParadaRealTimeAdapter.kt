/*
 * Feeds a list of real-time estimates into a list widget, one row per estimate showing its id,
 * name and time string. Assigning listData replaces the list and calls notifyDataSetChanged, so
 * the widget redraws from the new data. Rows are recycled through a ViewHolder kept in each view's
 * tag. Each row is coloured by whether its estimate is real time.
 */
package com.m.vigoenbus.detail

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.m.vigoenbus.R
import com.m.vigoenbus.data_model.EstimacionTiempoReal

class ParadaRealTimeAdapter(val context: Context) : BaseAdapter() {
    var listData: List<EstimacionTiempoReal> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var inflater: LayoutInflater? = null
    /**
     * Both colours are resolved once at construction from the given context, not per row.
     */
    val dbTimeColor: Int = ContextCompat.getColor(context, R.color.secondary_text_default_material_light)
    val rtTimeColor: Int = ContextCompat.getColor(context, R.color.primary_text_default_material_light)


    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return listData.size
    }

    override fun getItem(position: Int): EstimacionTiempoReal {
        return listData[position]
    }

    /**
     * Ids are just positions, which is why hasStableIds returns false.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view:View
        val item = getItem(position)
        // A fresh row is inflated and its three text views cached in a holder; a recycled row
        // reuses the holder from its tag, so every row must first pass through this branch.
        if (convertView == null) {
            val tentativeView:View? = inflater?.inflate(R.layout.detailparadalistitem, null)
            if(tentativeView==null){
                throw IllegalStateException("Error creating the view")
            }else{
                view=tentativeView
            }
            holder = ViewHolder(view.findViewById(R.id.parada_id),
                    view.findViewById(R.id.parada_name),
                    view.findViewById(R.id.parada_time))
            view.tag = holder
        } else {
            view=convertView
            holder = convertView.tag as ViewHolder
        }

        holder.number?.text = item.id
        holder.name?.text = item.nombre
        holder.time?.text = item.timeString
        // Estimates whose rt flag is false are drawn in the secondary text colour, real-time ones in
        // the primary one, since a recycled row may still carry the other.
        val color = if (item.realTime) rtTimeColor else dbTimeColor
        holder.number?.setTextColor(color)
        holder.name?.setTextColor(color)
        holder.time?.setTextColor(color)
        return view
    }

    /**
     * A single view type means any recycled convertView has the detailparadalistitem layout and a
     * ViewHolder tag.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun isEmpty(): Boolean {
        return listData.isEmpty()
    }

    override fun isEnabled(position: Int): Boolean {
        // Positions outside 0 to count minus 1 throw; with an empty list every position throws.
        if (position < 0 || position > count - 1) {
            throw ArrayIndexOutOfBoundsException()
        } else {
            return true
        }
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    class ViewHolder(var number:TextView?=null, var name:TextView?=null, var time:TextView?=null)
}
