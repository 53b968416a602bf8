package com.m.vigoenbus.detail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Define el Fragment que muestra un estado de parada de bus, real o planificado
 */
public abstract class ParadaDetailFragmentAbstract extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	public static final String ARG_PARADA_NAME = "parada_name";
	public String paradaID;
	public String paradaName;
	private List<AsyncTask> tasks;
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ParadaDetailFragmentAbstract() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// getArguments must not be null. Missing keys leave the fields null.
		paradaID = arguments.getString(ARG_ITEM_ID, null);
		paradaName = arguments.getString(ARG_PARADA_NAME, null);
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A menu ID of -1 means the fragment adds no menu.
		if(getMenuID()!=-1) {
			inflater.inflate(getMenuID(), menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	public abstract int getMenuID();


	@Override
	public void onDetach() {
		super.onDetach();
		if (tasks == null) return;
		for (AsyncTask task : tasks) {
			if (task != null) {
				// Cancels with interruption. The list is dropped afterwards, so a later
				// recordNewTask starts a new one.
				task.cancel(true);
			}
		}
		tasks = null;
	}

	public void recordNewTask(AsyncTask task) {
		if (tasks == null) tasks = new ArrayList<>();
		tasks.add(task);
	}
}
