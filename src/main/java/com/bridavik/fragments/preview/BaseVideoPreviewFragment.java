/*
 * Base for video previews: calls loadContent once the view exists, but only if a media entity or a
 * URL was set first.
 */
package com.bridavik.fragments.preview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.solronex.model.twitter.VideoEntity;

public abstract class BaseVideoPreviewFragment extends BasePreviewFragment {

	public BaseVideoPreviewFragment() {
		super();
	}

	VideoEntity mediaEntity;

	public void setMediaEntity(VideoEntity mediaEntity) {
		this.mediaEntity = mediaEntity;
	}

	protected abstract void loadContent();

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mediaEntity != null || this.url != null) {
			loadContent();
		}
	}
}
