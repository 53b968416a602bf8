/*
 * Shows one bus stop on a map. The stop ID comes from the "paradaID" intent extra, and the map is
 * requested asynchronously in onCreate. Once onMapReady stores the map, it calls loadParada, whose
 * loader callback hands a receiver to setMapLocation. That method reads the stop's coordinates,
 * centres and zooms the camera and adds a bus marker, or shows a toast if reading the stop fails.
 * currentMap must be set before setMapLocation runs, because it dereferences it.
 */
package com.m.vigoenbus.maps

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadaInfoRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadaInfoRTDBReceiver
import com.m.vigoenbus.R
import com.m.vigoenbus.connectivity.DataDownloadException

class DetailMapsActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * If the launching intent lacks the extra this stays null, the title ends in "null" and no
     * stop is loaded.
     */
    private var paradaID : String? = null
    private var currentMap : GoogleMap? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paradaID = intent.getStringExtra("paradaID")
        setContentView(R.layout.activity_detail_maps)
        supportActionBar!!.title = getString(R.string.title_activity_detail) + " " + paradaID
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(map: GoogleMap) {
        currentMap = map

        // Runs after currentMap is assigned, so setMapLocation can dereference it whenever the
        // loader calls back.
        loadParada()

        // The my-location layer is enabled only when fine or coarse location is already granted;
        // otherwise it returns without asking.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }
        map.isMyLocationEnabled = true
    }

    fun loadParada() {
        paradaID?.let {
            ParadaInfoRTDBLoader(it) { paradaInfo -> setMapLocation(paradaInfo) }
        }
    }

    fun setMapLocation(paradaInfo : ParadaInfoRTDBReceiver) {
        try {
            val parada = paradaInfo.getParada()

            val paradaLatLng = LatLng(parada.lat, parada.lon)
            currentMap!!.moveCamera(CameraUpdateFactory.newLatLng(paradaLatLng))
            // A separate second move, so zoom level 15 is applied around the stop that was just
            // centred.
            currentMap!!.moveCamera(CameraUpdateFactory.zoomTo(15f))

            val markerOptions = MarkerOptions().position(paradaLatLng)
                .title("Parada ${paradaID!!}")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_directions_bus_black))
            currentMap!!.addMarker(markerOptions)
        }
        catch(e : DataDownloadException) {
            e.showAsToast(this)
            return
        }
    }
}
