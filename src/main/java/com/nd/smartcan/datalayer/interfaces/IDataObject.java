package com.nd.smartcan.datalayer.interfaces;

import java.util.Map;

/**
 * One row of a data-layer result.
 */
public interface IDataObject {
    Map<String, Object> resultMap();
}
