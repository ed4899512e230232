package com.nd.vrstore.signaturesdk.internal;

/**
 * Progress of SignatureLauncher.sign, called on the signing thread before sign returns.
 */
public interface SignatureListener {

	void onStart();

	void onStep(int step);

	/** @param destPath the signed copy of the APK */
	void onComplete(String destPath);

	void onError(int errCode, String errMessage);
}
