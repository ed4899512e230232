package com.nd.smartcan.datatransfer;

import com.nd.smartcan.datatransfer.SelfException.DuplicateTaskException;
import com.nd.smartcan.datatransfer.assist.keying.DefaultKeyGenerator;
import com.nd.smartcan.datatransfer.assist.keying.IKeyGenerator;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;

/**
 * Entry point of the transfer engine: initialised once with a configuration, then takes download
 * and upload tasks and stop orders by task key.
 */
public class DataTransfer {

    private static volatile DataTransfer instance;
    private static final IKeyGenerator KEY_GENERATOR = new DefaultKeyGenerator();

    private volatile DataTransferEngine engine;

    public static DataTransfer getInstance() {
        if (instance == null) {
            synchronized (DataTransfer.class) {
                if (instance == null) {
                    instance = new DataTransfer();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first configuration is taken.
     */
    public synchronized void init(DataTransferConfiguration configuration) {
        if (engine == null) {
            engine = new DataTransferEngine(configuration);
        }
    }

    public boolean isInited() {
        return engine != null;
    }

    /**
     * Downloads remoteUrl into localFilePath and returns the task key.
     *
     * @throws DuplicateTaskException when the same download is still running
     */
    public String downFile(String remoteUrl, String localFilePath, DataProcessOptions options,
                           IDataProcessListener listener) throws DuplicateTaskException {
        String key = KEY_GENERATOR.generate(remoteUrl, localFilePath, true);
        engine.submit(new DataTransferTask(engine,
                new DataProcessInfo(key, remoteUrl, localFilePath, true, options, listener)));
        return key;
    }

    /**
     * Uploads localFilePath to remoteUrl and returns the task key.
     *
     * @throws DuplicateTaskException when the same upload is still running
     */
    public String upFile(String remoteUrl, String localFilePath, DataProcessOptions options,
                         IDataProcessListener listener) throws DuplicateTaskException {
        String key = KEY_GENERATOR.generate(remoteUrl, localFilePath, false);
        engine.submit(new DataTransferTask(engine,
                new DataProcessInfo(key, remoteUrl, localFilePath, false, options, listener)));
        return key;
    }

    public void stop(String key) {
        if (engine != null) {
            engine.stop(key);
        }
    }
}
