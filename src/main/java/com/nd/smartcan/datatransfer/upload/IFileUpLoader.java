package com.nd.smartcan.datatransfer.upload;

/**
 * Uploader a transfer task may carry; the engine hands it to the data processor, which does the
 * upload itself.
 */
public interface IFileUpLoader {
}
