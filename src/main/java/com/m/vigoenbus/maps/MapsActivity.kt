/*
 * Shows bus stops on a clustered map and opens a stop's detail screen when its marker is tapped.
 * onCreate requests the map, and onMapReady then stores it and builds the cluster manager with a
 * custom renderer, which also starts loading stops. It then enables the my-location layer when
 * permitted and centres the camera on a fixed default point. The loader callback delivers the
 * stops to addItems, which turns them into MapsItem entries and reclusters. The floating button
 * returns to the list and the menu opens the about screen.
 */
package com.m.vigoenbus.maps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBReceiver
import com.m.vigoenbus.R
import com.m.vigoenbus.detail.ParadaDetailActivity
import com.m.vigoenbus.master.AboutActivity

class MapsActivity : AppCompatActivity(), OnMapReadyCallback,
    ClusterManager.OnClusterItemClickListener<MapsItem> {


    private val minLon = -8.83
    private val maxLon = -8.59
    private val maxLat = 42.29
    private val minLat = 42.15
    private val defaultLat = 42.2260892
    private val defaultLon = -8.7254259


    private var currentMap: GoogleMap? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var mClusterManager: ClusterManager<MapsItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        val floatingbtn = findViewById<FloatingActionButton>(R.id.switch_map)
        floatingbtn.setOnClickListener { backToList() }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        currentMap = map

        // Must come first, because the next line dereferences the mClusterManager created inside
        // setUpClusterer.
        setUpClusterer()

        mClusterManager!!.setOnClusterItemClickListener(this)

        // Either fine or coarse location permission is enough to show the user's position
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            map.isMyLocationEnabled = true
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setMapLocation()
    }

    fun setMapLocation() {
        val defaultCenter = LatLng(defaultLat, defaultLon)
        currentMap!!.moveCamera(CameraUpdateFactory.newLatLng(defaultCenter))
        // The zoom to 11 is applied around the default point just centred, and this runs whether
        // or not location is granted.
        currentMap!!.moveCamera(CameraUpdateFactory.zoomTo(11f))

    }

    private fun setUpClusterer() {

        // The manager needs currentMap already set, and it must exist before ItemRenderer is
        // built, because the renderer's constructor reads mClusterManager.
        mClusterManager = ClusterManager(this, currentMap)
        mClusterManager!!.renderer = ItemRenderer()
        // The cluster manager gets camera-idle events to recluster and marker clicks to dispatch
        // onClusterItemClick.
        currentMap!!.setOnCameraIdleListener(mClusterManager)
        currentMap!!.setOnMarkerClickListener(mClusterManager)
        startLoadingItems()
    }

    private fun startLoadingItems() {
        val filter =
            ParadasRTDBReceiver.Companion.Filter(
                ParadasRTDBReceiver.Companion.Operation.loc_all
            )
        // The loc_all filter is passed to the loader, whose callback hands the results to
        // addItems.
        ParadasRTDBLoader( { receiver -> addItems(receiver)}, filter)
    }

    private fun addItems(paradas: ParadasRTDBReceiver) {
        // Each stop becomes one MapsItem; an empty list adds nothing. The stops usually arrive after
        // the first camera idle, so they are clustered now rather than on the next camera move.
        mClusterManager!!.addItems(paradas.getParadaLocationList().map {
            MapsItem(it.lat, it.lon, it.id, it.name)
        })
        mClusterManager!!.cluster()
    }

    /**
     * Sends the stop's id and name as the "item_id" and "parada_name" extras. Returning true marks
     * the click as handled.
     */
    override fun onClusterItemClick(item: MapsItem): Boolean {
        val parada = item.idParada

        val intent = Intent(this, ParadaDetailActivity::class.java)
        intent.putExtra("item_id", parada)
        intent.putExtra("parada_name", item.nombre)
        startActivity(intent)
        return true
    }

    /**
     * An inner class, so it can pass currentMap and mClusterManager to its superclass; it is built
     * in setUpClusterer after both are set.
     */
    private inner class ItemRenderer : DefaultClusterRenderer<MapsItem>(
        applicationContext, currentMap, mClusterManager
    ) {

        override fun onBeforeClusterItemRendered(
            item: MapsItem?,
            markerOptions: MarkerOptions?
        ) {
            // Each single stop marker gets the bus icon instead of the default pin, while clusters
            // keep the default look.
            markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_directions_bus_black))
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                showAbout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu : Menu):Boolean {
        menuInflater.inflate(R.menu.maps_activity_actions, menu)
        return super.onCreateOptionsMenu(menu)
    }


    private fun showAbout() {
        startActivity (Intent(this, AboutActivity::class.java))
    }

    /**
     * The (0, 0) transition removes the exit animation, so returning to the list appears instant.
     */
    private fun backToList() {
        finish()
        overridePendingTransition(0, 0)
    }


    companion object {

        private const val MY_PERMISSIONS_REQUEST_LOCATION = 1

        /**
         * Checks only fine location. If it is not granted, the method requests it with the
         * caller's code and returns true, so the answer arrives in the caller's permission-result
         * callback. Otherwise it returns false.
         */
        fun askLocationPermission(a : Activity, code : Int) : Boolean {
            if (ContextCompat.checkSelfPermission(a,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(a,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    code)
                return true
            }
            return false
        }

    }
}
