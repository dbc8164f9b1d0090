/*
 * Shows a preview URL in a WebView with JavaScript and plugins on, and shows a progress bar while
 * it loads. The page is loaded only in onCreateView, and loadPreview is empty, so the resume hook
 * does nothing; setUrl must be called before the view is created. The listener is told on every
 * progress step.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridavik.R;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.image.ImageFetcher;

public class EmbeddedHtmlPreviewFragment extends BasePreviewFragment {

	private WebView webView;
	private String urlToShow;
	private ProgressBar mProgressBarWeb;
    String htmlBody = "";
    ImageFetcher imageFetcher;

	/**
	 * The context and fname arguments are not used; only the listener and fetcher are stored.
	 */
	public static BasePreviewFragment instantiate(Context context, String fname, OnStateChangedListener listener, ImageFetcher fetcher){
		EmbeddedHtmlPreviewFragment d = new EmbeddedHtmlPreviewFragment();
		d.setOnStateChangedListener(listener);
		d.setImageFetcher(fetcher);
		return d;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.embedded_html_preview, container, false);
		webView = (WebView) contentView.findViewById(R.id.webview);
		mProgressBarWeb = (ProgressBar) contentView.findViewById(R.id.progressweb);
		urlToShow = "";
		// An empty WebViewClient makes links open inside this WebView.
		webView.setWebViewClient(new WebViewClient() {
		});
		showWebProgressBar();
					
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				mProgressBarWeb.setVisibility(View.VISIBLE);
				updateWebProgressBar(progress);
				if (progress == 100) {
					hideWebProgressBar();
				}
				// Fires on every progress step, not only at 100, with a null URL.
				if(stateListener!= null)
					stateListener.onPreviewLoadFinished(EmbeddedHtmlPreviewFragment.this, null);
			}
		});
		webView.loadUrl(urlToShow);
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);	
		// Loads the stored URL, after passing it through NetworkManager.resolveUrl.
		webView.loadUrl(NetworkManager.resolveUrl(url));
        return contentView;
	}

	public void showWebProgressBar() {
		mProgressBarWeb.setVisibility(View.VISIBLE);
		mProgressBarWeb.setProgress(0);
		ThemeHelper.getAdditionalThemeParameters();
		// getActivity() must be non-null here; it is called from onCreateView.
		mProgressBarWeb.setProgressDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.progressbar_horizontal));
	}

	public void hideWebProgressBar() {
		mProgressBarWeb.setVisibility(View.GONE);
	}

	private void updateWebProgressBar(int progresspercent) {
		mProgressBarWeb.setProgress(progresspercent);
	}

	@Override
	public void onDestroyView() {
		// Frees the WebView's resources before the view is torn down.
		webView.destroy();
		super.onDestroyView();
	}

	@Override
    public void loadPreview(String url) {
    }
}
