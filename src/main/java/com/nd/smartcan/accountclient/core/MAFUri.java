/*
 * Collects the account client's server address settings: configuration keys with "${...}"
 * placeholder values, API path segments, and base URLs per UCEnv. Each getter that takes a UCEnv
 * switches on env.getValue(), maps 0 to 5 to a fixed base URL, and returns the case 0 URL for null
 * or any other value. The no-argument getters pass UCEnv.Product. The deprecated arrays list the
 * same URLs in the same order as those switch cases.
 */
package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.accountclient.UCEnv;

import java.io.Serializable;

/**
 * (UC)URL包含
 */
public final class MAFUri implements Serializable
{
    private static final long serialVersionUID = 6066038404055442044L;

    // CS base url address 
    public static final String HTTP_CONFIG_KEY_CS_BASE_URL = "CSBaseUrl";
    /**
     * Each VALUE constant is its KEY wrapped as "${key}".
     */
    public static final String HTTP_CONFIG_VALUE_CS_BASE_URL = "${CSBaseUrl}";
          
    // CS session url address
    public static final String HTTP_CONFIG_KEY_CS_SESSION_URL = "CSSessionUrl";
    public static final String HTTP_CONFIG_VALUE_CS_SESSION_URL = "${CSSessionUrl}";
       
    // 基础服务器地址.
    /** UC服务器地址.*/
    public static final String HTTP_CONFIG_KEY_UC_BASE_URL = "UCBaseUrl";
    public static final String HTTP_CONFIG_VALUE_UC_BASE_URL = "${UCBaseUrl}";
    
    /** @Deprecated 为兼容而保留. */
	@Deprecated
    public static final String HTTP_CONFIG_KEY_BASE_URL = "UCBaseUrl";
    /**
     * Holds the same string as HTTP_CONFIG_VALUE_UC_BASE_URL, just as the key above matches
     * HTTP_CONFIG_KEY_UC_BASE_URL.
     */
    @Deprecated
    public static final String HTTP_CONFIG_VALUE_BASE_URL = "${UCBaseUrl}";
    
    public static final String CS_GET_PRO_URL = "http://cs-cdn.example/";
    
    /**
     * Private constructor: only the static members are meant to be used.
     */
    private MAFUri()
    {
    	
    }
    
    public static String getUcServerUrl()
    {
    	return MAFUri.getUcServerUrl(UCEnv.Product);
    }
    
    public static String getUcServerUrl(UCEnv env)
    {
    	String result = "";
    	
    	// A null env returns early with the same URL as case 0 and default.
    	if ( env == null )
    	{
    		result = "https://uc-api.example/";
    		return result;
    	}
    	
    	// Only values 0 to 5 have their own URL; a value such as 6 or -1 falls to default and gets
    	// the case 0 URL. Case 5 here uses HTTPS, while case 5 of the CS getters uses plain HTTP.
    	switch( env.getValue() )
    	{
    	case 0:
    		result = "https://uc-api.example/";
    		break;
    	case 1:
    		result = "http://uc-center.dev.example/";
    		break;
    	case 2:
			result = "http://uc-center.debug.example/";
			break;
    	case 3:
			result = "http://uc-center.qa.example/";
			break;
    	case 4:
			result = "http://uc-center.beta.example/";
			break;
    	case 5:
			result = "https://uc-aws.example/";
			break;
		default:
			result = "https://uc-api.example/";
			break;
		};
    	
    	return result;
    }
    
    public static String getCsSessionUrl()
    {
    	return MAFUri.getCsSessionUrl(UCEnv.Product);
    }
    
    /**
     * Same shape as getUcServerUrl: null and unlisted values both give the case 0 URL.
     */
    public static String getCsSessionUrl(UCEnv env)
    {
    	String result = "";
    	
    	if( env == null )
    	{
    		result = "http://cs-common.example/";
    		return result;
    	}
    	
    	switch ( env.getValue() )
    	{
		case 0:
			result = "http://cs-common.example/";
			break;
		case 1:
			result = "http://cs-common.dev.example/";
			break;
		case 2:
			result = "http://cs-common.debug.example/";
			break;
		case 3:
			result = "http://cs-common.qa.example/";
			break;
		case 4:
			result = "http://cs-common.beta.example/";
			break;
		case 5:
			result = "http://cs-common.aws.example/";
			break;
		default:
			result = "http://cs-common.example/";
			break;
		}
    	
    	return result;
    }
    
    public static String getCsBaseUrl()
    {
    	return MAFUri.getCsBaseUrl(UCEnv.Product);
    }
    
    public static String getCsBaseUrl(UCEnv env)
    {
    	String result = "";
    	
    	if ( env == null )
    	{
    		result = "http://cs.example/";
    		return result;
    	}
    	
    	switch ( env.getValue() )
    	{
		case 0:
			result = "http://cs.example/";
			break;
		case 1:
			result = "http://cs.dev.example/";
			break;
		case 2:
			result = "http://cs.debug.example/";
			break;
		case 3:
			result = "http://cs.qa.example/";
			break;
		case 4:
			result = "http://cs.beta.example/";
			break;
		case 5:
			result = "http://cs.aws.example/";
			break;
		default:
			result = "http://cs.example/";
			break;
		}
    	
    	return result;
    }
    
    /**
     * Version segments end with a slash; the API model names below do not.
     */
    public static final String UC_VERSION = "v0.93/";
    public static final String CS_VERSION = "v0.1/";
    
    public static final String API_MODEL_USER = "users";
    public static final String API_MODEL_SMS = "smses";
    public static final String API_MODEL_TOKEN = "tokens";
    public static final String API_MODEL_THIRD_TOKENS = "third_tokens";
    /**
     * Contains its own slash, so it spans two path segments.
     */
    public static final String API_MODEL_SERVER_TIME = "server/time";

    
	// indexed by UCEnv value
	@Deprecated
	public static final String[] UC_SERVER_URL = 
		{
			"https://uc-api.example/",
			"http://uc-center.dev.example/",
			"http://uc-center.debug.example/",
			"http://uc-center.qa.example/",
			"http://uc-center.beta.example/",
			"https://uc-aws.example/"
		};
	
	/**
	 * Index i matches case i of getCsSessionUrl. An index outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException instead of falling back to the case 0 URL.
	 */
	@Deprecated
	public static final String[] CS_SESSION_URL =
		{
			"http://cs-common.example/",
			"http://cs-common.dev.example/",
			"http://cs-common.debug.example/",
			"http://cs-common.qa.example/",
			"http://cs-common.beta.example/",
			"http://cs-common.aws.example/"
		};
	
	/**
	 * Same order as the getCsBaseUrl cases, but with no null or range fallback.
	 */
	@Deprecated
	public static final String[] CS_BASE_URL =
		{
			"http://cs.example/",
			"http://cs.dev.example/",
			"http://cs.debug.example/",
			"http://cs.qa.example/",
			"http://cs.beta.example/",
			"http://cs.aws.example/"
		};
    
 
}
