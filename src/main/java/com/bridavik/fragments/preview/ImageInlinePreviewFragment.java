/*
 * Shows one image inline in a zoomable SubsamplingScaleImageView and reports each load result to
 * the state listener. loadPreview picks one of three sources: a Flickr page URL resolved on a
 * background thread, the supplied ImageFetcher, or ImageCache2 directly. Each success path hands
 * the bitmap to the view on the Handler's thread and reports the local file path, while fetcher
 * and cache failures show a placeholder and report null. rotate keeps the current angle in a field
 * that the fetcher and cache load paths also apply. onCreateView must run before loadPreview,
 * since loading writes to pictureView.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.bridavik.R;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.api.image.FlickrAPI;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.net.image.ImageWorker;

/**
 * Inline image preview with zoom and rotation support.
 */
public class ImageInlinePreviewFragment extends BasePreviewFragment {

	/**
	 * Set on the first loadPreview call, before any loading starts, so later calls return at once
	 * even when that first load failed.
	 */
	private boolean isRendered = false;
    SubsamplingScaleImageView pictureView;

	private Bitmap mBitmap;
	/**
	 * Created by the no-argument constructor, so it posts to the Looper of the thread that
	 * constructed the fragment; download callbacks and rotations are posted through it so they
	 * touch the view on that thread.
	 */
	private Handler mHandler;

	/**
	 * Current angle in degrees; rotate keeps it at 0, 90, 180 or 270, and the fetcher and cache
	 * load paths apply it to a newly set image.
	 */
	private int rotation;
	
	/**
	 * With a null fetcher, loadPreview takes the ImageCache2 path for URLs that skip the Flickr
	 * branch.
	 */
	public static BasePreviewFragment instantiate(Context context, String remoteUrl, OnStateChangedListener stateChanged, ImageFetcher imageFetcher) {
		ImageInlinePreviewFragment f = new ImageInlinePreviewFragment();
		f.setOnStateChangedListener(stateChanged);
		f.setImageFetcher(imageFetcher);
		return f;
	}
	
	ImageFetcher imageFetcher;
	
	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}
	
	public ImageInlinePreviewFragment() {
		super();
		
		mHandler = new Handler();
		rotation = 0;
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with attachToRoot false so the fragment manager attaches the view to the
		// container itself.
		View root = inflater.inflate(R.layout.preview_image_inline, container, false);
		pictureView = (SubsamplingScaleImageView) root.findViewById(R.id.inline_picture);
		// Zoom runs from 1x to 5x, and a double tap jumps straight to the 5x limit.
		pictureView.setMinScale(1.0f);
		pictureView.setMaxScale(5.0f); // support zoom
		pictureView.setDoubleTapZoomScale(5.0f);
		// Taps are forwarded to the listener when one is set.
		pictureView.setOnClickListener((view) -> {
			if (stateListener != null) {
				stateListener.onClicked();
			}
		});
		return root;
	}
	
	/**
	 * File path of the loaded image, set by a download callback or by ImageCache2.putImage; null
	 * until one of them assigns it.
	 */
	private String localPath;

	@Override
	public void loadPreview(final String url) {
		try {
			
			if (isRendered) {
				return;
			} else {
				isRendered = true;
			}
			
            pictureView.setVisibility(View.VISIBLE);

			// A Flickr URL with no .jpg, .jpeg or .png in it needs a lookup of the photo's source
			// URL first; a Flickr URL ending in .png, for example, skips this branch and goes to
			// the fetcher or the cache.
			if (ImagePreviewHelper.isFlickr(url) && !url.contains(".jpg") && !url.contains(".jpeg")
					&& !url.contains(".png")) {
				
				// bind image preview.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							ImageCache2.getPicture(FlickrAPI.getPhotoUrl(ImagePreviewHelper
									.extractFlickrPhotoID(url)).source, null, new ImageCache2.ImageCacheListener() {
								@Override
								public void pictureDownloaded(final Bitmap picture, final String localPath, final String tag) {
                                    // Stored before the null check, so whatever path the cache
                                    // reported is kept even when no picture came back.
                                    ImageInlinePreviewFragment.this.localPath = localPath;
									mHandler.post(new Runnable() {
										public void run() {
											// A null picture leaves the view empty and sends no
											// load-finished report.
											if (picture == null) return;
											pictureView.setImage(ImageSource.cachedBitmap(picture));
                                            pictureView.invalidate();
											if (stateListener != null) {
                                                stateListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, localPath);
                                            }

										}
									});
								}

								@Override
								public void pictureDownloadedFailed() {
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								public void run() {
								}
							});
						}

					}
				});
				t.start();
            } else if (imageFetcher != null){
                // The fetcher returns a bitmap but no file, so the success handler writes it into
                // ImageCache2 to get a local path for the listener.
                imageFetcher.loadImage(url, 600, new ImageWorker.ImageListener() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    // store the image in the cache to get a local path for it
                                    localPath = ImageCache2.putImage(url, bitmap);
                                    pictureView.setImage(ImageSource.cachedBitmap(bitmap));
                                    // Applies a rotation the user chose while the image was still
                                    // loading.
                                    if (rotation != 0) {
                                        pictureView.setOrientation(rotation);
                                    }
                                    pictureView.invalidate();
                                    if (stateListener != null) {
                                        stateListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, localPath);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        // Shows the placeholder and reports a null path.
                        didPictureDownloadFailAndShowPlaceHolderIcon();
                    }
                });
            } else {

				// Taken when no fetcher was supplied: ImageCache2 both downloads the image and
				// reports its local path.
				ImageCache2.getPicture(url, null, new ImageCache2.ImageCacheListener() {
					@Override
					public void pictureDownloaded(final Bitmap picture, final String localPath, String tag) {
                        ImageInlinePreviewFragment.this.localPath = localPath;
						mHandler.post(new Runnable() {
							public void run() {
								if (picture != null) {
									pictureView.setImage(ImageSource.cachedBitmap(picture));
                                    if (rotation != 0) {
                                        pictureView.setOrientation(rotation);
                                    }
									pictureView.invalidate();
                                    if (stateListener != null) {
                                        // Reads the field, which holds the same value as the
                                        // callback parameter assigned just above.
                                        stateListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, ImageInlinePreviewFragment.this.localPath);
                                    }
								}
							}
						});
					}

					@Override
					public void pictureDownloadedFailed() {
                        didPictureDownloadFailAndShowPlaceHolderIcon();
					}
				});
			}
		} catch (Exception e) {
			// report the load as finished without a local path
			if (getOnStateChangedListener() != null) {
				getOnStateChangedListener().onPreviewLoadFinished(this, null);
			}
		}
	}
	
	/**
	 * Runs on the activity's UI thread; when the fragment is detached, getActivity() is null and
	 * nothing happens, so the listener gets no report.
	 */
	private void didPictureDownloadFailAndShowPlaceHolderIcon() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureView.setImage(ImageSource.resource(R.drawable.ic_photo_loading));

                    // With the max scale equal to the 1.0 minimum, the placeholder cannot be
                    // zoomed.
                    pictureView.setMaxScale(1.0f);
                    if (getOnStateChangedListener() != null) {
                        getOnStateChangedListener().onPreviewLoadFinished(ImageInlinePreviewFragment.this, null);
                    }
                }
            });
        }
    }
	
    /**
     * Drops the bitmap reference and requests a garbage collection; does nothing when no bitmap is
     * held.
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
     * The id sets the direction: R.id.rotate_cw adds 90 degrees and R.id.rotate_ccw subtracts 90,
     * wrapping at 360, while other ids change nothing. For example, one counter-clockwise step
     * from 0 gives 270, and a clockwise step from 270 gives 0.
     */
    public void rotate(int id) {
        
        switch(id) {
            case R.id.rotate_cw:
                switch(rotation) {
                    case 0:
                        rotation = 90;
                        break;
                    case 90:
                        rotation = 180;
                        break;
                        
                    case 180:
                        rotation = 270;
                        break;
                        
                    case 270:
                        rotation = 0;
                        break;
                }

                // Posted so that the view changes on the Handler's thread, whichever thread called
                // rotate.
                mHandler.post(new Runnable() {
                    public void run() {
                        pictureView.setOrientation(rotation);
                    }
                });
                break;
                
            case R.id.rotate_ccw:
                switch(rotation) {
                   case 0:
                        rotation = 270;
                        break;
                        
                    case 90:
                        rotation = 0;
                        break;
                        
                    case 180:
                        rotation = 90;
                        break;
                        
                    case 270:
                        rotation = 180;
                        break;
                }
                
                mHandler.post(new Runnable() {
                    public void run() {
                        pictureView.setOrientation(rotation);
                    }
                });
                break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Returns null until a load has stored a path.
     */
    public String getLocalPath() {
        return localPath;
    }
}
