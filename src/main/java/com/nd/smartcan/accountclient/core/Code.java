/*
 * Represents a business error as a code string plus a description, with shared instances for a
 * fixed set of known codes. valueOf turns an error payload into one of those instances by matching
 * its code string, and builds a fresh instance when nothing matches. Because unmatched codes
 * produce new objects, callers should compare Codes with equals, which looks only at the code
 * string, rather than by reference.
 */
package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.core.restful.ExtraErrorInfo;

public final class Code 
{
	/**
	 * Returned for a null error payload, and the only constant without a prefix in its code. Every
	 * other constant uses a "UC/" or "WAF/" prefixed code and the bare name as its description.
	 */
	public static final Code NONE_CODE = new Code( "NO_CODE", "NO_ERROR_INFO" );
	public static final Code SMS_SEND_FAILURE = new Code( "UC/SMS_SEND_FAILURE", "SMS_SEND_FAILURE" );
	public static final Code PHONE_HAS_REGISTER = new Code( "UC/PHONE_HAS_REGISTER", "PHONE_HAS_REGISTER" );
	public static final Code SMS_EXPIRED = new Code( "UC/SMS_EXPIRED", "SMS_EXPIRED" );
	public static final Code SMS_INVALID = new Code( "UC/SMS_INVALID", "SMS_INVALID" );
	public static final Code ACCOUNT_NOT_EXIST = new Code( "UC/ACCOUNT_NOT_EXIST", "ACCOUNT_NOT_EXIST" );
	public static final Code PASSWORD_NOT_CORRECT = new Code( "UC/PASSWORD_NOT_CORRECT", "PASSWORD_NOT_CORRECT" );
	public static final Code NONCE_INVALID = new Code( "UC/NONCE_INVALID", "NONCE_INVALID" );
	public static final Code AUTH_INVALID_TOKEN = new Code( "UC/AUTH_INVALID_TOKEN", "AUTH_INVALID_TOKEN" );
	public static final Code AUTH_TOKEN_EXPIRED = new Code( "UC/AUTH_TOKEN_EXPIRED", "AUTH_TOKEN_EXPIRED" );
	public static final Code AUTH_INVALID_TIMESTAMP = new Code( "UC/AUTH_INVALID_TIMESTAMP", "AUTH_INVALID_TIMESTAMP" );
	public static final Code MAC_SIGN_INVALID = new Code( "UC/MAC_SIGN_INVALID", "MAC_SIGN_INVALID" );
	public static final Code PASSWORD_INVALID = new Code( "UC/PASSWORD_INVALID", "PASSWORD_INVALID" );
	public static final Code REQUIRE_ARGUMENT = new Code( "UC/REQUIRE_ARGUMENT", "REQUIRE_ARGUMENT" );
	public static final Code INVALID_ARGUMENT = new Code( "UC/INVALID_ARGUMENT", "INVALID_ARGUMENT" );
	public static final Code USER_NOT_EXIST = new Code( "UC/USER_NOT_EXIST", "USER_NOT_EXIST" );
	public static final Code SMS_TYPE_INVALID = new Code( "UC/SMS_TYPE_INVALID", "SMS_TYPE_INVALID" );
	public static final Code ORG_NOT_EXIST = new Code( "UC/ORG_NOT_EXIST", "ORG_NOT_EXIST" );
	public static final Code PHONE_NUMBER_FORMAT_INVALID = new Code( "UC/PHONE_NUMBER_FORMAT_INVALID", "PHONE_NUMBER_FORMAT_INVALID" );
	public static final Code PASSWORD_SAME = new Code( "UC/PASSWORD_SAME", "PASSWORD_SAME" );
	public static final Code GUEST_ACCESS_DENIED = new Code( "WAF/GUEST_ACCESS_DENIED", "GUEST_ACCESS_DENIED" );

	/**
	 * Private, so instances come only from the constants or from valueOf.
	 */
	private Code( String code, String description )
	{
		this.mCode = code;
		this.mDescription = description;
	}

	public static Code valueOf( ExtraErrorInfo errorInfo )
	{
	    // Never returns null. It checks the payload's code against each constant in the order
	    // written and returns the first shared instance that matches. For example, code
	    // "UC/SMS_EXPIRED" yields SMS_EXPIRED itself, while an unknown code "UC/OTHER" with
	    // message m yields new Code("UC/OTHER", m), whose description is the server message. A
	    // constant added above also needs a branch here, or matching payloads keep producing fresh
	    // instances.
	    return errorInfo == null 
	            ? NONE_CODE
	            : (errorInfo.getCode().equals( SMS_SEND_FAILURE.getCode() )
			    	? SMS_SEND_FAILURE
			    	: ( errorInfo.getCode().equals( PHONE_HAS_REGISTER.getCode() )
			    		? PHONE_HAS_REGISTER
			    		: ( errorInfo.getCode().equals( SMS_EXPIRED.getCode() )
			    			? SMS_EXPIRED
			    			: ( errorInfo.getCode().equals( SMS_INVALID.getCode() )
			    				? SMS_INVALID
			    				: ( errorInfo.getCode().equals( ACCOUNT_NOT_EXIST.getCode() )
			    					? ACCOUNT_NOT_EXIST
			    					: ( errorInfo.getCode().equals( PASSWORD_NOT_CORRECT.getCode() )
			    						? PASSWORD_NOT_CORRECT
			    						: ( errorInfo.getCode().equals( NONCE_INVALID.getCode() )
			    							? NONCE_INVALID
			    							: ( errorInfo.getCode().equals( AUTH_INVALID_TOKEN.getCode() )
			    								? AUTH_INVALID_TOKEN
			    								: ( errorInfo.getCode().equals( AUTH_TOKEN_EXPIRED.getCode() )
			    									? AUTH_TOKEN_EXPIRED
			    									: ( errorInfo.getCode().equals( AUTH_INVALID_TIMESTAMP.getCode() )
			    										? AUTH_INVALID_TIMESTAMP
			    										: ( errorInfo.getCode().equals( MAC_SIGN_INVALID.getCode() )
			    											? MAC_SIGN_INVALID
			    											: ( errorInfo.getCode().equals( PASSWORD_INVALID.getCode() )
			    												? PASSWORD_INVALID
			    												: ( errorInfo.getCode().equals( REQUIRE_ARGUMENT.getCode() )
			    													? REQUIRE_ARGUMENT
			    													: ( errorInfo.getCode().equals( INVALID_ARGUMENT.getCode() )
			    														? INVALID_ARGUMENT
			    														: ( errorInfo.getCode().equals( USER_NOT_EXIST.getCode() )
			    															? USER_NOT_EXIST
			    															: ( errorInfo.getCode().equals( SMS_TYPE_INVALID.getCode() )
			    																? SMS_TYPE_INVALID
			    																: ( errorInfo.getCode().equals( ORG_NOT_EXIST.getCode() )
			    																	? ORG_NOT_EXIST
			    																	: ( errorInfo.getCode().equals( PHONE_NUMBER_FORMAT_INVALID.getCode() )
			    																		? PHONE_NUMBER_FORMAT_INVALID
			    																		: ( errorInfo.getCode().equals( PASSWORD_SAME.getCode() )
			    																			? PASSWORD_SAME
			    																			: ( errorInfo.getCode().equals( GUEST_ACCESS_DENIED.getCode() )
			    																		    	? GUEST_ACCESS_DENIED
			    																		    	: new Code(errorInfo.getCode(), errorInfo.getMessage())
			    																			  )
			    																		  )
			    																	  )
			    																  )
			    															  )
			    														  )
			    													  )
			    												  )
				    										  )
			    										  )
			    									  )
			    								  )
			    							  )
			    						  )
			    					  )
			    				  )
			    			  )
			    		  )
			    )
		  );
	}

	/**
	 * Assigned by the constructor, which replaces this empty default.
	 */
	private String mCode = "";
	public String getCode()
	{
		return this.mCode;
	}
	
	private String mDescription = "";
	public String getDescription()
	{
		return this.mDescription;
	}

	/**
	 * Compares code strings only. Two Codes with the same code but different descriptions, such as
	 * a constant and a fresh instance from valueOf, are equal.
	 */
	public boolean equals( Code code )
	{
		return this.mCode.equals( code.mCode );
	}
}
