package com.solronex.net.oauth;

import javax.crypto.spec.SecretKeySpec;

/**
 * A party whose requests are signed with OAuth 1.0a: its access token and secret, and the HMAC key
 * made from them, kept so it is built once.
 */
public interface OauthClient {

	String getOAUTHToken();

	String getOAUTHSecret();

	SecretKeySpec getSecretKeySpec();

	void setSecretKeySpec(SecretKeySpec secretKeySpec);
}
