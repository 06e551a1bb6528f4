/*
 * Callback pair for a network task: work on the response away from the caller, then completion
 * handling, where a JSON parsing failure may propagate.
 */
package com.app.scc.network;

import org.json.JSONException;

public interface AsyncTaskCompleteListener<T extends ClsNetworkResponse> {
    /**
     * Runs on the worker thread; its result is what onTaskComplete receives.
     */
    T doBackGround(T response);

    void onTaskComplete(T response) throws JSONException;
}
