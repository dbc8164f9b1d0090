package com.jalrino.net.oauth;

import com.solronex.net.oauth.OauthClient;

import java.util.Map;

/**
 * Signs requests with OAuth 1.0a (HMAC-SHA1) for a client's token.
 */
public interface OAuthSigner {

	/**
	 * The value of the Authorization header for a request.
	 *
	 * @param method GET or POST
	 * @param url the request URL without its query
	 * @param params the query and form parameters, not yet encoded; oauth_callback and
	 *        oauth_verifier, when given here, are signed and sent in the header
	 * @param client the token and secret to sign with, or null before a token exists
	 */
	String authorize(String method, String url, Map<String, String> params, OauthClient client);
}
