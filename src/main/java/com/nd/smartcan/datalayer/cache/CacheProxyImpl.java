/*
 * A concrete CacheProxy for JSON responses. The list comes from a top-level array, or from the
 * first list-valued entry of a top-level object. Global values are the object's non-list entries.
 * The error message, update tick and deleted items are read from the fixed keys "Msg",
 * "update_time" and "delete_items". CacheProxyFactory builds this class when no type is given.
 */
package com.nd.smartcan.datalayer.cache;

import android.util.Log;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheProxyImpl extends CacheProxy {

    private static final String TAG = "CacheProxyImpl";

    public CacheProxyImpl() {
    	super();
    }

    @Override
    protected List<Object> getListDataFromResponse() {

        List<Object> list = new ArrayList<Object>();

        Json2Std json2Std = httpClient().getJson2Std();
        if (json2Std.isMap()) {
            Map<String, Object> map = json2Std.getResultMap();
            
    	         // Only the first list found in the map's iteration order is used. For example,
    	         // {"items":[a,b],"total":2} yields [a,b], and any second list-valued key is
    	         // ignored.
    	         for(String key : map.keySet()){
            	Object o = map.get(key);
    	           if (o instanceof List<?>){	
                	list.addAll((List<?>)o);
                	Log.d(TAG, "getListDataFromResponse, add Key =" + key);
                	break;
                }
            }	
        } else {
            // A top-level array response is returned as it is, without copying into the new list.
            list = json2Std.getResultArray();
        }

        return list;
    }

    @Override
	protected Map<String, Object> getListGlobalFromResponse() {
    	Map<String, Object> global = new HashMap<String, Object>();
    	
    	Map<String, Object> map = mResponseJson;
    	
		// List values are skipped, so {"items":[a,b],"total":2} yields {"total":2}.
		for (String key : map.keySet()) {
			Object o = map.get(key);
			if (!(o instanceof List<?>)) {
				global.put(key, o);
			}
		}
		
		return global;
	}
    
    @Override
    protected String getDetailFromResponse() {
        return mHttpClient.getResponseString();
    }

    @Override
    protected String getErrorMsgFromResponse() {
        return MapHelper.getStringValueByKey(mResponseJson, "Msg", "");
    }

    @Override
    protected long getResponseTick() {
        // Returns 0 when "update_time" is missing.
        return MapHelper.getLongValueByKey(mResponseJson, "update_time", 0L);
    }

    @Override
    protected String getDeletedFromResponse() {
        return MapHelper.getStringValueByKey(mResponseJson, "delete_items", "");
    }
}
