/*
 * Shows the placeholder layout as a fragment and keeps a reference to the application object,
 * assigned in both onViewCreated and onActivityCreated.
 */
package com.bridavik.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrino.BridavikApplication;
import com.bridavik.R;

public class PlaceHolderFragment extends Fragment {
	
	BridavikApplication app;
	
	// views
	View rootView;

	public PlaceHolderFragment() {
        // Empty constructor required for fragment subclasses
        setRetainInstance(false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (BridavikApplication) getActivity().getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment system adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);


		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		app = (BridavikApplication) getActivity().getApplication();

		BridavikApplication ePref = app;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view reference is dropped when the view is destroyed, so the fragment does not keep
		// the old hierarchy alive.
		rootView = null;
	}
}
