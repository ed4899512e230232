/*
 * Implements every IDataProcessor hook as a no-op that returns null, so a data transfer pipeline
 * that uses it passes nothing on from the pre-execute, post-execute or processing steps.
 */
package com.nd.smartcan.frame.commonUpFile;

import com.nd.smartcan.datatransfer.listener.IDataProcessListenerForAdapter;
import com.nd.smartcan.datatransfer.process.IDataProcessor;

import java.util.Map;

public class CommonUpFileIDataProcessor implements IDataProcessor {
    @Override
    public Object onPreExecute() {
        return null;
    }

    @Override
    public Object onPostExecute(Object o) {
        return null;
    }

    @Override
    public Object processData(String s, String s1, IDataProcessListenerForAdapter iDataProcessListenerForAdapter, Object o, Map<String, Object> map, Object o1) {
        return null;
    }
}
