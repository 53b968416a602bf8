/*
 * Contract for getting a location: implementers hand a LocationHelper to the receiver callback.
 */
package com.m.vigoenbus.Utilities

interface ILocationPermissionManager{
    fun requestLocation(receiver : (location: LocationHelper) -> Unit)
}
