/*
 * Serializable holder for a MAC session: access token, refresh token, MAC key and algorithm,
 * expiry, and a current time. It has LoginResult's token fields but no user id and no parser, so
 * it is filled only through its setters.
 */
package com.nd.smartcan.accountclient.core;

import java.io.Serializable;
import java.util.Date;

/**
 * MAC 令牌：ACCESS_TOKEN、MAC KEY、MAC 算法，以及过期时间和刷新令牌。
 */

public final class MacToken implements Serializable 
{
    /**
     * A fixed value keeps serialized tokens readable after compatible changes to this class.
     */
    private static final long serialVersionUID = -7536578001020150468L;

    public MacToken()
    {
    }

    private String mStrAccessToken;

    public String getAccessToken() 
    {
        return mStrAccessToken;
    }

    public void setAccessToken(String strAccessToken) 
    {
        this.mStrAccessToken = strAccessToken;
    }

    /**
     * Dates are kept by reference; later changes to a passed or returned Date change this token.
     */
    private Date mExpireAt;

    public Date getExpireAt() 
    {
        return mExpireAt;
    }

    public void setExpireAt(Date expireAt) 
    {
        this.mExpireAt = expireAt;
    }

    private String mStrRefreshToken;

    public String getRefreshToken() 
    {
        return mStrRefreshToken;
    }

    public void setRefreshToken(String strRefreshToken) 
    {
        this.mStrRefreshToken = strRefreshToken;
    }

    private String mStrMacKey;

    public String getMacKey() 
    {
        return mStrMacKey;
    }

    public void setMacKey(String strMacKey) 
    {
        this.mStrMacKey = strMacKey;
    }

    private String mStrMacAlgorithm;

    public String getMacAlgorithm() 
    {
        return mStrMacAlgorithm;
    }

    public void setMacAlgorithm(String strMacAlgorithm) 
    {
        this.mStrMacAlgorithm = strMacAlgorithm;
    }

    /**
     * Nothing in this class sets it; it stays null until setCurrentTime is called.
     */
    private Date mCurrentTime;

    public Date getCurrentTime() 
    {
        return mCurrentTime;
    }

    public void setCurrentTime(Date currentTime) 
    {
        this.mCurrentTime = currentTime;
    }

}
