/*
 * Resource kinds with fixed int codes 0, 1 and 2, used as resType values.
 */
package com.nd.pad.icr.model.vr;

public enum VRResType {

	APK(0),
	PICTURE(1),
	VIDEO(2);
	
	private final int code;
	
	public int getCode() {
		return code;
	}

	VRResType(int code) {
		this.code = code;
	}
}
