package com.jalrino.net.oauth;

import static org.junit.Assert.assertTrue;

import com.bridavik.model.twitter.TwitterAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DefaultOAuthSignerTest {

	/** A signer with the keys, nonce and time of the OAuth 1.0a signing example in Twitter's API documentation. */
	private static DefaultOAuthSigner exampleSigner() {
		return new DefaultOAuthSigner("xvz1evFS4wEEPTGEFPHBog", "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw") {
			@Override
			protected String nonce() {
				return "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg";
			}

			@Override
			protected long timestamp() {
				return 1318622958L;
			}
		};
	}

	/**
	 * The request of that example; its HMAC-SHA1 signature over the base string built by the rules
	 * is hCtSmYh+iHYCEqBWrE7C7hYmtUk=.
	 */
	@Test
	public void signsAsTheOAuthRulesAsk() {
		TwitterAccount client = new TwitterAccount();
		client.setOAUTHCredentials("370773112-GmHxMAgYyLbNEtIKZeRNFsMKPR9EyMZeS9weJAEb", "LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE");
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("status", "Hello Ladies + Gentlemen, a signed OAuth request!");
		params.put("include_entities", "true");

		String header = exampleSigner().authorize("POST", "https://api.twitter.com/1.1/statuses/update.json", params, client);

		assertTrue(header, header.startsWith("OAuth "));
		assertTrue(header, header.contains("oauth_signature=\"hCtSmYh%2BiHYCEqBWrE7C7hYmtUk%3D\""));
		assertTrue(header, header.contains("oauth_token=\"370773112-GmHxMAgYyLbNEtIKZeRNFsMKPR9EyMZeS9weJAEb\""));
		assertTrue(header, !header.contains("status="));
	}

	/**
	 * The request token call, with no token yet: oauth_callback goes in the header and is signed
	 * once. Base string, worked out by hand:
	 * POST&https%3A%2F%2Fapi.twitter.com%2Foauth%2Frequest_token&oauth_callback%3Dbridavik%253A%252F%252Foauth-callback
	 * %26oauth_consumer_key%3Dxvz1evFS4wEEPTGEFPHBog%26oauth_nonce%3DkYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg
	 * %26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1318622958%26oauth_version%3D1.0
	 * (one line), key "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw&"; its HMAC-SHA1 is SdvTeqWudXSy3p9ld9O47ycnKM8=.
	 */
	@Test
	public void signsTheCallbackOnceInTheHeader() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_callback", RequestTokenActivity.CALLBACK_URL);

		String header = exampleSigner().authorize("POST", "https://api.twitter.com/oauth/request_token", params, null);

		assertTrue(header, header.contains("oauth_signature=\"SdvTeqWudXSy3p9ld9O47ycnKM8%3D\""));
		assertTrue(header, header.contains("oauth_callback=\"bridavik%3A%2F%2Foauth-callback\""));
		assertTrue(header, !header.contains("oauth_token="));
	}
}
