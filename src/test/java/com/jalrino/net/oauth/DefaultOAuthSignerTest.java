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

	/**
	 * The request, keys, nonce and time of the OAuth 1.0a signing example in Twitter's API
	 * documentation; its HMAC-SHA1 signature over the base string built by the rules is
	 * hCtSmYh+iHYCEqBWrE7C7hYmtUk=.
	 */
	@Test
	public void signsAsTheOAuthRulesAsk() {
		DefaultOAuthSigner signer = new DefaultOAuthSigner("xvz1evFS4wEEPTGEFPHBog", "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw") {
			@Override
			protected String nonce() {
				return "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg";
			}

			@Override
			protected long timestamp() {
				return 1318622958L;
			}
		};
		TwitterAccount client = new TwitterAccount();
		client.setOAUTHCredentials("370773112-GmHxMAgYyLbNEtIKZeRNFsMKPR9EyMZeS9weJAEb", "LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE");
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("status", "Hello Ladies + Gentlemen, a signed OAuth request!");
		params.put("include_entities", "true");

		String header = signer.authorize("POST", "https://api.twitter.com/1.1/statuses/update.json", params, client);

		assertTrue(header, header.startsWith("OAuth "));
		assertTrue(header, header.contains("oauth_signature=\"hCtSmYh%2BiHYCEqBWrE7C7hYmtUk%3D\""));
		assertTrue(header, header.contains("oauth_token=\"370773112-GmHxMAgYyLbNEtIKZeRNFsMKPR9EyMZeS9weJAEb\""));
		assertTrue(header, !header.contains("status="));
	}
}
