/*
 * Fetches a device's signature record over REST, using the configured base URL plus
 * /visitor/vrfile as the resource address. fetchSignature builds a query template on it, fills it
 * with the device id, the URL-encoded device name and an org id of zero, sends the org name as a
 * header, and maps the GET response onto DeviceInfo2.
 */
package com.nd.vrstore.signaturesdk.server;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.frame.dao.RestDao;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.vrlog.Log;
import com.nd.vrstore.signaturesdk.internal.SignatureConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SignatureDao extends RestDao<DeviceInfo2>{

	@Override
	protected String getResourceUri() {
		return SignatureConfig.getBaseUrl() + "/visitor/vrfile";
	}
	
	public DeviceInfo2 fetchSignature(String deviceId, String deviceName, String orgName) throws DaoException{
		String baseUrl = getResourceUri();
		String url = baseUrl + "?device_id=${deviceId}&device_name=${deviceName}&orgId=${orgId}";
		try {
			// If encoding fails, the catch only prints the trace, so the raw name is bound
			// instead.
			deviceName = URLEncoder.encode(deviceName,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.info("get Sinature from :" + url);
		Map<String, Object> mapArg = new HashMap<String, Object>();
		// These keys match the ${...} placeholder names in url.
		mapArg.put("deviceId", deviceId);
		mapArg.put("deviceName", deviceName);
		mapArg.put("orgId", 0);
		ClientResource res = new ClientResource(url);
		res.bindArgument(mapArg);
		res.addHeader("orgname", orgName);

		DeviceInfo2 info;
		try {
			info = res.get(DeviceInfo2.class);
		}  catch (ResourceException ex) {
			// Request failures reach callers only as DaoException.
			throw new DaoException(ex);
		}
		return info;
	}

}
