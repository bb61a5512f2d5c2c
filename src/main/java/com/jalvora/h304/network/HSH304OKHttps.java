/*
 * A lazily created singleton holds one OkHttpClient, one Gson and a Handler on the main looper.
 * get builds the URL, enqueues the call on OkHttp's own threads and hands every outcome to
 * mainHandler. Errors of any kind go through fail, so the handler only ever hears back on the main
 * thread.
 */
package com.jalvora.h304.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.jalvora.h304.network.response.GsonResponseHandler;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the H304 device. Answers come back on the main thread.
 */
public class HSH304OKHttps {

    private static HSH304OKHttps instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized HSH304OKHttps getInstance() {
        if (instance == null) {
            instance = new HSH304OKHttps();
        }
        return instance;
    }

    /**
     * GET url with params added as its query. A 2xx body is read by Gson into the handler's type;
     * any other status, a body Gson cannot read or no answer at all is a failure (status 0 when
     * nothing was answered).
     */
    public <T> void get(Context context, String url, Map<String, String> params, final GsonResponseHandler<T> handler) {
        // parse returns null for a string that is not an http or https URL; then no request is
        // sent and the failure carries status 0.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            fail(handler, 0, "bad url: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        // params must not be null; each entry is encoded and appended, so {"action":
        // "get_dev_info"} adds ?action=get_dev_info.
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No HTTP answer arrived, so there is no status; 0 stands for that.
                fail(handler, 0, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                try {
                    // The body is read before the status check so that a non-2xx answer passes its
                    // body on as the error message.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        fail(handler, code, body);
                        return;
                    }
                    // Gson returns null for an empty body, so onSuccess can receive a null result.
                    final T result = gson.fromJson(body, handler.getType());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(code, result);
                        }
                    });
                } catch (Exception e) {
                    // Catches both a failed body read and a body Gson cannot parse, so a failure
                    // may carry a 2xx code.
                    fail(handler, code, e.toString());
                } finally {
                    // Runs on every path, including the early return above, so the connection is
                    // always released.
                    response.close();
                }
            }
        });
    }

    /**
     * Posting moves onFailure off OkHttp's thread and onto the main thread.
     */
    private void fail(final GsonResponseHandler<?> handler, final int code, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(code, error);
            }
        });
    }
}
