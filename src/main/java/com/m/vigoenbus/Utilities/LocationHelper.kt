package com.m.vigoenbus.Utilities

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * A helper class for Android Location API. Abstracts Updates (this last one requires for permissions).
 * @param locationProvider Location provider name (e.g., the GPS)
 * @param locationPermissions Permission required to access the provider
 * @param context Context of the app
 */
open class LocationHelper(val locationProvider: String, val locationPermissions: String, context: Context) {
    /**
     * Taken from the constructor context; permission checks use the context passed to each method
     * instead.
     */
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Latest fix, written by requestLastLocation and onLocationHasChanged; checkLocation() reports
     * only on this field.
     */
    var location: Location? = null
    var locationListener: LocationListener? = null

    /**
     * Gets user last location. Requires location permissions by user
     * @param context Context of App
     * @return Nullable location
     */
    private fun requestLastLocation(context: Context?): Location?{
        context ?: return null

        val permission = context.let {
            ContextCompat.checkSelfPermission(it,
                    locationPermissions)
        }
        if(PackageManager.PERMISSION_GRANTED != permission) return null   // Permission denied

        // getLastKnownLocation may return null, which then replaces any stored location.
        this.location = locationManager.getLastKnownLocation(locationProvider)
        return this.location
    }

    /**
     * Requests updates on user location. Requires location permissions by user
     * @param context Where Activity/Fragment is running
     * @param minTime Not used; updates are requested every 10 seconds
     * @param minDistance Not used; updates are requested regardless of distance
     */
    fun requestUpdates(context: Context?, minTime: Long = 0, minDistance: Float = 0f){
        // Seeds location before subscribing; with a null context nothing is registered and
        // onUpdateError is not called.
        requestLastLocation(context)
        context ?: return

        // Each call replaces this field, and disableUpdates removes only the listener held here,
        // so disable before requesting again.
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Called when a new location is found by the location provider.
                this@LocationHelper.onLocationHasChanged(location)
            }
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Register the listener with the Location Manager to receive location updates
        var permission = context.let {
            ContextCompat.checkSelfPermission(it,
                    locationPermissions)
        }

        if(PackageManager.PERMISSION_GRANTED == permission) {
            // Every 10 seconds with no distance threshold; the minTime and minDistance arguments
            // are ignored.
            locationManager.requestLocationUpdates(locationProvider, 10000, 0f, locationListener)
        } else{
            // Permission denied
            onUpdateError()
            return
        }
    }

    /**
     * If differently implemented, should be called to recover functionality if failed to acquire location
     * @return AVAILABLE if a location is stored, else NOT_AVAILABLE
     */
    fun checkLocation() : CheckResult{
        // A missing location triggers onCheckingLocationError, which by default forwards to
        // onLocationNotAvailable.
        location ?: run{
            onCheckingLocationError()
            return CheckResult.NOT_AVAILABLE
        }
        return CheckResult.AVAILABLE
    }

    enum class CheckResult{AVAILABLE, REQUESTED_PERMISSIONS, NOT_AVAILABLE}

    /**
     * Check if updates are processed in which cases location is stored in this class.
     * @return AVAILABLE if a location was acquired, REQUESTED_PERMISSIONS if permissions were requested, NOT_AVAILABLE otherwise
     */
    fun checkLocation(activity: Activity, permissionRequestCode: Int) : CheckResult{
        requestLastLocation(activity)

        // The permission result arrives in the activity's onRequestPermissionsResult under
        // permissionRequestCode.
        if(!(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, locationPermissions))){
            ActivityCompat.requestPermissions(activity,
                    arrayOf(locationPermissions), permissionRequestCode)

            return CheckResult.REQUESTED_PERMISSIONS
        }
        return checkLocation()
    }

    /**
     * Ensure to call removeUpdates. if Activity has no other purpose in the future, not calling this causes memory leaks.
     */
    fun disableUpdates(){
        // Clearing the field makes repeated calls do nothing.
        locationListener?.let{
            locationManager.removeUpdates(it)
            locationListener = null
        }
    }

    /**
     * WARNING. If you override this, call super.
     */
    open fun onLocationHasChanged(location: Location){
        // Overrides that skip super leave location stale, so checkLocation reports the old fix.
        this.location = location
    }

    open fun onLocationNotAvailable(){

    }

    open fun onCheckingLocationError(){
        onLocationNotAvailable()
    }

    open fun onUpdateError(){
        onLocationNotAvailable()
    }
}
