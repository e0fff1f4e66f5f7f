/*
 * Process-wide wrapper around a single OkHttpClient, created lazily. Each method builds a request
 * from a ParamRequest's URL and parameters and enqueues it asynchronously. Results reach the
 * ApiCallback on an OkHttp worker thread, not the main thread. The two POST methods both send
 * form-encoded bodies and skip null or empty values. postXml adds an XML Accept header and turns
 * signing or read failures into onFailure.
 */
package com.qualevia.tapngosdk.api;

import com.qualevia.tapngosdk.api.request.ParamRequest;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClient {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType XML_TYPE = MediaType.parse("application/xml; charset=utf-8");

    private static HttpClient instance = null;
    private OkHttpClient client;

    private HttpClient() {
        client = new OkHttpClient();
        // Rebuilds the client with a 30-second read timeout; the other timeouts keep OkHttp
        // defaults.
        client = client.newBuilder().readTimeout(30, TimeUnit.SECONDS).build();
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Only the URL is used; the request's parameters are not sent.
     */
    public void get(ParamRequest request, final ApiCallback callback) {
        Request req = new Request.Builder()
                .get()
                .url(request.getUrl())
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failure only; the IOException details are not passed on.
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();

                // OkHttp calls onResponse for any HTTP status, so error statuses also arrive here
                // as onSuccess with their body text.
                callback.onSuccess(json);
            }
        });
    }

    /**
     * The body is form-encoded despite the method name; only the Accept header asks for an XML
     * reply.
     */
    public void postXml(ParamRequest request, final ApiCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();

        // A request that cannot be signed is not sent; the caller gets onFailure instead.
        Map<String, String> params;
        try {
            params = request.getParams();
        } catch (IllegalStateException e) {
            callback.onFailure();
            return;
        }
        // Null and empty values are dropped, so a missing payload is left out rather than sent
        // blank.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        RequestBody body = builder.build();

        Request req = new Request.Builder()
                .addHeader("Accept", "application/xml")
                .post(body)
                .url(request.getUrl())
                .build();

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String xml;
                try {
                    // A failed body read becomes onFailure. The HTTP status is not checked, so any
                    // readable reply goes to onSuccess.
                    xml = response.body().string();
                } catch (IOException e) {
                    callback.onFailure();
                    return;
                }
                callback.onSuccess(xml);
            }
        });
    }

    /**
     * Same body building as postXml, but without an Accept header. An exception from getParams
     * reaches the caller directly instead of becoming onFailure.
     */
    public void postForm(ParamRequest request, final ApiCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();

        Iterator<Map.Entry<String, String>> iterator = request.getParams().entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        RequestBody body = builder.build();

        Request req = new Request.Builder()
                .post(body)
                .url(request.getUrl())
                .build();

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read without a catch, so a read error escapes onResponse and
                // onSuccess is not called.
                String xml = response.body().string();
                callback.onSuccess(xml);
            }
        });
    }


}
