/*
 * Lists the day types of a stop as expandable groups, each holding the bus lines that run that
 * day, and opens HorarioParadaActivity for a tapped line. onStart creates a loader for the stop
 * whose callback is loadList, which rebuilds groupData and childData through loadDay for every day
 * type and binds them to the list. The two lists are parallel: index i of each describes the same
 * day. onCreateView has to run first, since it fills dayNames and the list view that loading uses.
 */
package com.m.vigoenbus.detail.horarios

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter

import com.m.vigoenbus.Databases.FirebaseDatabase.HorariosRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.HorariosRTDBReceiver
import com.m.vigoenbus.R
import com.m.vigoenbus.connectivity.DataDownloadException
import com.m.vigoenbus.detail.ParadaDetailActivity
import com.m.vigoenbus.detail.ParadaDetailFragmentAbstract

import java.util.BitSet

class ParadaDetailFragmentHorarioSelect: ParadaDetailFragmentAbstract(), ExpandableListView.OnChildClickListener {
    private var dayNames: Map<Int, String>? = null
    internal var listAdapter: ExpandableListAdapter? = null
    internal var listView: ExpandableListView? = null
    /**
     * Replaced with fresh lists on every loadList, so a repeated callback does not append
     * duplicate days.
     */
    internal var groupData: MutableList<Map<String, String>> = ArrayList(3)
    internal var childData: MutableList<MutableList<Map<String, String>>> = ArrayList()
    private val NAME = "NAME"
    private val TIPODIA = "TIPODIA"
    private val areDaysLoading = BitSet(LOADING_ALL_VALUE + 1)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment.
        val rootView = inflater.inflate(R.layout.fragment_parada_horarios_detail, container, false)

        // The list view and its click and swipe listeners are only set up when a stop ID is
        // present.
        if(this.paradaID != null) {
            listView = rootView.findViewById(R.id.horariosSelectionList)
            listView!!.setOnChildClickListener(this)
            (activity as? ParadaDetailActivity)?.addSwipeListener(listView)
        }

        // Labels for the three day types, looked up by getDayName when building group rows.
        dayNames = mapOf(
                Horarios.TIPODIALABORABLE to getString(R.string.tipodia_laborable),
                Horarios.TIPODIASABADO to getString(R.string.tipodia_sabado),
                Horarios.TIPODIADOMINGO to getString(R.string.tipodia_domingo)
        )

        return rootView
    }

    override fun onStart() {
        try {

            // A new loader is created each time the fragment starts, with loadList as its
            // callback.
            HorariosRTDBLoader(this.paradaID) {
                this.loadList(it)
            }

        } catch (e: IllegalStateException) {
            // An IllegalStateException while creating the loader is only logged, leaving the list
            // as it was.
            Log.w("PDFragmentHorarioSelect", "Illegal state when onAttach call")
        }

        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) {
            throw NullPointerException()
        }

        when (item.itemId) {
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onChildClick(expandableListView: ExpandableListView, view: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val intent = Intent(activity, HorarioParadaActivity::class.java)

        intent.putExtra(HorarioParadaActivity.paradaIDLabel, this.paradaID)
        intent.putExtra(HorarioParadaActivity.paradaNombreLabel, this.paradaName)
        // Days without lines have no group, so the day type is read from the group itself.
        intent.putExtra(HorarioParadaActivity.tipoDiaLabel, groupData[groupPosition][TIPODIA]!!.toInt())
        // The line name comes from the child row's NAME entry, the same key the list displays.
        intent.putExtra(HorarioParadaActivity.lineaLabel, childData[groupPosition][childPosition][NAME])

        startActivity(intent)

        // A child click is being handled
        return true
    }

    /**
     * An unknown day type throws DataDownloadException rather than returning null; loadDay does
     * not catch it, so it ends the day loop in loadList.
     */
    fun getDayName(td: Int): String {
        val dayName = dayNames!![td]
        if (dayName != null) {
            return dayName
        } else {
            throw DataDownloadException(DataDownloadException.Type.remote)
        }
    }

    /**
     * Returns false when the day has no lines; otherwise its group is appended after the earlier
     * days that have lines.
     */
    fun loadDay(td: Int, data: HorariosRTDBReceiver): Boolean {
        val listForDay: MutableList<Map<String, String>>?

        try {
            // A null result from getLineasViewMapList makes the !! below throw, which is how a day
            // with no lines returns false.
            listForDay = data.getLineasViewMapList(td, NAME)?.toMutableList()

            // Children are added before their group, so for a known day both lists grow together.
            childData.add(listForDay!!)

            val groupMap = mapOf(
                    NAME to getDayName(td), TIPODIA to td.toString())
            groupData.add(groupMap)
        } catch (e: NullPointerException) {
            return false
        }

        return true
    }

    fun loadList(data: HorariosRTDBReceiver) {
        var nonEmptyListFound = false

        groupData = ArrayList()
        childData = ArrayList()

        try {
            for (td in Horarios.TIPOS_DIA) {
                // or is an ordinary function call, so loadDay runs for every day type even after
                // one has already returned true.
                nonEmptyListFound = nonEmptyListFound.or(loadDay(td, data))
            }

            // When no day has lines this shows a no_lineas toast, and the adapter below is still
            // set with the empty lists.
            if (!nonEmptyListFound) {
                throw DataDownloadException(DataDownloadException.Type.no_lineas)
            }
        } catch (ex: DataDownloadException) {
            activity?.let { ex.showAsToast(it) }
        }

        // Skipped when the fragment has no context, because the adapter needs one.
        if (this.context != null) {
            // Groups and children both show their NAME value in text1, the group row using the
            // select_day_list_item layout.
            listAdapter = SimpleExpandableListAdapter(
                    this.context,
                    groupData,
                    R.layout.select_day_list_item,
                    arrayOf(NAME),
                    intArrayOf(android.R.id.text1),
                    childData,
                    android.R.layout.simple_expandable_list_item_1,
                    arrayOf(NAME),
                    intArrayOf(android.R.id.text1))

            listView!!.setAdapter(listAdapter)
        }
    }

    companion object {
        val LOADING_ALL_VALUE = 3
    }

    override fun getMenuID(): Int {
        return R.menu.detail_activity_actions_horarios
    }
}
