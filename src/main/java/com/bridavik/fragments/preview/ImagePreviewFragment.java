/*
 * Shows one image full screen in a zoomable SubsamplingScaleImageView, fitted to the screen width.
 * loadPreview asks ImagePreviewHelper for a full image URL chosen for the screen width and
 * downloads it through ImageCache2. When that yields no bitmap but an alternate URL exists, it
 * downloads the alternate instead. Results are applied on the activity's UI thread: the listener
 * gets the local path first, then the bitmap is shown, while failures show a placeholder and
 * report null. setFromGallery must be called before onCreateView to affect the progress bar.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.bridavik.R;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.ImageBuilder;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.image.ImageFetcher;

/**
 * Full-screen image preview with zoom support.
 */
public class ImagePreviewFragment extends BasePreviewFragment {

	/**
	 * Makes only the first call that gets past the screen size lookup start a download.
	 */
	private boolean isRendered = false;
    SubsamplingScaleImageView imageView;

	private Bitmap mBitmap;

	private String localPath;
	
	/**
	 * When false, onCreateView hides the progress bar.
	 */
	private boolean fromGallery = false;
	
	public static BasePreviewFragment instantiate(Context context, String remoteUrl, OnStateChangedListener stateChanged, ImageFetcher imageFetcher) {
		ImagePreviewFragment f = new ImagePreviewFragment();
		f.setOnStateChangedListener(stateChanged);
		f.setImageFetcher(imageFetcher);
		return f;
	}
	
	public void setFromGallery(boolean fromGallery) {
		this.fromGallery = fromGallery;
	}
	ImageFetcher imageFetcher;
	
	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}
	
	public ImagePreviewFragment() {
		super();
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		View root = inflater.inflate(R.layout.preview_image, null);
		if (!fromGallery) {
			root.findViewById(R.id.preview_progress_bar).setVisibility(View.GONE);
		}
		imageView = (SubsamplingScaleImageView) root.findViewById(R.id.lp_imgpreview);
		// Same zoom range as the inline preview: 1x to 5x, and a double tap goes straight to 5x.
		imageView.setMinScale(1.0f);
		imageView.setMaxScale(5.0f); // support zoom
		imageView.setDoubleTapZoomScale(5.0f);
		return root;
	}
	
	/**
	 * Scale that makes the bitmap span the screen width; an int divided by a float gives a float,
	 * e.g. 1080 / 540 = 2.0. Without an activity the width is taken as 1, giving 1/width.
	 */
	private float getFitWidthScale(Bitmap bitmap) {
		int screenWidth = getActivity() == null ? 1 : getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
		return screenWidth / getImageWidth(bitmap);
	}
	
	private float getImageWidth(Bitmap bitmap) {
		return bitmap.getWidth();
	}

	@Override
	public void loadPreview(final String path) {
		try {
			// When the fragment is detached, getActivity() is null, and the resulting exception is
			// caught below, reporting a null path.
			int screenWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight();
			
			// The preview URL is chosen for this screen width, and the builder carries both screen
			// dimensions into the download.
			final ImagePreviewHelper.RemoteImage remote = ImagePreviewHelper.getPreviewImage(path, screenWidth);
			
			final ImageBuilder builder = new ImageBuilder();
			builder.setWidthAndHeights(screenWidth, screenHeight);
			
			// Checked after the screen lookups, so a call made while detached fails before marking
			// the fragment rendered, and a later call can still load.
			if (isRendered) {
				return;
			} else {
				isRendered = true;
			}
			
			imageView.setVisibility(View.VISIBLE);
			
			ImageCache2.getPicture(remote.getFullImageUrl(), builder, new ImageCache2.ImageCacheListener() {
					@Override
					public void pictureDownloaded(final Bitmap picture, final String localPath, String tag) {
						// Use this result when it has a bitmap or there is nothing else to try;
						// only a null bitmap together with an alternate URL starts the second
						// download. For example, a null picture with a null alternate still
						// reports the first path and shows nothing.
						if (picture != null || remote.getAlternateFullImageUrl() == null) {
							ImagePreviewFragment.this.localPath = localPath;
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										// The listener is told before the view updates, and hears
										// of the load even when the picture is null.
										if (getOnStateChangedListener() != null) {
											getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, localPath);
                                                                        }
                                                                        
                                                                        mBitmap = picture;
									if (picture != null) {
										imageView.setMinimumScaleType(3);
										imageView.setImage(ImageSource.cachedBitmap(picture));
										// Zooms to the fit-width scale centred on the bitmap's
										// middle; a 540x800 bitmap, for example, is centred at
										// (270, 400).
										imageView.setScaleAndCenter(getFitWidthScale(picture), new PointF(picture.getWidth() / 2, picture.getHeight() / 2));
										imageView.invalidate();
									}
								}
							});
							}
						} else {
							// The alternate's outcome is final: its path replaces the first one
							// even if it also yields no bitmap.
							ImageCache2.getPicture(remote.getAlternateFullImageUrl(), builder, new ImageCache2.ImageCacheListener() {

								@Override
								public void pictureDownloaded(final Bitmap picture2, final String localPath2, String tag) {
									ImagePreviewFragment.this.localPath = localPath2;
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												if (getOnStateChangedListener() != null) {
													getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, localPath2);
                                                                                                }
                                                                                                
                                                                                                mBitmap = picture2;
                                                                                                if (picture2 != null) {
                                                                                                        imageView.setMinimumScaleType(3);
                                                                                                        imageView.setImage(ImageSource.cachedBitmap(picture2));
													imageView.setScaleAndCenter(getFitWidthScale(picture2), new PointF(picture2.getWidth() / 2, picture2.getHeight() / 2));
													imageView.invalidate();
                                                }
											}
										});
									}
								}

								@Override
								public void pictureDownloadedFailed() {
									didPictureDownloadFailAndShowPlaceHolderIcon();
								}
							});
					}
				}

				@Override
				public void pictureDownloadedFailed() {
					didPictureDownloadFailAndShowPlaceHolderIcon();
				}
			});
		} catch (Exception e) {
			// report the load as finished without a local path
			if (getOnStateChangedListener() != null) {
				getOnStateChangedListener().onPreviewLoadFinished(this, null);
			}
		}
	}
	
	/**
	 * Shows the placeholder at a fixed 1x scale and reports a null path; when detached it does
	 * nothing, so no report is sent.
	 */
	private void didPictureDownloadFailAndShowPlaceHolderIcon() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImage(ImageSource.resource(R.drawable.ic_photo_loading));

					imageView.setMaxScale(1.0f);
					if (getOnStateChangedListener() != null) {
						getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, null);
					}
				}
			});
		}
	}
	
    /**
     * Drops the kept bitmap reference and requests a garbage collection; does nothing when no
     * bitmap is held.
     */
    private void clear() {
        if (mBitmap != null) {
            mBitmap = null;
            System.gc();
        }
    }
    
    @Override
    public void onDestroy() {
        clear();
        super.onDestroy();
    }

    /**
     * Returns the path from the last download callback that set it, or null if none has.
     */
    public String getLocalPath() {
        return localPath;
    }
}
