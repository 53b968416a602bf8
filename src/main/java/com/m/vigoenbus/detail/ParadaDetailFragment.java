/*
 * Shows live arrival times for one stop in a list. When the fragment is created with both a stop
 * id and a name, and again on each sync action, it asks RealTimeDownloader for the stop's data and
 * receives the JSON or a Volley error through method references. A response with status 2 replaces
 * the adapter's data and is confirmed with a toast. Any other status, or a network error, is
 * wrapped in a ParadaException and shown as a localized toast. A web action opens the stop's page
 * in an external viewer, and a failure there is classified by connectivity.
 */
package com.m.vigoenbus.detail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.m.vigoenbus.R;
import com.m.vigoenbus.connectivity.RealTimeDownloader;
import com.m.vigoenbus.data_model.RespuestaTiempoReal;

import org.json.JSONObject;

/**
 * Fragment que muestra los tiempos de llegada en tiempo real a una parada de bus
 */
public class ParadaDetailFragment extends ParadaDetailFragmentAbstract {

	/**
	 * Created in onCreateView before any request starts, so the success callback has an adapter to
	 * fill.
	 */
	ParadaRealTimeAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_parada_detail_2, container, false);

		ListView listView = rootView.findViewById(R.id.parada_realtime_list);
		listAdapter = new ParadaRealTimeAdapter(getContext());
		listView.setAdapter(listAdapter);

		// Without both arguments no request is made, and the list stays empty until a sync.
		if (paradaID!= null && paradaName!= null) startTableUpdate();

		setSwipeListener(rootView);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_web:
				showWeb(true);
				return true;
			case R.id.action_sync:
				sync();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getMenuID() {
		return R.menu.detail_activity_actions_realtime;
	}

	private void sync(){
		startTableUpdate();
	}

	private void startTableUpdate(){
		new RealTimeDownloader().startHorariosRequest(paradaID,
				getContext(),
                this::completeListUpdate,
                this::onListUpdateError);
	}

    private void completeListUpdate(JSONObject jsonObject) {
        RespuestaTiempoReal rtr = new RespuestaTiempoReal(jsonObject);
        // Only status 2 counts as a usable reply. Every other status is reported as a parsing
        // failure, which shows the same message as a remote error.
        if(rtr.getStatus() == 2) {
            listAdapter.setListData(rtr.getHorarios());
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.updated_timetable, Toast.LENGTH_LONG).show();
            }
        } else {
            handleParadaException(new ParadaException(ParadaException.Type.parsing));
        }
    }

    private void onListUpdateError(VolleyError error) {
        handleParadaException(new ParadaException(ParadaException.Type.remote));
    }

	/**
	 * Returns false for a null context or a missing ConnectivityManager, and true only when the
	 * active network is connected or connecting.
	 */
	static boolean isOnline(Context context) {
		if (context == null) return false;
		ConnectivityManager cm =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private boolean isOnline(){
		return isOnline(getContext());
	}

	private void handleParadaException(ParadaException e){
		int error;
		// parsing, other and fallBackView have no case of their own and fall to the default
		// message, which is the same one used for remote.
		switch (e.type) {
			case remote:
				error = R.string.loading_alternative;
				break;
			case noInternet:
				error = R.string.no_internet;
				break;
			case noConnection:
				error = R.string.no_connection;
				break;
			default:
				error = R.string.loading_alternative;

		}
		// La respuesta puede llegar con el fragment ya separado de la actividad
		if (getContext() == null) return;
		Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
	}

	private void setSwipeListener(View rootView ) {
		try {
			// getActivity() is null once the fragment is detached, and the resulting
			// NullPointerException leaves swipes disabled. The list also gets the detector because
			// a ListView handles its own touches for scrolling.
			final ParadaDetailActivity activity = (ParadaDetailActivity) getActivity();
			activity.addSwipeListener(rootView);
			activity.addSwipeListener(rootView.findViewById(R.id.parada_realtime_list));
		} catch (NullPointerException e) {
			// no habilitar
		}
	}

    /**
     * The flag matters only after a successful launch: false raises fallBackView, shown with the
     * default message, and true returns silently. A failed launch reports its own type either way.
     */
    public void showWeb(boolean b) {
        try {
            loadWebIntent();
            if (!b) throw new ParadaException(ParadaException.Type.fallBackView);
        } catch (ParadaException e) {
            handleParadaException(e);
        }
    }

    /**
     * The stop id fills the URL template. If no activity can open it, the failure becomes
     * noConnection when the device is online and noInternet when it is offline.
     */
    public void loadWebIntent() throws ParadaException {
        Uri webpage;
        try {
            webpage = Uri.parse(getResources().getString(R.string.vista_web_url, paradaID));
            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            if (isOnline()) {
                throw new ParadaException(ParadaException.Type.noConnection);
            } else {
                throw new ParadaException(ParadaException.Type.noInternet);
            }
        }
    }

}
