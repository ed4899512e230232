package com.nd.android.smartcan.network.dns;

import com.nd.android.smartcan.network.NetworkOptions;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks each http host up once and sends its requests to that address, so later requests skip the
 * lookup. An https URL, whose certificate names the host, a host that does not resolve and a URL
 * that does not parse are left as they are.
 */
public final class DnsOptimizer implements NetworkOptions.UrlConverter {

    private static final DnsOptimizer sInstance = new DnsOptimizer();

    private final Map<String, String> mAddresses = new ConcurrentHashMap<String, String>();

    private DnsOptimizer() {
    }

    public static DnsOptimizer getInstance() {
        return sInstance;
    }

    @Override
    public String convert(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (!"http".equalsIgnoreCase(uri.getScheme()) || host == null) {
                return url;
            }
            String address = mAddresses.get(host);
            if (address == null) {
                address = InetAddress.getByName(host).getHostAddress();
                address = address.indexOf(':') < 0 ? address : "[" + address + "]";
                mAddresses.put(host, address);
            }
            int at = url.indexOf(host, url.indexOf("//") + 2);
            return url.substring(0, at) + address + url.substring(at + host.length());
        } catch (IllegalArgumentException e) {
            return url;
        } catch (UnknownHostException e) {
            return url;
        }
    }
}
