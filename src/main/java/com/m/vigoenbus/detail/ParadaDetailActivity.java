/*
 * Hosts the detail screen for one stop. It reads the stop id and name from the launching intent,
 * shows them, and swaps a real-time or timetable fragment into a single container according to
 * isRealTime. Both tab selection and horizontal swipes change isRealTime and reload the fragment,
 * keeping the tab strip and the container in step. The options menu toggles the stop as a
 * favourite in FavoritosDatabase and opens a map after a location permission check. A
 * location-services client connects in onCreate and disconnects in onDestroy.
 */
package com.m.vigoenbus.detail;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.m.vigoenbus.Databases.FavoritosDatabase;
import com.m.vigoenbus.R;
import com.m.vigoenbus.Utilities.ActivitySwipeDetector;
import com.m.vigoenbus.connectivity.AdRequestGenerator;
import com.m.vigoenbus.detail.horarios.ParadaDetailFragmentHorarioSelect;
import com.m.vigoenbus.maps.DetailMapsActivity;
import com.m.vigoenbus.maps.MapsActivity;

/**Pantalla principal para Vigo EnBus, de detalles de parada
 * Contiene la informacion de tiempos, horarios y mapa*/
public class ParadaDetailActivity extends AppCompatActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		TabLayout.OnTabSelectedListener
{

	/**
	 * Request code passed to the permission prompt and matched again in
	 * onRequestPermissionsResult, so both places must use this same value.
	 */
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

	private GoogleApiClient mGoogleApiClient;
	private Location location;

	private String paradaID;
	private String paradaName;

	private static final int REALTIME_ID = R.string.detail_parada_tab_realtime;
	private static final int TIMETABLE_ID = R.string.detail_parada_tab_timetable;
	private static final int REALTIME_POSITION = 0;
	private static final int TIMETABLE_POSITION = 1;

	private TabLayout tabLayout;
	/**
	 * Chooses which fragment loadFragment builds: true for real-time arrivals, false for the
	 * timetable. It starts true, so a fresh screen opens on arrivals.
	 */
	private boolean isRealTime = true;
	/**
	 * Shared touch listener that fragments attach to their own views through addSwipeListener. It
	 * is created here in onCreate before any fragment is loaded.
	 */
	ActivitySwipeDetector activitySwipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parada_detail);

		String title = getString(R.string.title_activity_detail);
		paradaID = getIntent().getStringExtra(ParadaDetailFragmentAbstract.ARG_ITEM_ID);
		paradaName = getIntent().getStringExtra(ParadaDetailFragmentAbstract.ARG_PARADA_NAME);
		getSupportActionBar().setTitle(title + " " + paradaID);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tabLayout = findViewById(R.id.parada_detail_tablayout);
		// setTabs adds both tabs before registering this activity as the listener, so adding them
		// does not trigger a fragment load.
		setTabs();
		setSwipeListener();
		((TextView) findViewById(R.id.parada_name)).setText(paradaName);
		// The client must be built before connect(), and onDestroy disconnects this same instance.
		buildGoogleApiClient();
		mGoogleApiClient.connect();
		AdView mAdView = findViewById(R.id.DetailAdView);
		mAdView.loadAd(AdRequestGenerator.getRequest());

		// On recreation the fragment manager restores the existing fragment, so it is not
		// replaced; a restored timetable selects its tab, which sets isRealTime to false.
		if (savedInstanceState == null) {
			loadFragment();
		} else if (getSupportFragmentManager().findFragmentById(R.id.parada_detail_container)
				instanceof ParadaDetailFragmentHorarioSelect) {
			tabLayout.getTabAt(TIMETABLE_POSITION).select();
		}
	}

	@Override
	protected void onDestroy() {
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	public void loadFragment() {
		Bundle arguments = new Bundle();
		arguments.putString(ParadaDetailFragmentAbstract.ARG_ITEM_ID, paradaID);
		arguments.putString(ParadaDetailFragmentAbstract.ARG_PARADA_NAME, paradaName);
		ParadaDetailFragmentAbstract fragment;

		// Relies on isRealTime already having been set by onTabSelected or onSwipe; replace
		// discards whichever fragment currently fills the container.
		if (isRealTime) {
			fragment = new ParadaDetailFragment();
		} else {
			fragment = new ParadaDetailFragmentHorarioSelect();
		}
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(R.id.parada_detail_container, fragment)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_activity_actions, menu);
		MenuItem item = menu.findItem(R.id.action_fav);
		// Sets the initial checked state and star icon from the database. onOptionsItemSelected
		// later toggles from that checked state, so a stop already stored as a favourite starts
		// checked and the first tap removes it.
		checkFavoritoHandler(item);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_fav:
				if (item.isChecked()) {
					deleteFavorito(item);
					item.setChecked(false);
					item.setIcon(R.drawable.ic_star_white);
				} else {
					addFavorito(item);
					item.setChecked(true);
					item.setIcon(R.drawable.ic_star_black);
				}
				return true;
			case R.id.action_map:
				requestMap();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void requestMap() {
		// When askLocationPermission returns false the map opens at once; otherwise opening it
		// waits for onRequestPermissionsResult with the same request code.
		if (!MapsActivity.Companion.askLocationPermission(this, MY_PERMISSIONS_REQUEST_LOCATION)) {
			showMap();
		}
	}

	private void showMap() {
		Intent intent = new Intent(this, DetailMapsActivity.class);
		// The map activity receives the stop id under the key "paradaID", not under ARG_ITEM_ID.
		intent.putExtra("paradaID", getIntent().getStringExtra(ParadaDetailFragmentAbstract.ARG_ITEM_ID));
		startActivity(intent);
	}

	public void checkFavoritoHandler(MenuItem item) {
		String id = getIntent().getStringExtra(ParadaDetailFragmentAbstract.ARG_ITEM_ID);
		FavoritosDatabase db = new FavoritosDatabase(this);
		if (db.checkFavorito(id)) {
			item.setChecked(true);
			item.setIcon(R.drawable.ic_star_black);
		}
	}

	private void addFavorito(MenuItem item) {
		String id = getIntent().getStringExtra(ParadaDetailFragmentAbstract.ARG_ITEM_ID);

		new FavoritosDatabase(this).addFavorito(id, this);
	}

	private void deleteFavorito(MenuItem item) {
		String id = getIntent().getStringExtra(ParadaDetailFragmentAbstract.ARG_ITEM_ID);
		new FavoritosDatabase(this).deleteFavorito(id);
	}

	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	public Location getLocation() {
		return location;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_LOCATION:
				// For this request code the map opens whatever grantResults contains.
				showMap();
				break;
		}
	}

	private void switchTabView() {
		loadFragment();
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The mode comes from the tab's label text, so the two tabs must keep distinct labels; any
		// tab not labelled as real-time selects the timetable.
		isRealTime = tab.getText().toString().equals(getString(REALTIME_ID));
		switchTabView();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	private void setTabs() {
		tabLayout.addTab(tabLayout.newTab().setText(getText(REALTIME_ID)), REALTIME_POSITION);
		tabLayout.addTab(tabLayout.newTab().setText(getText(TIMETABLE_ID)), TIMETABLE_POSITION);
		tabLayout.addOnTabSelectedListener(this);
	}

	private void setSwipeListener(){
		// Each swipe first updates the mode and the fragment, then runs the base detector's own
		// handling.
		activitySwipeDetector = new ActivitySwipeDetector(this){
			@Override
			public void onRightSwipe() {
				onSwipe(false);
				super.onRightSwipe();
			}

			@Override
			public void onLeftSwipe() {
				onSwipe(true);
				super.onLeftSwipe();
			}
		};
		addSwipeListener(findViewById(R.id.relativeLayout2));
	}

	public void addSwipeListener(View view){
		// Public so that fragments can attach this same detector to their views; a view that
		// consumes touches itself needs its own registration.
		view.setOnTouchListener(activitySwipeDetector);
	} 

	private void onSwipe(boolean dir) {
		// A left swipe (dir true) only acts from the timetable, and a right swipe only from
		// real-time. For example, a right swipe on real-time sets isRealTime to false and moves to
		// the timetable, and a second right swipe then does nothing.
		if (dir && !isRealTime|| !dir && isRealTime) {
			isRealTime = !isRealTime;
			try {
				// Selecting the tab keeps the tab strip matching the new mode. A missing tab
				// throws NullPointerException, which is swallowed so the fragment below still
				// switches.
				tabLayout.getTabAt(isRealTime ? REALTIME_POSITION : TIMETABLE_POSITION).select();
			} catch (NullPointerException e){
				//ignorar
			}
			switchTabView();
		}
	}
}
