/*
 * Base for preview pages, holding a URL and a listener for state and load events. On each resume
 * it calls loadPreview with the stored URL, which does nothing here and is left for subclasses to
 * fill. A URL set before the fragment resumes is therefore loaded when it shows.
 */
package com.bridavik.fragments.preview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

public class BasePreviewFragment extends Fragment {

	String url = null;
    OnStateChangedListener stateListener;

	public interface OnStateChangedListener{
        void onStateChanged(BasePreviewFragment previewFrag);
        void onClicked();
		void onPreviewLoadFinished(BasePreviewFragment previewFrag, String url);
	}

	public BasePreviewFragment() {
		super();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
	}

	public void setUrl(String url){
		this.url = url;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener){
		this.stateListener = listener;
	}

	public String getUrl() {
		return url;
	}

	public OnStateChangedListener getOnStateChangedListener() {
		return stateListener;
	}

	/**
	 * Hook for subclasses; called from onResume only when a URL has been set.
	 */
	public void loadPreview(String url) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// check if url exists already
		if (url != null) {
			loadPreview(url);
		}
	}

}
