package com.nd.smartcan.datalayer.cache;

/**
 * Names one server API in the data layer's tables: a namespace and a name.
 */
public class Api {
    public String ns;
    public String name;

    public Api() {
    }

    public Api(String ns, String name) {
        this.ns = ns;
        this.name = name;
    }
}
