package com.nd.smartcan.frame.commonUpFile.Bean;

/**
 * The upload of data from a stream, which is never stored to be uploaded later.
 */
public class InputStreamDataTask extends BaseWantUpDataTask {
}
