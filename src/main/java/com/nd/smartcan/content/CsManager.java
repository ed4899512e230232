package com.nd.smartcan.content;

import android.net.Uri;

import com.nd.smartcan.content.dao.GetDownHostDao;
import com.nd.smartcan.content.model.Host;
import com.nd.smartcan.core.restful.ClientResource;

/**
 * Download addresses of the content service, on the base URL bound as CSBaseUrl. initialize()
 * asks the service for its download hosts in the background; once one of them answers, download
 * addresses go to it (the default route first, then the proxy).
 */
public final class CsManager {

    /** The thumbnail sizes the service makes of a picture. */
    public enum CS_FILE_SIZE {
        SIZE_80(80), SIZE_120(120), SIZE_160(160), SIZE_240(240), SIZE_320(320), SIZE_480(480), SIZE_640(640),
        SIZE_960(960);

        private final int mSize;

        CS_FILE_SIZE(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }
    }

    private static volatile String sDownloadHost;

    private CsManager() {
    }

    public static void initialize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetDownHostDao dao = new GetDownHostDao();
                Host host = dao.getHost();
                String download = host.getDefaultData().getDownload();
                if (!dao.isHttpOk(download)) {
                    download = host.getProxyData().getDownload();
                }
                sDownloadHost = dao.isHttpOk(download) ? download : null;
            }
        }).start();
    }

    public static String getDownCsUrlByRangeDen(String dentryId) {
        return getDownCsUrlByRangeDen(dentryId, null, null);
    }

    /**
     * @param size    the thumbnail wanted, or null for the file itself
     * @param session the session a private dentry is read under, or null
     */
    public static String getDownCsUrlByRangeDen(String dentryId, CS_FILE_SIZE size, Object session) {
        String url = new ClientResource("${CSBaseUrl}download?dentryId=" + dentryId).getURI();
        String host = sDownloadHost;
        if (host != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // A host given with its scheme, such as "https://cs.example.com", brings that scheme.
            if (host.contains("://")) {
                Uri hostUri = Uri.parse(host);
                builder.scheme(hostUri.getScheme());
                host = hostUri.getEncodedAuthority();
            }
            url = builder.encodedAuthority(host).build().toString();
        }
        if (size != null) {
            url += "&size=" + size.getSize();
        }
        if (session != null) {
            url += "&session=" + session;
        }
        return url;
    }
}
