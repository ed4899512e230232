/*
 * Checked exception that pairs an ErrorCode with the exception that caused it, keeping the cause
 * both as the superclass cause and in its own field.
 */
package com.nd.pad.icr.exception;

public class IcrException extends Exception {

	private static final long serialVersionUID = -9076648334471806948L;

	private ErrorCode errorCode;

	private Exception exception;
	
	public IcrException(ErrorCode errorCode, Exception e) {
		super(e);
		this.exception = e;
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	

	/**
	 * Returns the wrapped cause's message, not text built from the error code.
	 */
	public String getMessage() {

		return exception.getMessage();
	}

}
