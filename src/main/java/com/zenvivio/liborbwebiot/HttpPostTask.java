/*
 * Sends one HTTP POST with a JSON body using OkHttp on an AsyncTask worker thread and reports the
 * outcome to a PostCallback. doInBackground hands path, content, CTK and an optional UTK to
 * executePost. executePost builds the request, logs its body, runs the call synchronously and
 * records headers, body text and status code in instance fields. onPostExecute then forwards those
 * fields and the success flag to the callback through deliverResult.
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
 * Handles an HTTP POST
 */
public class HttpPostTask extends AsyncTask<String, Integer, Boolean> {

    private final String logTag = getClass().getSimpleName();
    private PostCallback callback = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private String errorMessage = null;

    /**
     * Remains -1 unless a response status was read, so rejected parameters or an early failure
     * leave it at -1.
     */
    private int responseCode = -1;

    public HttpPostTask(PostCallback action) {
        super();
        callback = action;
    }

    /**
     * Writes the request body into an okio Buffer and returns it as UTF-8 text for logging, or a
     * fixed placeholder if writing throws IOException. The request must carry a body; executePost
     * calls it only when one exists.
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
     * Parameter order is path, content, CTK and an optional UTK. Fewer than three parameters
     * return false before any request is built. A true result means a 2xx status.
     */
    protected Boolean executePost(final String... params) {
        if (params == null || params.length < 3)
            return false;

        final String path = params[0];
        final String content = params[1];
        final String ctk = params[2];
        final String utk;

        // Leaving out the fourth parameter has the same effect as passing a null UTK.
        if (params.length > 3)
            utk = params[3];
        else
            utk = null;

        OkHttpClient client = new OkHttpClient();

        Request request;

        RequestBody body = null;
        // The content is sent as JSON with a UTF-8 charset; null content means no body is
        // attached.
        if (content != null) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        }

        ZenvivioIOTManager.olog(logTag, "post: " + path + "\n" + content);

        // The network interceptor adds the token headers to every request this client sends. With
        // a null CTK, no token headers are sent. Zenvivio-UTK is sent only when the fourth parameter
        // is present and not null.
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

        // Only the connect timeout is raised to 30 seconds; the other timeouts stay at the client
        // defaults.
        client.setConnectTimeout(30, TimeUnit.SECONDS);

        try {
            if (body == null)
                request = new Request.Builder().url(path).build();
            else
                request = new Request.Builder().url(path).post(body).build();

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
     * Runs from onPostExecute on the UI thread; without a callback the result is discarded.
     */
    protected void deliverResult(Boolean postResult) {
        if (callback != null) {
            callback.onPostComplete(postResult, responseBody, responseHeaders, responseCode);
        }
        super.onPostExecute(postResult);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return executePost(params);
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
     * Callback to deliver the result of the HTTP POST operation
     */
    public interface PostCallback {
        /**
         * When the call failed before a response, responseHeaders is null, responseCode is -1 and
         * responseBody holds the exception text.
         */
        void onPostComplete(boolean postResult, String responseBody, Headers responseHeaders,
                            int responseCode);
    }
}
