/*
 * Runs blocking HTTP calls through a Retrofit ApiService and returns the body as text or as parsed
 * JSON. Each method creates the service from RetrofitClient's Retrofit instance and executes the
 * call synchronously on the caller's thread, so callers use background threads. Each then logs the
 * URL and body and returns null on any failure, including an empty body or unparsable JSON.
 * fetchText and fetchJson use different ApiService methods depending on whether params is null;
 * the post methods always pass params to postForm.
 */
package io.oblavio.sdk;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

class AdHttpClient {
    static String fetchText(String url, HashMap<String, String> params) {
        String body = null;
        try {
            ApiService apiService = RetrofitClient.getRetrofit().create(ApiService.class);
            Call<ResponseBody> call;
            if (params != null) call = apiService.getWithQuery(url, params);
            else call = apiService.get(url);
            // Retrofit's body() is null for an unsuccessful response, so string() throws and the
            // method returns null.
            body = call.execute().body().string();
            // Logging runs only after the body was read; a failed call logs only the exception.
            Diagnostics.logInfoWithTag("thisUrl", buildUrl(url, params));
            Diagnostics.logWithTag(body, "response");
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return body;
    }

    static JSONObject fetchJson(String url, HashMap<String, String> params) {
        JSONObject jsonObject = null;
        try {
            ApiService apiService = RetrofitClient.getRetrofit().create(ApiService.class);
            Call<ResponseBody> call;
            if (params != null) call = apiService.patchForm(url, params);
            else call = apiService.patch(url);
            String response = call.execute().body().string();
            Diagnostics.logInfoWithTag("thisUrl", buildUrl(url, params));
            Diagnostics.logWithTag(response, "response");
            // A body that is not a JSON object throws here and yields null.
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return jsonObject;
    }

    static JSONObject postJson(String url, HashMap<String, String> params) {
        JSONObject json = null;
        try {
            ApiService apiService = RetrofitClient.getRetrofit().create(ApiService.class);
            Call<ResponseBody> call = apiService.postForm(url, params);
            String body = call.execute().body().string();
            Diagnostics.logInfoWithTag("thisPostUrl", url);
            Diagnostics.logWithTag(body, "json2");
            json = new JSONObject(body);
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return json;
    }

    /**
     * Used only for the log line; the request sends params separately. It follows the same scheme
     * as AdCache.appendQuery: {a=1} gives url?a=1.
     */
    private static String buildUrl(String baseUrl, HashMap<String, String> params) {
        String finalUrl = baseUrl;
        if (params != null) {
            if (params.size() > 0) {
                StringBuilder url = new StringBuilder(baseUrl);
                url.append("?");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    url.append(key).append("=").append(value).append("&");
                }
                String ans = url.toString();
                finalUrl = ans.substring(0, ans.length() - 1);
            }
        }
        return finalUrl;
    }
    /**
     * Same call as postJson, but returns the raw text, which AdRegisterTask stores unparsed.
     */
    static String postText(String url, HashMap<String, String> params) {
        String body = null;
        try {
            ApiService apiService = RetrofitClient.getRetrofit().create(ApiService.class);
            Call<ResponseBody> call = apiService.postForm(url, params);
            body = call.execute().body().string();
            Diagnostics.logInfoWithTag("thisPostUrl", url);
            Diagnostics.logWithTag(body, "json2");
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return body;
    }
}
