package com.nd.smartcan.core.restful;

/**
 * Log output that LogHandler uses in place of Logger when set.
 */
public interface ILog {
    void e(String tag, String msg);

    void w(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);
}
