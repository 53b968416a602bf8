/*
 * Shows a list of bus stops (Parada) from a ParadasRTDBReceiver and narrows it with one of three
 * mutually exclusive filters: favourites, nearby location or text search. Every filter change goes
 * through startListUpdate, which sets the filter on the cached receiver (or gets one through
 * ParadasRTDBLoader). Then parseListUpdate runs a LoadList AsyncTask that fetches the stops off
 * the main thread and hands them to the adapter in onPostExecute. The menu items fav, loc, search
 * and sync hold the filter state in their flags, so onCreateOptionsMenu must run before the back
 * and menu handlers, which dereference them with !!. Tapping a row records the access in the
 * history database in the background and opens ParadaDetailActivity.
 */
package com.m.vigoenbus.master

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.m.vigoenbus.R
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBReceiver
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBReceiver.Parada
import com.m.vigoenbus.Databases.ParadaHistoryDatabase.ParadaHistoryManager
import com.m.vigoenbus.Utilities.ILocationPermissionManager
import com.m.vigoenbus.Utilities.LocationHelper
import com.m.vigoenbus.connectivity.DataDownloadException
import com.m.vigoenbus.detail.ParadaDetailActivity

class ParadaListFragment : MainFragment(), TextWatcher {
    /**
     * Set in onCreateView; completeListUpdate reads the adapter back from it.
     */
    private var listView: ListView? = null

    /**
     * Receiver reused across updates; it stays null until the first load arrives through
     * ParadasRTDBLoader, and that null is what sends startListUpdate to the loader.
     */
    private var paradasRTDBReceiver: ParadasRTDBReceiver? = null

    /**
     * The hosting activity when it implements ILocationPermissionManager, otherwise null, in which
     * case turning on the location filter switches it straight back off.
     */
    private var permissionManager: ILocationPermissionManager? = null
    /**
     * Last helper delivered by a location request; the refresh action reads its location when no
     * new helper is given.
     */
    private var locationHelper: LocationHelper? = null

    /**
     * Menu from the latest onCreateOptionsMenu call; the four items below are looked up in it.
     */
    private var menu: Menu? = null
    /**
     * Filter and refresh items whose checked, visible and enabled flags are the filter state; null
     * until the options menu is first created.
     */
    private var fav: MenuItem? = null
    private var loc: MenuItem? = null
    private var search: MenuItem? = null
    private var sync: MenuItem? = null
    
    //AsyncTasks started for list updates
    private var tasks: MutableList<AsyncTask<*, *, *>>? = null
    
    companion object {
        /**
         * Nested in the companion object, so it keeps no reference to the fragment and only needs
         * the context for inflation and string formatting.
         */
        @Suppress("PrivatePropertyName")
        //Adapter that contains the values to be shown
        class ListAdapter(val context: Context) : BaseAdapter() {
            /**
             * Null when LayoutInflater.from throws a NullPointerException; getView then throws
             * IllegalStateException for the first row that needs a new view.
             */
            var inflater: LayoutInflater? = try {
                LayoutInflater.from(context)
            } catch (ignored: NullPointerException) {
                null
            }

            /**
             * Caches the two text views in the row's tag so recycled rows skip findViewById.
             */
            class ViewHolder(var nombre: TextView? = null, var id: TextView? = null)

            override fun getCount(): Int = listData.size
            override fun getItem(index: Int): Parada = listData[index]
            override fun getItemId(index: Int): Long = index.toLong()
            /**
             * Reuses convertView when the list passes one back, otherwise inflates
             * simple_list_item_2_reverse and attaches a new ViewHolder. Either way text1 gets the
             * stop name and text2 the id formatted through R.string.id_holder.
             */
            override fun getView(pos: Int, convertView1: View?, parent: ViewGroup?): View {
                val item = getItem(pos)
                var convertView = convertView1
                val holder: ViewHolder
                if (convertView == null) {
                    convertView = inflater?.inflate(R.layout.simple_list_item_2_reverse, null)
                        ?: throw IllegalStateException("Error creating the view")
                    holder = ViewHolder()

                    holder.nombre = convertView.findViewById(android.R.id.text1)
                    holder.id = convertView.findViewById(android.R.id.text2)

                    convertView.tag = holder
                } else {
                    // A recycled row was built in the branch above, so its tag holds the
                    // ViewHolder set there.
                    holder = convertView.tag as ViewHolder
                }

                holder.nombre?.text = item.name
                holder.id?.text = context.getString(R.string.id_holder, item.id)

                return convertView
            }
            override fun isEmpty(): Boolean = listData.isEmpty()

            @Throws(ArrayIndexOutOfBoundsException::class)
            override fun isEnabled(index: Int): Boolean {
                // Valid indices run from 0 to count - 1; with 3 stops, index 3 throws instead of
                // returning false.
                if (index < 0 || index > count - 1) {
                    throw ArrayIndexOutOfBoundsException()
                }
                return true
            }

            override fun areAllItemsEnabled(): Boolean = true
            override fun getItemViewType(index: Int): Int = 0
            override fun getViewTypeCount(): Int = 1
            override fun hasStableIds(): Boolean = false

            /**
             * Replacing the list notifies observers so the ListView redraws with the new stops.
             * Item ids are positions, so they change whenever the list does, which is why
             * hasStableIds is false.
             */
            var listData: List<Parada> = listOf()
                set(value) {
                    field = value
                    notifyDataSetChanged()
                }
        }
    }

    /**
     * Connects the search field's text changes to onTextChanged, builds the adapter and item click
     * handler, starts a load with the default filter and asks for an options menu.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_parada_list, container, false)

        //initialise the serarch view
        view.findViewById<EditText?>(R.id.searchView)?.addTextChangedListener(this)

        //initialise the list
        listView = view.findViewById<ListView>(R.id.parada_list)
        // activity!! and baseContext!! throw here if the fragment has no activity.
        adapter = ListAdapter(activity!!.baseContext!!)
        listView?.adapter = adapter
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                onListItemClick(pos)
            }
        }

        // Runs before the menu exists, which works because startListUpdate never touches the menu
        // items.
        startListUpdate()

        // The cast yields null when the activity does not implement the interface.
        permissionManager = activity as? ILocationPermissionManager

        setHasOptionsMenu(true)

        return view
    }

    /**
     * Inflating into a fresh menu creates new item objects, so initializeMenuVariables copies the
     * old items' state across before it swaps the fields.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.paradas_fragment_actions, menu)

        initializeMenuVariables()

        super.onCreateOptionsMenu(menu, inflater)
    }

    //called by the main activity when the back button is pressed
    override fun onBackPressed(): Boolean = when {
        // Each checked filter is switched off and the other filters are shown again, which
        // consumes the back press; when no filter is active, the parent decides.
        fav!!.isChecked -> {
            switchFavorites(fav!!)
            changeFilterState(true, fav!!)

            true
        }

        loc!!.isChecked -> {
            startSwitchingLocationFilter(loc!!)
            changeFilterState(true, loc!!)

            true
        }

        search!!.isChecked -> {
            switchSearch(search!!)
            changeFilterState(true, search!!)

            true
        }

        else -> super.onBackPressed()
    }

    //notice and handle user action regargin menu actions
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // changeFilterState gets the flag from before the toggle. Turning fav on (isChecked false)
        // hides and disables loc and search; turning it off shows them again. Search and location
        // follow the same pattern.
        R.id.action_fav -> {
            changeFilterState(item.isChecked, item)
            switchFavorites(item)

            true
        }

        R.id.action_search -> {
            changeFilterState(item.isChecked, item)
            switchSearch(item)

            true
        }

        R.id.action_location -> {
            changeFilterState(item.isChecked, item)

            startSwitchingLocationFilter(item)

            true
        }

        // Refresh rereads the location of the stored helper and does nothing while the location
        // filter is off.
        R.id.action_update -> {
            if (loc!!.isChecked) {
                completeSwitchingLocationFilter(null)
            }

            true
        }
        else -> false
    }

    //disable filter menu items to be mutual exclusive, this is, only one could be selected at a time
    private fun changeFilterState(disableFilters: Boolean, item: MenuItem) {
        // With disableFilters false, only the given item stays visible; with true, all three
        // filter items are shown and enabled. The sync item is not touched here.
        if (item != fav) {
            fav!!.isVisible = disableFilters
            fav!!.isEnabled = disableFilters
        }

        if (item != loc) {
            loc!!.isVisible = disableFilters
            loc!!.isEnabled = disableFilters
        }

        if (item != search) {
            search!!.isVisible = disableFilters
            search!!.isEnabled = disableFilters
        }
    }

    //define menu item's member variables
    private fun initializeMenuVariables() {
        // A non-null fav means an earlier menu existed, so its items' state is carried over before
        // the fields point at the new items.
        if (fav != null) {
            restoreMenuVariables()
        }

        fav = menu!!.findItem(R.id.action_fav)
        loc = menu!!.findItem(R.id.action_location)
        search = menu!!.findItem(R.id.action_search)
        sync = menu!!.findItem(R.id.action_update)
    }

    //restore menu item's state adapted to the new 'menu' object
    private fun restoreMenuVariables() {
        // Pairs each old item with its id in the new menu and copies icon, visibility, checked and
        // enabled flags. oldItem!! relies on all four fields being set together, which
        // initializeMenuVariables does.
        mapOf(
            fav to R.id.action_fav,
            loc to R.id.action_location,
            search to R.id.action_search,
            sync to R.id.action_update
        ).forEach { (oldItem, id) ->
            menu!!.findItem(id).run {
                icon = oldItem!!.icon
                isVisible = oldItem.isVisible
                isChecked = oldItem.isChecked
                isEnabled = oldItem.isEnabled
            }
        }
    }

    //show only favourites stops when enabled
    private fun switchFavorites(item: MenuItem) {
        // Unchecking returns to the default load; checking applies the fav filter. The star icon
        // is swapped to match.
        if (item.isChecked) {
            item.isChecked = false
            item.setIcon(R.drawable.ic_star_white)
            startListUpdate()
        } else {
            item.isChecked = true
            item.setIcon(R.drawable.ic_star_black)
            startListUpdate(
                    ParadasRTDBReceiver.Companion.Filter(
                            ParadasRTDBReceiver.Companion.Operation.fav
                    )
            )
        }
    }

    //stop current location-related actions based on 'item'.
    private fun disableLocation(item: MenuItem) {
        // disable location filter; if it was on, the other filters come back
        if (item.isChecked) changeFilterState(true, item)
        item.isChecked = false
        item.setIcon(R.drawable.ic_my_location)
        // stop & hide refresh action
        sync!!.isVisible = false
        sync!!.isEnabled = false

        startListUpdate()
    }

    /**
     * Switching off goes straight to disableLocation. Switching on checks the item and shows
     * refresh first, then asks the permission manager for a location, which arrives later in
     * completeSwitchingLocationFilter.
     */
    private fun startSwitchingLocationFilter(item: MenuItem) {
        if (item.isChecked) {
            disableLocation(item)
        } else {
            // enable location filter
            item.isChecked = true
            item.setIcon(R.drawable.ic_my_location_black_24dp)
            // initialise refresh action
            sync!!.isVisible = true
            sync!!.isEnabled = true

            // The elvis branch runs when there is no permission manager, or when requestLocation
            // itself yields null, and it undoes the switch.
            permissionManager?.requestLocation({ completeSwitchingLocationFilter(it) }) ?:
                    disableLocation(item)
        }
    }

    /**
     * Called with a new helper from a location request, or with null from the refresh action. For
     * example, a refresh with a stored helper whose location is known reapplies the loc filter
     * with that location. If neither helper has a location, or loc was already unchecked, the
     * filter is switched off instead.
     */
    private fun completeSwitchingLocationFilter(newLocationHelper: LocationHelper?) {
        val item = loc!!
        val location = newLocationHelper?.location ?: locationHelper?.location
        // Keeps the newer helper so later refreshes read from it.
        locationHelper = newLocationHelper ?: locationHelper

        if (!item.isChecked || location == null) {
            disableLocation(item)
        } else {
            item.isChecked = true
            item.setIcon(R.drawable.ic_my_location_black_24dp)
            sync!!.isVisible = true
            sync!!.isEnabled = true

            startListUpdate(
                    ParadasRTDBReceiver.Companion.Filter(
                            ParadasRTDBReceiver.Companion.Operation.loc,
                            location = location
                    )
            )
        }
    }

    /**
     * Does nothing when the activity has no searchView. Closing hides the field and keyboard,
     * clears the text and reloads the default list. Opening shows and focuses the field and raises
     * the keyboard.
     */
    private fun switchSearch(item: MenuItem) {
        activity?.findViewById<View?>(R.id.searchView)?.let { searchView ->
            if (item.isChecked) {
                item.isChecked = false
                item.setIcon(R.drawable.ic_search_white)
                searchView.visibility = View.GONE
                keyboardVisibility(false)

                (searchView as EditText).setText("")
                startListUpdate()
            } else {
                item.isChecked = true
                item.setIcon(R.drawable.ic_search_black)
                searchView.visibility = View.VISIBLE
                searchView.isFocusable = true
                searchView.isFocusableInTouchMode = true
                searchView.requestFocus()

                keyboardVisibility(true)
            }
        }
    }

    /**
     * Acts on whichever view holds focus in the activity; with no focused view, nothing happens.
     */
    private fun keyboardVisibility(show: Boolean) {
        val focusedView = activity?.currentFocus

        focusedView?.let {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

            if (show) {
                imm?.showSoftInput(focusedView, 0)
            } else {
                imm?.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    /**
     * Every text change starts a fresh load with the busq filter and the whole current text.
     * Typing "ab" runs one update for "a" and another for "ab".
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        startListUpdate(
                ParadasRTDBReceiver.Companion.Filter(
                        ParadasRTDBReceiver.Companion.Operation.busq,
                        searchString = s.toString()
                )
        )
    }
    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * A null filter becomes a busq filter with only the operation set, which every switch-off path
     * uses to return to the default list.
     */
    fun startListUpdate(filter: ParadasRTDBReceiver.Companion.Filter? = null) {
        val appliedFilter = filter ?: ParadasRTDBReceiver.Companion.Filter(
                ParadasRTDBReceiver.Companion.Operation.busq
        )

        // The NullPointerException from !! serves as the check for a missing receiver. The first
        // call, or one made before a load finished, goes to ParadasRTDBLoader with the same filter
        // and then continues in parseListUpdate.
        try {
            paradasRTDBReceiver!!.filter = appliedFilter
            parseListUpdate(paradasRTDBReceiver!!)
        } catch (ignored: NullPointerException) {
            ParadasRTDBLoader({
                parseListUpdate(it)
            }, appliedFilter)
        }
    }

    // instruct LoadList to retrieve the list according to the specified options
    fun parseListUpdate(receiver: ParadasRTDBReceiver) {
        // Stored before the task starts so later filter changes reuse this receiver.
        paradasRTDBReceiver = receiver

        try {
            // With no attached activity, activity!! throws and the update is skipped without
            // notice.
            val task = LoadList(activity!!)

            if (tasks == null) {
                tasks = mutableListOf()
            }

            // Tracks tasks in flight; each one removes itself in onPostExecute.
            tasks!!.add(task)

            task.execute(receiver)
        } catch (ignored: NullPointerException) {}
    }
    
    private inner class LoadList(private val appContext: Context) : 
            AsyncTask<ParadasRTDBReceiver, Void, List<ParadasRTDBReceiver.Parada>>() {
        /**
         * Set on the background thread when getParadas throws, then read in onPostExecute to
         * choose between a new list and an error toast.
         */
        private var error: Exception? = null

        /**
         * Loads the stops for whatever filter the receiver holds at run time; any exception turns
         * into a null result.
         */
        override fun doInBackground(vararg receivers: ParadasRTDBReceiver): List<ParadasRTDBReceiver.Parada>? {
            val receiver = receivers[0]
            return try {
                receiver.getParadas(appContext)
            } catch (e: Exception) {
                error = e
                null
            }
        }


        override fun onPostExecute(l: List<ParadasRTDBReceiver.Parada>?) {
            // Removed first, so the task leaves the list even when its result is dropped. Errors
            // that are not DataDownloadException are wrapped as the unkown type, so every failure
            // shows through the same toast.
            tasks?.remove(this)
            // Results that arrive after the fragment is detached are dropped. A failed load
            // leaves the current list as it is and shows its error.
            if (isAdded && !isCancelled && l != null) {
                completeListUpdate(l)
            } else if (isAdded && error != null) {
                (error as? DataDownloadException ?: DataDownloadException(DataDownloadException.Type.unkown)).showAsToast(activity!!)
            }
        }
    }

    /**
     * Casts the list view's adapter back to ListAdapter; the listData setter then triggers the
     * redraw.
     */
    fun completeListUpdate(l: List<Parada>) {
        (listView?.adapter as ListAdapter).listData = l
    }

    /**
     * Returns without action when no adapter exists yet; otherwise it records the access and opens
     * the detail screen.
     */
    fun onListItemClick(position: Int) {
        val item = try {
            adapter!!.getItem(position)
        } catch (ignored: NullPointerException) {
            return
        }

        // Uses the application context, so the history write keeps no hold on the activity.
        RecordParadaAccess(activity!!.applicationContext).execute(item.id)

        loadDetailView(item)
    }

    /**
     * Set in onCreateView to the same instance the list view shows.
     */
    private var adapter: ListAdapter? = null

    /**
     * Passes the stop id and name as the item_id and parada_name extras.
     */
    private fun loadDetailView(parada: Parada) {
        Intent(activity, ParadaDetailActivity::class.java).apply {
            putExtra("item_id", parada.id)
            putExtra("parada_name", parada.name)
            startActivity(this)
        }
    }

    /**
     * Writes the tapped stop id to the history off the main thread. Failures are swallowed, so a
     * lost history entry never stops the detail view from opening.
     */
    private inner class RecordParadaAccess(private val appContext: Context) : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg paradaIDs: String): Void? {
            try {
                ParadaHistoryManager(appContext).recordAccess(paradaIDs[0])
            } catch (ignored: Exception) {}

            return null
        }
    }
}
