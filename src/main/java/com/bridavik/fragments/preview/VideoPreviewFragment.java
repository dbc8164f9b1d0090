/*
 * Plays a media entity's video, or a plain url's video, in a VideoView with a MediaController. An
 * Instagram-looking url with no entity first goes through HTMLUrlFetcher, and the page's "video"
 * entry is played. Reaching the prepared state and hitting an error both end with
 * onPreviewLoadFinished, so the host learns loading is over either way. Playback pauses in onPause
 * and stops in onDestroyView.
 */
package com.bridavik.fragments.preview;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.instagram.HTMLUrlFetcher;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.NetworkManager;
import com.jalrino.net.oauth.DefaultOAuthSigner;
import com.solronex.model.twitter.MediaEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the video of a media entity (or of a video url) with the platform's player controls.
 * Animated GIFs loop. A private url (a direct message's media) is requested with the signed-in
 * account's OAuth header.
 */
public class VideoPreviewFragment extends BaseVideoPreviewFragment {

	private VideoView videoView;
	private boolean privateUrl;

	public void setPrivateUrl(boolean privateUrl) {
		this.privateUrl = privateUrl;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.preview_video, container, false);
		videoView = (VideoView) root.findViewById(R.id.preview_video);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stateListener != null) {
					stateListener.onClicked();
				}
			}
		});
		return root;
	}

	/** The address the video plays from. */
	public String getVideoUrl() {
		// The entity's chosen video url takes precedence over the plain url field.
		return mediaEntity != null ? mediaEntity.getSutableVideoUrl() : url;
	}

	@Override
	protected void loadContent() {
		String address = getVideoUrl();
		if (mediaEntity == null && address != null && ImagePreviewHelper.isPosibleInstagramVideo(address)) {
			// a link to a post: its page names the video
			HTMLUrlFetcher.getInstance().fetch(null, address, new BaseFetcher.OnHtmlFetchedListener() {
				@Override
				public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> page) {
					// The page map's "video" value is cast to String and played; a missing entry
					// makes play return at once.
					play((String) page.get("video"));
				}

				@Override
				public void onFail() {
					if (stateListener != null) {
						stateListener.onPreviewLoadFinished(VideoPreviewFragment.this, null);
					}
				}
			});
		} else {
			play(address);
		}
	}

	private void play(String address) {
		// The page fetch finishes asynchronously, so the fragment may no longer be attached, and
		// then getActivity would be null.
		if (address == null || !isAdded()) {
			return;
		}
		// Only an animated-GIF entity loops; videos from a plain url never loop.
		final boolean loop = mediaEntity != null && mediaEntity.getType() == MediaEntity.TYPE_ANIMATED_GIF;
		MediaController controller = new MediaController(getActivity());
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				// Looping is set here because the MediaPlayer exists only once the video is
				// prepared.
				player.setLooping(loop);
				if (stateListener != null) {
					stateListener.onPreviewLoadFinished(VideoPreviewFragment.this, null);
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				if (stateListener != null) {
					stateListener.onPreviewLoadFinished(VideoPreviewFragment.this, null);
				}
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
		// The header is passed only for private urls, and it is signed over the address before
		// resolveUrl is applied.
		videoView.setVideoURI(Uri.parse(NetworkManager.resolveUrl(address)), privateUrl ? signedHeaders(address) : null);
		videoView.start();
	}

	/** The Authorization header of a GET of address, signed for the active account. */
	private static Map<String, String> signedHeaders(String address) {
		Uri uri = Uri.parse(address);
		Map<String, String> query = new HashMap<>();
		// The query is split off because OAuth signs the base URL and the parameters separately;
		// for example, path?a=1&b=2 yields base path and parameters {a=1, b=2}. A repeated name
		// keeps one value.
		for (String name : uri.getQueryParameterNames()) {
			query.put(name, uri.getQueryParameter(name));
		}
		String base = uri.buildUpon().clearQuery().build().toString();
		String header = new DefaultOAuthSigner().authorize("GET", base, query, AccountManager.getInstance().getActiveAccount());
		return Collections.singletonMap("Authorization", header);
	}

	@Override
	public void onPause() {
		if (videoView != null) {
			videoView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (videoView != null) {
			// stopPlayback releases the player before the view holding it goes away.
			videoView.stopPlayback();
		}
		super.onDestroyView();
	}
}
