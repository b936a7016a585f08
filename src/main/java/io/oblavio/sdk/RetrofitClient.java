/*
 * Holds one lazily built Retrofit whose OkHttp client can redirect every request to another
 * server. The redirect is read on each request, so it still applies when the property is set after
 * the client exists.
 */
package io.oblavio.sdk;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;

class RetrofitClient {
    private static Retrofit retrofit;

    /**
     * While the system property "oblavio.server" holds a base URL such as http://127.0.0.1:8080,
     * every request goes to that server with its path unchanged.
     */
    static synchronized Retrofit getRetrofit() {
        // synchronized makes concurrent first calls build only one instance.
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String server = System.getProperty("oblavio.server");
                    if (server != null) {
                        HttpUrl target = HttpUrl.get(server);
                        // Only the scheme, host and port change; a request for /v1/ad?t=4 keeps
                        // that path and query.
                        HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            }).build();
            // Retrofit requires a base URL, even though ApiService calls pass full URLs.
            retrofit = new Retrofit.Builder().baseUrl("https://core.adnetwork.example/").client(client).build();
        }
        return retrofit;
    }
}
