/*
 * Mutable carrier for one request and its outcome, with no logic beyond getters and setters. The
 * request side is the url, a request code, an optional local row id and the params, headers and
 * files lists. The outcome side is the success and connectivity flags, the response text, a parsed
 * object, a message for display and the token-expired and job-record-changed flags. The same type
 * is the bound of AsyncTaskCompleteListener, so both its phases read and write these fields. No
 * field is synchronized.
 */
package com.app.scc.network;

import java.util.ArrayList;

public class ClsNetworkResponse {
    private String url;
    private int requestCode;
    /**
     * Starts at -1 rather than the long default of 0, so 0 can still be a real id and -1 means
     * none was set.
     */
    private long pkId = -1;
    /**
     * Every boolean here starts false until a setter runs.
     */
    private boolean success;
    private boolean networkConneted;
    private String result_String;
    /**
     * Untyped; a reader has to cast it to whatever type the setter stored.
     */
    private Object object;
    private String dispMessage;
    /**
     * The three lists are null until their setters run; nothing in this class creates them, so
     * getters can return null.
     */
    private ArrayList<ClsKeyValue> listParams;
    private ArrayList<ClsKeyValue> listHeaders;
    private ArrayList<ClsKeyValue> listFiles;
    private boolean isFormType;
    private boolean tokenExpired;
    private boolean jobRecordChanged;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isNetworkConneted() {
        return networkConneted;
    }

    public void setNetworkConneted(boolean networkConneted) {
        this.networkConneted = networkConneted;
    }

    public String getResult_String() {
        return result_String;
    }

    public void setResult_String(String result_String) {
        this.result_String = result_String;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public String getDispMessage() {
        return dispMessage;
    }

    public void setDispMessage(String dispMessage) {
        this.dispMessage = dispMessage;
    }

    public ArrayList<ClsKeyValue> getListParams() {
        return listParams;
    }

    public void setListParams(ArrayList<ClsKeyValue> listParams) {
        this.listParams = listParams;
    }

    public ArrayList<ClsKeyValue> getListHeaders() {
        return listHeaders;
    }

    public void setListHeaders(ArrayList<ClsKeyValue> listHeaders) {
        this.listHeaders = listHeaders;
    }

    public ArrayList<ClsKeyValue> getListFiles() {
        return listFiles;
    }

    public void setListFiles(ArrayList<ClsKeyValue> listFiles) {
        this.listFiles = listFiles;
    }

    public boolean isFormType() {
        return isFormType;
    }

    /**
     * The setter is named setIsFormType while the getter is isFormType, so property-style tools
     * will not pair them.
     */
    public void setIsFormType(boolean isFormType) {
        this.isFormType = isFormType;
    }

    public boolean isTokenExpired() {
        return tokenExpired;
    }

    public void setTokenExpired(boolean tokenExpired) {
        this.tokenExpired = tokenExpired;
    }

    public boolean isJobRecordChanged() {
        return jobRecordChanged;
    }

    public void setJobRecordChanged(boolean jobRecordChanged) {
        this.jobRecordChanged = jobRecordChanged;
    }
}
