/*
 * Provides a thin string-based front to RestDaoByUri. Each method builds the request URI,
 * optionally appending "/" and the guid, turns the JSON parameter text into a map, and asks for a
 * String response. get leaves the uri alone when guid is empty, while put, patch and delete always
 * append the guid. post sends data unchanged, and patch parses its body into a map first.
 */
package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.frame.exception.DaoException;

/**
 * JSDao
 * <p/>
 * <p>Title: JSRestDao.java</p>
 */
public class JSRestDao implements IJSHttpBaseDao {

    private static final String TAG = "JSRestDao";
    private static final String BACK_SLAH = "/";

    /**
     * Anonymous subclass whose resource URI is empty, so every request uses the uri built by each
     * method.
     */
    private RestDaoByUri<String> daoHandler = null;

    public JSRestDao() {
        daoHandler = new RestDaoByUri<String>() {
            @Override
            protected String getResourceUri() {
                return "";
            }
        };

    }

    @Override
    public String get(String uri, String guid, String param) throws DaoException {

        // Example: uri "users" with guid "42" gives "users/42"; an empty guid gives "users".
        String apiUrl = (TextUtils.isEmpty(guid)) ? uri : (uri + BACK_SLAH + guid);
        return daoHandler.getByUri(apiUrl, ClientResourceUtils.turnJsonStringToMap(param), String.class);
    }

    @Override
    public String post(String uri, String param, String data) throws DaoException {
        return daoHandler.postByUri(uri, data, ClientResourceUtils.turnJsonStringToMap(param), String.class);
    }

    @Override
    public String put(String uri, String guid, String param, String data) throws DaoException {
        // The guid is appended unconditionally, so an empty guid leaves a trailing slash, as in
        // "users/".
        String apiUrl = uri + BACK_SLAH + guid;
        return daoHandler.putByUri(apiUrl, data, ClientResourceUtils.turnJsonStringToMap(param), String.class);
    }

    @Override
    public String patch(String uri, String guid, String param, String data) throws DaoException {
        String apiUrl = uri + BACK_SLAH + guid;
        // Unlike post and put, the body text is parsed into a map before sending.
        return daoHandler.patchByUri(apiUrl, ClientResourceUtils.turnJsonStringToMap(data), ClientResourceUtils.turnJsonStringToMap(param), String.class);
    }

    @Override
    public String delete(String uri, String guid, String param) throws DaoException {
        String apiUrl = uri + BACK_SLAH + guid;
        return daoHandler.deleteByUri(apiUrl, ClientResourceUtils.turnJsonStringToMap(param), String.class);
    }


}
