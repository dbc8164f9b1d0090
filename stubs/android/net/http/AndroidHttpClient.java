/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android platform (API 23): an
 * Apache HttpClient whose requests go through the app's address rewrite (NetworkManager.resolveUrl,
 * the server_url setting); only the members the app calls.
 */
package android.net.http;

import com.bridavik.net.NetworkManager;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.net.URI;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient(String userAgent) {
		getParams().setParameter("http.useragent", userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		if (request instanceof HttpRequestBase) {
			((HttpRequestBase) request).setURI(URI.create(NetworkManager.resolveUrl(request.getURI().toString())));
		}
		return super.execute(request);
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
