/*
 * Retrofit endpoints for the SDK's HTTP calls, all returning the raw response body. Each takes an
 * absolute @Url, so the Retrofit base URL never shapes the path; query maps are appended to the
 * URL, and field maps are sent as a form-encoded body.
 */
package io.oblavio.sdk;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Every call takes the full URL.
 */
interface ApiService {
    @GET
    Call<ResponseBody> get(@Url String url);

    @GET
    Call<ResponseBody> getWithQuery(@Url String url, @QueryMap Map<String, String> params);

    @PATCH
    Call<ResponseBody> patch(@Url String url);

    @FormUrlEncoded
    @PATCH
    Call<ResponseBody> patchForm(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> postForm(@Url String url, @FieldMap Map<String, String> params);
}
