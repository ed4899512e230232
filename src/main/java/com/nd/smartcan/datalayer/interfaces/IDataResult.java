package com.nd.smartcan.datalayer.interfaces;

import java.util.List;
import java.util.Map;

/**
 * The rows of a data source with a cursor: next() moves to the following row; before the first
 * next() the row read is the first one.
 */
public interface IDataResult {
    boolean next();

    Map<String, Object> resultDictionary();

    <T> T getPojo(Class<T> type);

    List<IDataObject> allItems();

    Map<String, Object> getGlobal();

    boolean isPointerAtBegin();
}
