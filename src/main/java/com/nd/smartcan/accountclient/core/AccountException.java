/*
 * Checked exception carrying an HTTP Status and the server's ExtraErrorInfo, plus a business Code
 * derived from that info, so callers can branch on the code; printStackTrace writes the status and
 * code to standard output before the usual trace.
 */
package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.core.restful.ExtraErrorInfo;
import com.nd.smartcan.core.restful.Status;

public final class AccountException extends Exception
{
    private static final long serialVersionUID = -1742634269292602997L;
    
    public ExtraErrorInfo getErrorInfo()
    {
        return this.mErrorInfo;
    }
    
	public AccountException ( Status status, ExtraErrorInfo errorInfo )
	{
		this.mStatus = status;
		this.mErrorInfo = errorInfo;
		// Code.valueOf turns a null errorInfo into NONE_CODE and never returns null, so getCode
		// always has a value.
		this.mCode = Code.valueOf(errorInfo);
	}

	private Status mStatus;
	private ExtraErrorInfo mErrorInfo;
	private Code mCode;

	public Code getCode()
	{
		return mCode;
	}
	
	public Status getStatus()
	{
		return mStatus;
	}
	
	public String getErrorMessage()
	{
	    // Without error info, a fixed fallback text is returned instead of a server message.
	    return mErrorInfo == null ? "网络不可用" : mErrorInfo.getMessage();
	}
	
	@Override
	public void printStackTrace()
	{
	    if (mStatus != null)
	    {
    		System.out.println(String.format("http status : %d , description : %s", 
    		        mStatus.getCode(), mStatus.getDescription()));
	    }
		if (mCode != null)
		{
			System.out.println(String.format("business error code : %s , description : %s", 
			        mCode.getCode(), mCode.getDescription()));
		}
		
		super.printStackTrace();
	}
}
