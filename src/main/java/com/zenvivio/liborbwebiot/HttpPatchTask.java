/*
 * Sends one HTTP PATCH with a JSON body using OkHttp on an AsyncTask worker thread and reports the
 * outcome to a PatchCallback. doInBackground hands path, content, CTK and an optional UTK to
 * executePatch. executePatch builds the request, logs its body, runs the call synchronously and
 * keeps headers, body text and status code in instance fields. onPostExecute passes those fields
 * and the success flag to the callback through deliverResult.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/**
 * Handles an HTTP PATCH
 */
public class HttpPatchTask extends AsyncTask<String, Integer, Boolean> {

    private final String logTag = getClass().getSimpleName();
    private PatchCallback callback = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private String errorMessage = null;

    /**
     * -1 means no status was read, as when the parameters are rejected or the call fails before a
     * response.
     */
    private int responseCode = -1;

    public HttpPatchTask(PatchCallback action) {
        super();
        callback = action;
    }

    /**
     * Serialises the request body into an okio Buffer and decodes it as UTF-8 for logging; an
     * IOException yields a fixed placeholder text instead. The request must have a body, and
     * executePatch checks this before calling it.
     */
    public static String readBody(Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Needs at least path, content and CTK, and with fewer than three parameters it returns false
     * without sending. The result is true only for a 2xx status.
     */
    protected Boolean executePatch(final String... params) {
        if (params == null || params.length < 3)
            return false;

        final String path = params[0];
        final String content = params[1];
        final String ctk = params[2];
        final String utk;

        // A missing fourth parameter is treated the same as a null UTK.
        if (params.length > 3)
            utk = params[3];
        else
            utk = null;

        OkHttpClient client = new OkHttpClient();

        Request request;

        // Content is sent as JSON with a UTF-8 charset; null content leaves the request without a
        // body.
        RequestBody body = null;
        if (content != null)
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);

        ZenvivioIOTManager.olog(logTag, "patch: " + path + "\n" + content);

        // The network interceptor adds the token headers to every request this client sends.
        // Zenvivio-UTK is added only when a fourth parameter was given and was not null.
        if (ctk != null) {
            client.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request newRequest = null;

                    if (utk == null) {
                        newRequest = chain.request().newBuilder().addHeader("Zenvivio-CTK", ctk
                        ).build();
                    } else {
                        newRequest = chain.request().newBuilder().addHeader("Zenvivio-CTK", ctk
                        ).addHeader("Zenvivio-UTK", utk).build();
                    }
                    ZenvivioIOTManager.olog(logTag, "Headers " + newRequest.headers().names().toString());
                    return chain.proceed(newRequest);
                }
            });
        }

        // Only the connect timeout is set here, so read and write timeouts keep the client
        // defaults.
        client.setConnectTimeout(30, TimeUnit.SECONDS);

        try {
            if (body == null)
                request = new Request.Builder().url(path).build();
            else
                request = new Request.Builder().url(path).patch(body).build();

            if (body != null)
                ZenvivioIOTManager.olog(logTag, "Body:" + readBody(request));

            Response response = client.newCall(request).execute();
            responseHeaders = response.headers();
            responseBody = response.body().string();
            responseCode = response.code();
            ZenvivioIOTManager.olog(logTag, "Response Code: " + responseCode);
            ZenvivioIOTManager.olog(logTag, "Response: " + responseBody);
            return response.isSuccessful();
        } catch (Exception e) {
            Log.v(logTag, "Exception: " + e.toString());
            responseBody = e.toString();
            return false;
        }

    }

    /**
     * Called from onPostExecute on the UI thread; with no callback the result is dropped.
     */
    protected void deliverResult(Boolean patchResult) {
        if (callback != null) {
            callback.onPostComplete(patchResult, responseBody, responseHeaders, responseCode);
        }
        super.onPostExecute(patchResult);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return executePatch(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public interface PatchCallback {
        /**
         * responseHeader is null and responseCode is -1 when the call failed before a response
         * arrived; responseBody then holds the exception text.
         */
        void onPostComplete(boolean patchResult, String responseBody, Headers responseHeader,
                            int responseCode);
    }
}
