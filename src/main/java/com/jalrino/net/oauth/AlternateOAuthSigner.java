package com.jalrino.net.oauth;

import com.solronex.net.oauth.OauthClient;

import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth signing with the app's second consumer key, for the calls made on the sync path. Its key
 * differs from the default one, so the key a client keeps is not used.
 */
public class AlternateOAuthSigner extends DefaultOAuthSigner {

	private static final String CONSUMER_KEY = "YOUR_TWITTER_ALTERNATE_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_ALTERNATE_CONSUMER_SECRET";

	public AlternateOAuthSigner() {
		super(CONSUMER_KEY, CONSUMER_SECRET);
	}

	@Override
	protected SecretKeySpec key(OauthClient client) {
		return super.key(client == null ? null : new TokenOnly(client));
	}

	/** The client's token and secret, without the key it keeps. */
	private static final class TokenOnly implements OauthClient {
		private final OauthClient client;

		TokenOnly(OauthClient client) {
			this.client = client;
		}

		@Override
		public String getOAUTHToken() {
			return client.getOAUTHToken();
		}

		@Override
		public String getOAUTHSecret() {
			return client.getOAUTHSecret();
		}

		@Override
		public SecretKeySpec getSecretKeySpec() {
			return null;
		}

		@Override
		public void setSecretKeySpec(SecretKeySpec secretKeySpec) {
		}
	}
}
