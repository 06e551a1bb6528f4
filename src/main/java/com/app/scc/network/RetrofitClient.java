/*
 * Hands out one shared Retrofit ApiService, built on the first call under the class lock. Its
 * OkHttp client can send every request to another server chosen at run time, without a rebuild.
 */
package com.app.scc.network;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

public class RetrofitClient {

    private static ApiService apiService;

    /**
     * When the system property scc.server is set (e.g. http://127.0.0.1:8089), every request's
     * scheme, host and port are replaced by it and the path is kept.
     */
    public static synchronized ApiService getApiService() {
        // The class lock makes the check and the build atomic, so two first callers cannot each
        // build a client.
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                // Read on every request rather than at build time, so setting or clearing the
                // property later takes effect at once.
                String server = System.getProperty("scc.server");
                if (server != null && !server.isEmpty()) {
                    // HttpUrl.get throws IllegalArgumentException for a value that is not an http
                    // or https URL, and that failure ends the call.
                    HttpUrl base = HttpUrl.get(server);
                    // Only scheme, host and port are swapped: a request for /api/y with a query
                    // keeps both, and any path in the property is ignored.
                    HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host())
                            .port(base.port()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }).build();
            apiService = new Retrofit.Builder().baseUrl("https://portal.example/").client(client).build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
