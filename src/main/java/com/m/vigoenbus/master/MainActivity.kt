/*
 * Runs the app's main screen, a ViewPager with one stop-list tab tied to a sliding tab strip, plus
 * a map button and an options menu for the about, rating and privacy pages. A location helper
 * using the network provider starts at creation and is handed out through requestLocation. That
 * method stores the caller's receiver, asks for permission through MapsActivity, and delivers the
 * helper either at once or later from onRequestPermissionsResult. After each delivery the receiver
 * is reset to a no-op.
 */
package com.m.vigoenbus.master

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.flyco.tablayout.SlidingTabLayout
import com.m.vigoenbus.R
import com.m.vigoenbus.Utilities.ILocationPermissionManager
import com.m.vigoenbus.Utilities.IOnBackPressed
import com.m.vigoenbus.Utilities.LocationHelper
import com.m.vigoenbus.Utilities.MyPagerAdapter
import com.m.vigoenbus.maps.MapsActivity

class MainActivity : AppCompatActivity(), ILocationPermissionManager {

	/**
	 * Request codes tell onRequestPermissionsResult which flow asked for permission: a location
	 * request or opening the map.
	 */
	private val MY_PERMISSIONS_REQUEST_LOCATION = 1
	private val MY_PERMISSIONS_REQUEST_LOCATION_FOR_MAP = 2

	internal var locationProvider = LocationManager.NETWORK_PROVIDER
	internal var locationPermissions = Manifest.permission.ACCESS_COARSE_LOCATION

	internal var locationHelper: LocationHelper? = null

	/**
	 * Holds the callback of a pending requestLocation call, and is the no-op receiver when nothing
	 * is pending.
	 */
	var locationReceiver: (LocationHelper) -> Unit = { dummyLocationReceiver(it) }

	var viewPager: ViewPager? = null

	var adapter: MyPagerAdapter? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		val titles = listOf(getString(R.string.paradas_tab))
		val fragments: List<Fragment> = listOf(ParadaListFragment())

		viewPager = findViewById<ViewPager>(R.id.vp)
		adapter = MyPagerAdapter(supportFragmentManager, titles, fragments)
		viewPager!!.adapter = adapter
		val slidingTabLayout = findViewById<SlidingTabLayout>(R.id.tl_3)
		slidingTabLayout.setViewPager(viewPager)
		// Para que se muestre el primer tab
		viewPager?.currentItem = 0

		findViewById<FloatingActionButton>(R.id.switch_map).apply {
			setOnClickListener { requestMap() }
		}

		locationHelper = LocalLocationHelper()
		locationHelper!!.requestUpdates(this, 1000, 0f)
	}

	override fun onBackPressed() {
		try {
			// The current page's fragment gets the first chance to consume Back. If it is not an
			// IOnBackPressed, the `!!` throws NullPointerException, which is caught so the default
			// back handling still runs.
			val backListener = (adapter!!.getItem(viewPager!!.currentItem) as? IOnBackPressed)!!
			if (backListener.onBackPressed()) {
				return
			}
		} catch (npe: NullPointerException) {
			// Ignore
		}
		super.onBackPressed()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.main_activity_actions, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		var handled = false
		when (item.itemId) {
			R.id.action_about -> {
				showAbout()
				handled = true
			}
			R.id.action_rate -> {
				showRatePage()
				handled = true
			}
			R.id.action_privacy -> {
				showPolicy()
				handled = true
			}
			// Consumed without doing anything.
			R.id.home -> handled = true
			else -> handled = super.onOptionsItemSelected(item)
		}
		return handled
	}

	fun requestMap() {
		// A false result means no permission request was started, so the map opens now; otherwise
		// onRequestPermissionsResult opens it.
		if (!MapsActivity.askLocationPermission(this, MY_PERMISSIONS_REQUEST_LOCATION_FOR_MAP)) {
			showMap()
		}
	}

	fun showMap() {
		val intent = Intent(this, MapsActivity::class.java)
		startActivity(intent)
		// Zero resource ids turn off the transition animation.
		overridePendingTransition(0, 0)
	}

	fun showAbout() {
		val intent = Intent(this, AboutActivity::class.java)
		startActivity(intent)
	}

	fun showPolicy() {
		try {
			// If no app can open the link, a toast is shown instead of the call throwing.
			val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.politica_privacidad_enlace)))
			startActivity(httpIntent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(this, R.string.not_available, Toast.LENGTH_LONG).show()
		}
	}

	fun showRatePage() {
		val uri = Uri.parse("market://details?id=" + packageName)
		val goToMarket = Intent(Intent.ACTION_VIEW, uri)
		try {
			// The store app's market URI is tried first, with the web store page as the fallback
			// when no app handles it.
			startActivity(goToMarket)
		} catch (e: ActivityNotFoundException) {
			startActivity(Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
		}
	}

	override fun requestLocation(receiver: (LocationHelper) -> Unit) {
		locationReceiver = receiver
		// As with the map, false means the helper can be delivered now without waiting for a
		// permission result.
		if (!MapsActivity.askLocationPermission(this, MY_PERMISSIONS_REQUEST_LOCATION)) {
			locationReceiver(locationHelper as LocationHelper)
			resetLocationReceiver()
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION_FOR_MAP) {
			// The map opens whether or not the permission was granted.
			showMap()
		} else if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission is now held, so updates are registered again, this time with a zero
				// interval.
				locationHelper!!.requestUpdates(this, 0, 0f)
			} else {
				// The boolean result is ignored here; the call is made only for its error toast.
				parseLocationResult(LocationHelper.CheckResult.NOT_AVAILABLE)
			}
			// Delivered on both outcomes: with no location the receiver turns its filter off.
			locationReceiver(locationHelper as LocationHelper)
			resetLocationReceiver()
		}
	}

	/**
	 * Only AVAILABLE yields true. NOT_AVAILABLE shows a toast, and REQUESTED_PERMISSIONS returns
	 * false silently.
	 */
	private fun parseLocationResult(r: LocationHelper.CheckResult): Boolean {
		var hasLocation = false
		when (r) {
			LocationHelper.CheckResult.AVAILABLE -> hasLocation = true
			LocationHelper.CheckResult.NOT_AVAILABLE -> Toast.makeText(this, getString(R.string.error_ubicacion), Toast.LENGTH_SHORT)
				.show()
			LocationHelper.CheckResult.REQUESTED_PERMISSIONS -> {
			}
		}
		return hasLocation
	}

	private fun resetLocationReceiver() {
		locationReceiver = { dummyLocationReceiver(it) }
	}

	/**
	 * Binds LocationHelper to this activity's provider and permission fields as they stand at
	 * construction.
	 */
	private inner class LocalLocationHelper : LocationHelper(locationProvider, locationPermissions, this@MainActivity)

	companion object {
		// No-op receiver used while no location request is pending
		fun dummyLocationReceiver(l: LocationHelper) {
		}
	}

}
