package com.m.vigoenbus.maps

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * One stop on the map of all stops.
 */
class MapsItem(lat: Double, lon: Double, val idParada: String, val nombre: String) : ClusterItem {
    private val latLng = LatLng(lat, lon)

    override fun getPosition(): LatLng = latLng
}
