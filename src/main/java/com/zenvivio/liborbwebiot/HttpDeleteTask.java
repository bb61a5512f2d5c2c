/*
 * Sends one HTTP DELETE with OkHttp on an AsyncTask worker thread and reports the outcome to a
 * DeleteCallback. doInBackground hands the string parameters to executeDelete. executeDelete
 * builds the request, adds token headers, runs the call synchronously and stores the headers, body
 * text and status code in instance fields. onPostExecute then passes those fields and the success
 * flag to the callback through deliverResult.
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

/**
 * Handles an HTTP DELETE
 */
public class HttpDeleteTask extends AsyncTask<String, Integer, Boolean> {

    private final String logTag = getClass().getSimpleName();
    private DeleteCallback callback = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private String errorMessage = null;

    /**
     * Stays -1 when no status was read, as when the parameters are rejected or the call throws
     * first.
     */
    private int responseCode = -1;

    public HttpDeleteTask(DeleteCallback action) {
        super();
        callback = action;
    }

    /**
     * Parameter order is path, CTK, UTK and an optional JSON body. With fewer than three
     * parameters it returns false without sending anything. It returns true only for a 2xx status.
     */
    protected Boolean executeDelete(final String... params) {
        if (params == null || params.length < 3)
            return false;

        final String path = params[0];
        final String ctk = params[1];
        final String utk = params[2];
        String content = null;

        if (params.length > 3)
            content = params[3];

        OkHttpClient client = new OkHttpClient();

        Request request;

        ZenvivioIOTManager.olog(logTag, "DELETE: " + path);

        RequestBody body = null;
        if (content != null)
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);

        // Token headers are added only for a non-null CTK, and then the interceptor adds both
        // Zenvivio-CTK and Zenvivio-UTK to each request this client sends.
        if (ctk != null) {
            client.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request newRequest = chain.request().newBuilder().addHeader("Zenvivio-CTK", ctk
                    ).addHeader("Zenvivio-UTK", utk).build();
                    ZenvivioIOTManager.olog(logTag, "Headers " + newRequest.headers().names().toString());
                    return chain.proceed(newRequest);
                }
            });
        }

        client.setConnectTimeout(30, TimeUnit.SECONDS);

        // Without content the DELETE is sent with no body.
        if (body == null)
            request = new Request.Builder().delete().url(path).build();
        else
            request = new Request.Builder().delete(body).url(path).build();

        try {
            Response response = client.newCall(request).execute();
            responseHeaders = response.headers();
            responseBody = response.body().string();
            responseCode = response.code();
            ZenvivioIOTManager.olog(logTag, "Response: " + responseCode);
            ZenvivioIOTManager.olog(logTag, "Response: " + responseBody);
            return response.isSuccessful();
        } catch (Exception e) {
            Log.v(logTag, "IOException: " + e.toString());
            responseBody = e.toString();
            return false;
        }

    }

    /**
     * Called from onPostExecute on the UI thread. With a null callback the result is simply
     * dropped.
     */
    protected void deliverResult(Boolean deleteResult) {
        if (callback != null) {
            callback.onComplete(deleteResult, responseBody, responseHeaders, responseCode);
        }
        super.onPostExecute(deleteResult);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return executeDelete(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Callback interface to deliver the result of the HTTP DELETE operation
     */
    public interface DeleteCallback {
        /**
         * responseHeader is null and responseCode is -1 when the call failed before any response
         * arrived.
         */
        void onComplete(boolean deleteResult, String responseBody, Headers responseHeader,
                        int responseCode);
    }
}
