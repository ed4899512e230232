package com.nd.vrstore.signaturesdk.internal;

/**
 * Where the signing server is: SignatureDao asks {@code <baseUrl>/visitor/vrfile}.
 */
public final class SignatureConfig {

	private static String baseUrl;

	private SignatureConfig() {
	}

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}
}
