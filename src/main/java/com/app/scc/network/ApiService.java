/*
 * Declares a Retrofit interface whose four calls each take the full request URL per call through
 * @Url, plus a header map. Each call returns the raw ResponseBody, so the caller reads and parses
 * the reply itself.
 */
package com.app.scc.network;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Every body-carrying POST goes through executePost, including multipart bodies, while
 * executeFormPost sends its field map as an application/x-www-form-urlencoded body.
 */
public interface ApiService {

    // Execute GET Request
    @GET
    Call<ResponseBody> executeGet(@Url String url, @HeaderMap Map<String, String> headers);

    // Execute POST Request (JSON or multipart body)
    @POST
    Call<ResponseBody> executePost(@Url String url, @HeaderMap Map<String, String> headers,
                                   @Body RequestBody body);

    // Execute DELETE Request
    @DELETE
    Call<ResponseBody> executeDelete(@Url String url, @HeaderMap Map<String, String> headers);

    // FORM URL ENCODED POST
    @FormUrlEncoded
    @POST
    Call<ResponseBody> executeFormPost(@Url String url, @HeaderMap Map<String, String> headers,
                                       @FieldMap Map<String, String> params);
}
