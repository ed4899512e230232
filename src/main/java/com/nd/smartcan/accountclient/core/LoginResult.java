/*
 * Holds the outcome of a login: user id, access and refresh tokens, MAC key and algorithm, expiry
 * and server time, plus an optional AccountException. LoginResultConverter fills these fields from
 * a JSON response body with Jackson's streaming parser, matching known field names and skipping
 * the rest. A null or empty body, or a JSON, I/O or date parse error, makes it return null instead
 * of a partial result. The converter never touches the exception field; it is set only through
 * setException.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.IJsonConverter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LoginResult
{
    private static final String TAG = "LoginResult";

    public LoginResult()
    {
    }
    
    private AccountException mException;
    public AccountException getException()
    {
        return mException;
    }
    public void setException(AccountException e)
    {
        this.mException = e;
    }
    
    /**
     * Stays 0 when the response has no user_id.
     */
    private long mlUid;
    public long getUid()
    {
        return mlUid;
    }
    public void setUid( long lUid )
    {
        this.mlUid = lUid;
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
     * Dates are stored by reference, so changing a Date after setting or getting it also changes
     * this result.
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
    
    private Date mServerTime;
    public Date getServerTime()
    {
        return mServerTime;
    }
    public void setServerTime(Date serverTime)
    {
        this.mServerTime = serverTime;
    }
    
	public static final class LoginResultConverter implements IJsonConverter
	{
		@Override
		public String toJson(Object obj)
		{
			return null;
		}
		
		@Override
		public Object toObject(String jsonXml)
		{
			LoginResult loginResult = null;
			if ( null == jsonXml || jsonXml.isEmpty() )
		    {
		        return null;
		    }
		    
		    JsonFactory jsonFactory = new JsonFactory();
		    try ( JsonParser jsonParser = jsonFactory.createJsonParser( jsonXml ) )
		    {
		        // A top-level value that is not an object yields null rather than an empty
		        // LoginResult.
		        if ( jsonParser.nextToken() != JsonToken.START_OBJECT )
		        {
		            jsonParser.close();
		            return loginResult;
		        }
		        
		        // Fields missing from the JSON keep their defaults: null for strings and dates,
		        // and 0 for the uid. A field repeated in the JSON keeps its last value.
		        loginResult = new LoginResult();
		        
		        while ( jsonParser.nextToken() != JsonToken.END_OBJECT )
		        {
		            String fieldName = jsonParser.getCurrentName();
		            jsonParser.nextToken();
		            
		            if ( fieldName.equals( "user_id" ) )
		            {
		                // getLongValue needs a JSON number within long range. Otherwise the parser
		                // throws, and the whole result becomes null.
		                loginResult.mlUid = jsonParser.getLongValue();
		            }
		            else if ( fieldName.equals( "access_token" ) )
		            {
		                loginResult.mStrAccessToken = jsonParser.getText();
		            }
		            else if ( fieldName.equals( "expires_at" ) )
		            {
		                String strDate = jsonParser.getText();
		                // Uses the same millisecond and numeric-offset pattern as server_time
		                // below. Text that does not match throws ParseException and discards the
		                // whole result.
		                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
		                loginResult.mExpireAt = sdf.parse( strDate );
		            }
		            else if ( fieldName.equals( "refresh_token" ) )
		            {
		                loginResult.mStrRefreshToken = jsonParser.getText();
		            }
		            else if ( fieldName.equals( "mac_key" ) )
		            {
		                loginResult.mStrMacKey = jsonParser.getText();
		            }
		            else if ( fieldName.equals( "mac_algorithm" ) )
		            {
		                loginResult.mStrMacAlgorithm = jsonParser.getText();
		            }
		            else if ( fieldName.equals( "server_time" ) )
		            {
		                String strDate = jsonParser.getText();
		                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
		                loginResult.mServerTime = sdf.parse( strDate );
		            }
		            else
		            {
		                // Skips the whole value of an unknown field, including nested objects or
		                // arrays, so the loop resumes at the next field name.
		                jsonParser.skipChildren();
		            }
		        }
		        
		        jsonParser.close();
		    } 
		    catch (JsonParseException e) 
		    {
		        // JsonParseException is a subclass of IOException, so this catch has to stay
		        // before the IOException one to be reachable.
		        Logger.w(TAG, e.getMessage());
		        // a partly parsed result is discarded
		        loginResult = null;
		    } 
		    catch (IOException e) 
		    {
		        Logger.w(TAG, e.getMessage());
		        loginResult = null;
		    } 
		    catch (ParseException e)
		    {
		        Logger.w(TAG, e.getMessage());
		        loginResult = null;
		    }

			return loginResult;
		}
	}
}
