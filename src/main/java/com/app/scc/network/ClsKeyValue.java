/*
 * Immutable key and value pair that fills the params, headers and files lists of a request;
 * toString joins the two as key=value, e.g. UserId=42.
 */
package com.app.scc.network;

public class ClsKeyValue {
    private final String key;
    private final Object value;

    /**
     * value is a String, or a File for an upload.
     */
    public ClsKeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
