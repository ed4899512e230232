/*
 * Parses the server-time response body into a Date. The converter reads one top-level JSON object
 * with Jackson's streaming parser and stores the server_time field in a temporary
 * GetServerTimeResult. It hands back only that Date; toJson just returns null.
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

public final class GetServerTimeResult 
{
	private static final String TAG = "GetServerTimeResult";
	
	public GetServerTimeResult()
    {
    }
	
	private Date serverTime;
	
	public Date getServerTime()
    {
        return serverTime;
    }
	
	public static final class GetServerTimeConverter implements IJsonConverter
	{
		@Override
		public String toJson( Object obj )
		{
			return null;
		}

		@Override
		public Object toObject( String jsonXml )
		{
			GetServerTimeResult result = null;
			
			if ( null == jsonXml || jsonXml.isEmpty() )
			{
				return null;
			}
			
			JsonFactory jsonFactory = new JsonFactory();
			try ( JsonParser jsonParser = jsonFactory.createJsonParser( jsonXml ) )
			{
				// A body whose first token is not an object, such as an array or a bare value,
				// yields null.
				if ( jsonParser.nextToken() != JsonToken.START_OBJECT )
				{
					jsonParser.close();
					return result;
				}
				
				result = new GetServerTimeResult();
				
				while ( jsonParser.nextToken() != JsonToken.END_OBJECT )
				{
					String fieldName = jsonParser.getCurrentName();
					// Moves from the field name to its value. For an unknown field, skipChildren
					// then skips a nested object or array, and does nothing for a scalar.
					jsonParser.nextToken();
					
					if ( "server_time".equals( fieldName ) )
					{
						String strDate = jsonParser.getText();
						// Text that does not fit this pattern, with milliseconds and a numeric
						// zone offset, throws ParseException and leads to a null result.
						SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
						result.serverTime = sdf.parse( strDate );
					}
					else
					{
						jsonParser.skipChildren();
					}
				}
				
				jsonParser.close();
			} 
			catch (JsonParseException e) 
			{
			    Logger.w(TAG, e.getMessage());
			    // a partly parsed result is discarded
			    result = null;
			} 
			catch (IOException e) 
			{
			    Logger.w(TAG, e.getMessage());
			    result = null;
			} 
			catch (ParseException e)
            {
                Logger.w(TAG, e.getMessage());
                result = null;
            }

			// Returns the Date itself, not the holder. The result is null when server_time was
			// absent or any caught parse error occurred.
			return result == null ? null : result.getServerTime();
		}
	}
}
