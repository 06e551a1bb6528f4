/*
 * Mutable record of one sync step: a message, the ClsNetworkResponse for it and an untyped object,
 * each settable after construction.
 */
package com.app.scc.service;

import com.app.scc.network.ClsNetworkResponse;

/**
 * One sync step: its name, the server's answer and the rows or stamp the answer applies to.
 */
public class MsgDetails {
    private String message;
    private ClsNetworkResponse clsNetworkResponse;
    /**
     * Untyped; readers must cast it to whatever the step stored.
     */
    private Object object;

    public MsgDetails() {
    }

    public MsgDetails(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ClsNetworkResponse getClsNetworkResponse() {
        return clsNetworkResponse;
    }

    public void setClsNetworkResponse(ClsNetworkResponse clsNetworkResponse) {
        this.clsNetworkResponse = clsNetworkResponse;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public String toString() {
        // Works with no response set: success prints false and result prints null, e.g.
        // MsgDetails{message=parts, success=false, result=null}.
        return "MsgDetails{message=" + message + ", success="
                + (clsNetworkResponse != null && clsNetworkResponse.isSuccess()) + ", result="
                + (clsNetworkResponse == null ? null : clsNetworkResponse.getResult_String()) + "}";
    }
}
