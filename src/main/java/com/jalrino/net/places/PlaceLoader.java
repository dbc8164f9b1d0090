package com.jalrino.net.places;

import android.os.AsyncTask;

import com.bridavik.net.tasks.GetPlacesAsyncTask;
import com.jalrino.BridavikApplication;

/**
 * Looks up the Twitter places at a position in the background (GetPlacesAsyncTask's rule: the
 * last places are kept unless the position moved), and tells the listener on the main thread.
 */
public class PlaceLoader extends AsyncTask<PlaceRequest, Void, GetPlacesAsyncTask.GetPlacesResult> {

	/** Told the places found, or why none were. */
	public interface Listener {
		void onPlacesLoaded(GetPlacesAsyncTask.GetPlacesResult result);

		void onPlacesFailed(Exception e);
	}

	private final GetPlacesAsyncTask lookup;
	private Listener listener;

	public PlaceLoader(BridavikApplication app) {
		lookup = new GetPlacesAsyncTask(app);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected GetPlacesAsyncTask.GetPlacesResult doInBackground(PlaceRequest... requests) {
		PlaceRequest request = requests[0];
		GetPlacesAsyncTask.GetPlacesAsyncTaskParams params = new GetPlacesAsyncTask.GetPlacesAsyncTaskParams();
		params.currentLatitude = request.latitude;
		params.currentLongitude = request.longitude;
		params.lastPlacesSet = request.placeFilters;
		params.placesLastLatitude = request.savedLatitude;
		params.placesLastLongitude = request.savedLongitude;
		return lookup.inBackground(params);
	}

	@Override
	protected void onPostExecute(GetPlacesAsyncTask.GetPlacesResult result) {
		if (listener == null) {
			return;
		}
		if (result == null || result.getException() != null) {
			listener.onPlacesFailed(result == null ? null : result.getException());
		} else {
			listener.onPlacesLoaded(result);
		}
	}
}
