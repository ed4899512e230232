/*
 * Adapts a ClientResource to IRequestDelegate so that security handlers can read the request's
 * method, host and path, and can write headers or cookies back onto the pending request.
 */
package com.nd.smartcan.core.restful;

import com.nd.smartcan.core.security.IRequestDelegate;

import java.net.URI;

public class RequestDelegateImpl implements IRequestDelegate {

    private static final String TAG = "RequestDelegateImpl";

	private ClientResource mClientResource;
    private int mMethod;

    public RequestDelegateImpl(ClientResource aClientResource, int method) {
	    mClientResource = aClientResource;
        mMethod = method;
    }

    @Override
    public final int getMethod() {
        return mMethod;
    }

    @Override
    public final void setRequestHead(String aName, String aValue) {
        // A Cookie header is matched without regard to case, sent to setCookie and split at the
        // first '=': "a=b=c" gives name a and value b=c, while "a" alone gives name a and a null
        // value.
        if (aName.compareToIgnoreCase("Cookie") == 0) {
            int eq = aValue.indexOf('=');
            if (eq == -1) {
                mClientResource.setCookie(aValue, null);
            } else {
                mClientResource.setCookie(aValue.substring(0, eq), aValue.substring(eq + 1));
            }

        } else {
            // set, not add: a retried request is signed again and must not carry the old header
            mClientResource.getHeader().removeIf(header -> header.getName().equalsIgnoreCase(aName));
            mClientResource.addHeader(aName, aValue);
        }
    }

    @Override
    public final String getHost() {
	    String rc;
	    try {
            String sURL = mClientResource.getURI();
            // URI.create throws on malformed text, which lands in the catch and yields an empty
            // host; for an authority of h:8080 the result is h:8080, port included.
            URI uri = URI.create(sURL);
            rc = uri.getAuthority();
        } catch (Exception ex) {
            LogHandler.w(TAG, "String getHost() Exception " + ex.getMessage());
            rc = "";
        }
        return rc;
    }


    @Override
    public final String getURI() {
        String rc;
        String host = getHost();
        if (host == null || host.length() == 0) {
            rc = "";
        } else {
            String uri = mClientResource.getURI();
            // The first occurrence of the authority is used and everything after it is returned:
            // with authority h:8080 and path /a?b=1, the result is /a?b=1.
            int iPos = uri.indexOf(host);
            if (iPos == -1) {
                rc = "";
            } else {
                rc = uri.substring(iPos + host.length());
            }
        }
        return rc;
    }
}
