/*
 * Checked exception that carries a Status and optional ExtraErrorInfo; getMessage prefers the
 * extra info's message over the status description, and createJsonConvertException builds the 422
 * form used for JSON failures.
 */
package com.nd.smartcan.core.restful;

/**
 * 资源层异常, 用来包装资源操作时的相关异常.
 */
public final class ResourceException extends Exception {
	private static final long serialVersionUID = 1L;

	private Status mStatus;
	private ExtraErrorInfo mExtraErrorInfo;

	public ResourceException(Status aStatus) {
		mStatus = aStatus;
	}

	public Status getStatus() {
		return mStatus;
	}

	public ExtraErrorInfo getExtraErrorInfo() {
		return mExtraErrorInfo;
	}

	public void setExtraErrorInfo(ExtraErrorInfo extraErrorInfo) {
		mExtraErrorInfo = extraErrorInfo;
	}

	@Override
	public String getMessage() {
		String sDescription = mStatus.getDescription();
		if (sDescription == null) {
			sDescription = "";
		}
		
		/* 有附加错误信息时使用其消息 */
		if (mExtraErrorInfo != null) {
			// When extra info is set, whatever its message returns replaces the status
			// description.
			sDescription = mExtraErrorInfo.getMessage();
		} 
		
		return sDescription;
	}
	
	static ResourceException createJsonConvertException(String aJsonStr, Throwable aException) {
		// A new Status is built rather than the shared constant being reused, because
		// setDescription below would otherwise change CLIENT_ERROR_UNPROCESSABLE_ENTITY for every
		// caller.
		Status status = new Status(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode());
		do {
			if (aJsonStr == null || aJsonStr.length() <= 0) {
				break;
			}
			// As constructed, the constant's description is empty, so input {x yields "  response
			// content: {x".
			status.setDescription(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getDescription() + "  response content: " + aJsonStr);
		} while (false);
		final ResourceException re = new ResourceException(status);
		if (aException != null) {
			re.initCause(aException);
		}
		return re;
	}
}
