/*
 * Builds one child preview fragment from what the dialog was made with (a video entity, a list of
 * urls or a single url) and adds it under a fixed tag. From then on the dialog finds the child
 * again by that tag rather than holding it in a field, so a re-created dialog reuses the child its
 * fragment manager restored. The child reports back through the listener methods: a finished load
 * hides the spinner and re-checks the save button, and a tap closes the dialog. The rotate and
 * save buttons are shown only for the preview kinds that handle them.
 */
package com.bridavik.fragments;

import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.R;
import com.bridavik.fragments.preview.BasePreviewFragment;
import com.bridavik.fragments.preview.EmbeddedHtmlPreviewFragment;
import com.bridavik.fragments.preview.GalleryPreviewFragment;
import com.bridavik.fragments.preview.ImageInlinePreviewFragment;
import com.bridavik.fragments.preview.ImagePreviewFragment;
import com.bridavik.fragments.preview.VideoPreviewFragment;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.util.FileUtils;
import com.bridavik.net.image.ImageFetcher;
import com.solronex.model.twitter.VideoEntity;

import java.io.File;
import java.util.ArrayList;

/**
 * The full-screen media viewer: shows one picture (zoomable), pages through several, plays a
 * video or shows a media page, and saves the picture shown to the device. A tap on the picture
 * or Close ends it.
 */
public class PicturePreviewDialogFragment extends DialogFragment implements BasePreviewFragment.OnStateChangedListener {

	/**
	 * The single child preview is added and looked up under this tag.
	 */
	private static final String PREVIEW_TAG = "preview";

	/**
	 * None of these fields are put into saved state, so a dialog re-created through the empty
	 * constructor has them null or false, and createPreview then finds nothing to show.
	 */
	private String url;
	private ArrayList<String> urls;
	private VideoEntity videoEntity;
	private boolean itsAVideoUrl;
	private boolean isPrivateUrl;
	/**
	 * Passed to the image, gallery and html previews; the video preview does not get it.
	 */
	private ImageFetcher imageFetcher;

	private View loading;
	private View saveButton;

	/** Only for the system to re-create the dialog; it then closes, having nothing to show. */
	public PicturePreviewDialogFragment() {
	}

	public PicturePreviewDialogFragment(String url) {
		this.url = url;
	}

	public PicturePreviewDialogFragment(ArrayList<String> urls) {
		this.urls = urls;
	}

	public PicturePreviewDialogFragment(VideoEntity videoEntity) {
		this.videoEntity = videoEntity;
	}

	/** The url (or media) is a video to play. */
	public void setItsAVideoUrl(boolean itsAVideoUrl) {
		this.itsAVideoUrl = itsAVideoUrl;
	}

	/** The media sits behind the signed-in account (a direct message's), so requests are signed. */
	public void setIsPrivateUrl(boolean isPrivateUrl) {
		this.isPrivateUrl = isPrivateUrl;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run here, before the dialog window is built, to take effect.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_picture_preview, container, false);
		loading = root.findViewById(R.id.preview_loading);
		saveButton = root.findViewById(R.id.preview_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		root.findViewById(R.id.preview_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Allowing state loss lets Close work even after the activity has saved its state.
				dismissAllowingStateLoss();
			}
		});
		// Both rotate buttons share this listener; the clicked view's id tells the preview which
		// way to turn, and previews that cannot rotate ignore the click.
		View.OnClickListener rotate = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment preview = getPreview();
				if (preview instanceof ImageInlinePreviewFragment) {
					((ImageInlinePreviewFragment) preview).rotate(v.getId());
				} else if (preview instanceof GalleryPreviewFragment) {
					((GalleryPreviewFragment) preview).rotate(v.getId());
				}
			}
		};
		root.findViewById(R.id.rotate_cw).setOnClickListener(rotate);
		root.findViewById(R.id.rotate_ccw).setOnClickListener(rotate);
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BasePreviewFragment preview = getPreview();
		// On first creation the preview is built and added; after re-creation the restored child
		// is pointed at this new dialog object as its listener.
		if (preview == null) {
			preview = createPreview();
			if (preview == null) {
				// With nothing to show, such as after a re-creation with no media, the dialog
				// closes itself.
				dismissAllowingStateLoss();
				return;
			}
			getChildFragmentManager().beginTransaction().replace(R.id.preview_container, preview, PREVIEW_TAG).commit();
		} else {
			preview.setOnStateChangedListener(this);
		}
		boolean rotatable = preview instanceof GalleryPreviewFragment || preview instanceof ImageInlinePreviewFragment;
		view.findViewById(R.id.rotate_cw).setVisibility(rotatable ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.rotate_ccw).setVisibility(rotatable ? View.VISIBLE : View.GONE);
		// Save stays visible for picture previews, but onStateChanged enables it only once a local
		// file exists.
		saveButton.setVisibility(preview instanceof VideoPreviewFragment || preview instanceof EmbeddedHtmlPreviewFragment ? View.GONE : View.VISIBLE);
	}

	/** Picks the preview for what the dialog was made with. */
	private BasePreviewFragment createPreview() {
		// Checks run in order: a video entity wins, then more than one url gives a gallery opened
		// at page 0, and a one-element list is handled like a single url.
		if (videoEntity != null) {
			VideoPreviewFragment video = new VideoPreviewFragment();
			video.setMediaEntity(videoEntity);
			video.setPrivateUrl(isPrivateUrl);
			video.setOnStateChangedListener(this);
			return video;
		}
		if (urls != null && urls.size() > 1) {
			GalleryPreviewFragment gallery = GalleryPreviewFragment.instantiateInline(getActivity(), "gallery", this, imageFetcher, 0);
			gallery.setUrls(urls);
			return gallery;
		}
		// For example, urls ["a"] gives "a"; an empty list with a null url gives null and the
		// dialog dismisses.
		String single = urls != null && urls.size() == 1 ? urls.get(0) : url;
		if (single == null) {
			return null;
		}
		BasePreviewFragment preview;
		// The video preview here has no media entity, only the url set below.
		if (itsAVideoUrl || ImagePreviewHelper.isPosibleInstagramVideo(single)) {
			VideoPreviewFragment video = new VideoPreviewFragment();
			video.setPrivateUrl(isPrivateUrl);
			video.setOnStateChangedListener(this);
			preview = video;
		} else if (ImagePreviewHelper.isYoutubeVideo(single) || ImagePreviewHelper.isPosibleVineVideo(single)
				|| ImagePreviewHelper.isPosibleMobyVideo(single) || ImagePreviewHelper.isPosiblePeriscopeVideo(single)
				|| ImagePreviewHelper.getPreviewImage(single, 200) == ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
			// video pages (and pages that are no picture) play in their own web page
			preview = EmbeddedHtmlPreviewFragment.instantiate(getActivity(), "html", this, imageFetcher);
		} else {
			preview = ImagePreviewFragment.instantiate(getActivity(), single, this, imageFetcher);
		}
		// Every single-url preview, including the video and html ones, gets its url here.
		preview.setUrl(single);
		return preview;
	}

	private BasePreviewFragment getPreview() {
		// Null while not added, so late callbacks do not touch the child fragment manager of a
		// detached dialog.
		return isAdded() ? (BasePreviewFragment) getChildFragmentManager().findFragmentByTag(PREVIEW_TAG) : null;
	}

	/** The file of the picture shown, once it has been downloaded; null before. */
	public String getLocalPath() {
		Fragment preview = getPreview();
		if (preview instanceof ImagePreviewFragment) {
			return ((ImagePreviewFragment) preview).getLocalPath();
		}
		if (preview instanceof ImageInlinePreviewFragment) {
			return ((ImageInlinePreviewFragment) preview).getLocalPath();
		}
		if (preview instanceof GalleryPreviewFragment) {
			return ((GalleryPreviewFragment) preview).getLocalPath();
		}
		// Video and html previews have no local file, so they fall through to null.
		return null;
	}

	/** Copies the picture shown to Pictures/Bridavik; the user is told how it went. */
	private void save() {
		String path = getLocalPath();
		// Before the download finishes, or once detached, a tap on save does nothing.
		if (path != null && getActivity() != null) {
			FileUtils.copyDownloaded(new File(path), path, (Application) getActivity().getApplicationContext());
		}
	}

	@Override
	public void onStateChanged(BasePreviewFragment previewFrag) {
		// Null until onCreateView has run.
		if (saveButton != null) {
			saveButton.setEnabled(getLocalPath() != null);
		}
	}

	@Override
	public void onClicked() {
		dismissAllowingStateLoss();
	}

	@Override
	public void onPreviewLoadFinished(BasePreviewFragment previewFrag, String localPath) {
		// The gallery reports (null, null) before its view exists; a page's own report ends the wait.
		if (previewFrag == null) {
			return;
		}
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		// Reused so that the save button is enabled as soon as the file exists.
		onStateChanged(previewFrag);
	}
}
