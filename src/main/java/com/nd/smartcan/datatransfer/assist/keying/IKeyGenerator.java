package com.nd.smartcan.datatransfer.assist.keying;

/**
 * Builds the key that names one transfer task.
 */
public interface IKeyGenerator {
    String generate(String url, String path, boolean isDownFile);
}
