package com.jalrino.net.oauth;

import android.util.Base64;

import com.solronex.net.oauth.OauthClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a signing (RFC 5849, HMAC-SHA1) with the app's consumer key.
 */
public class DefaultOAuthSigner implements OAuthSigner {

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private final String consumerKey;
	private final String consumerSecret;
	private final SecureRandom random = new SecureRandom();

	public DefaultOAuthSigner() {
		this(CONSUMER_KEY, CONSUMER_SECRET);
	}

	protected DefaultOAuthSigner(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	@Override
	public String authorize(String method, String url, Map<String, String> params, OauthClient client) {
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_nonce", nonce());
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(timestamp()));
		oauth.put("oauth_version", "1.0");
		String token = client == null ? null : client.getOAUTHToken();
		if (token != null && token.length() > 0) {
			oauth.put("oauth_token", token);
		}
		for (String name : new String[] {"oauth_callback", "oauth_verifier"}) {
			if (params != null && params.containsKey(name)) {
				oauth.put(name, params.get(name));
			}
		}

		TreeMap<String, String> all = new TreeMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				all.put(encode(e.getKey()), encode(e.getValue()));
			}
		}
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			all.put(encode(e.getKey()), encode(e.getValue()));
		}
		oauth.put("oauth_signature", signature(baseString(method, url, all), key(client)));

		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (header.length() > 6) {
				header.append(", ");
			}
			header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * The signature base string: the method, the URL and the sorted, encoded parameters, each
	 * part encoded and joined with '&'.
	 */
	static String baseString(String method, String url, TreeMap<String, String> encodedParams) {
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : encodedParams.entrySet()) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(e.getKey()).append('=').append(e.getValue());
		}
		return method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
	}

	/**
	 * The HMAC-SHA1 key: the consumer secret and the token secret, encoded and joined with '&'. A
	 * client keeps the key it was given, so it is built once.
	 */
	protected SecretKeySpec key(OauthClient client) {
		String tokenSecret = client == null || client.getOAUTHSecret() == null ? "" : client.getOAUTHSecret();
		if (client != null && client.getSecretKeySpec() != null) {
			return client.getSecretKeySpec();
		}
		SecretKeySpec key = new SecretKeySpec(bytes(encode(consumerSecret) + "&" + encode(tokenSecret)), "HmacSHA1");
		if (client != null) {
			client.setSecretKeySpec(key);
		}
		return key;
	}

	static String signature(String baseString, SecretKeySpec key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			return Base64.encodeToString(mac.doFinal(bytes(baseString)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	protected String nonce() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	protected long timestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/** Percent-encoding as RFC 3986 asks: only letters, digits and -._~ stay as they are. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
