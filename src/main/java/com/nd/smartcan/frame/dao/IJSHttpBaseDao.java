package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

/**
 * REST calls with string arguments and results, for a JS bridge: param is a JSON object of the
 * uri's arguments, data the request body.
 */
public interface IJSHttpBaseDao {
    String get(String uri, String guid, String param) throws DaoException;

    String post(String uri, String param, String data) throws DaoException;

    String put(String uri, String guid, String param, String data) throws DaoException;

    String patch(String uri, String guid, String param, String data) throws DaoException;

    String delete(String uri, String guid, String param) throws DaoException;
}
