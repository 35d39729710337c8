package com.solrafen.snappii.network.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Developer-authenticated Cognito identity: the backend's getAmazonToken reply
 * {"identityId": "...", "token": "..."} gives the identity id and the OpenID token that the
 * credentials provider exchanges for the authenticated role's credentials.
 */
class SnappiiCognitoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
	private static final String PROVIDER_NAME = "cognito-identity.amazonaws.com";
	private final AmazonConfigurationProvider configurationProvider;

	SnappiiCognitoIdentityProvider(AmazonConfigurationProvider configurationProvider) {
		// No account or identity pool id is passed; the identity id and token come only from the
		// backend reply.
		super(null, null);
		this.configurationProvider = configurationProvider;
	}

	@Override
	public String getProviderName() {
		return PROVIDER_NAME;
	}

	/**
	 * Only the authenticated role exists, so the identity always counts as authenticated.
	 */
	@Override
	public boolean isAuthenticated() {
		return true;
	}

	@Override
	public String refresh() {
		try {
			// A reply that is not a JSON object throws a runtime exception, which the catch below
			// wraps.
			JsonObject reply = new JsonParser().parse(configurationProvider.requestAmazonToken()).getAsJsonObject();
			JsonElement identityId = reply.get("identityId");
			JsonElement token = reply.get("token");
			if (identityId == null || token == null) {
				throw new AmazonClientException("Unexpected Amazon token reply");
			}
			// Stores the identity id and token for the credentials provider before the token is
			// returned.
			update(identityId.getAsString(), token.getAsString());
			return token.getAsString();
		} catch (IOException | RuntimeException e) {
			// AmazonClientException is a RuntimeException, so the one thrown above lands here and
			// is passed on unwrapped.
			if (e instanceof AmazonClientException) {
				throw (AmazonClientException) e;
			}
			throw new AmazonClientException("Cannot get Amazon token", e);
		}
	}

	@Override
	public String getIdentityId() {
		// Only the first call fetches a token; later calls reuse the stored id.
		if (identityId == null) {
			refresh();
		}
		return identityId;
	}
}
