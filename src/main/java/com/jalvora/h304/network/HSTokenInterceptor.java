package com.jalvora.h304.network;

import com.jalvora.h304.utils.ToolUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When the device answers code -1004 (token expired), sends the request again with a fresh
 * access_token, at most maxRetry times. The last answer is returned as it is.
 */
public class HSTokenInterceptor implements Interceptor {

    private final int maxRetry;

    public HSTokenInterceptor(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // With maxRetry 2, at most three requests go out. The token is fetched again from
        // ToolUtils on each retry.
        for (int i = 0; i < maxRetry && isTokenInvalid(response); i++) {
            // The old response is closed before the next proceed, since one left open keeps its
            // connection.
            response.close();
            request = request.newBuilder()
                    .url(request.url().newBuilder().setQueryParameter("access_token", ToolUtils.getH304Token()).build())
                    .build();
            response = chain.proceed(request);
        }
        return response;
    }

    private static boolean isTokenInvalid(Response response) throws IOException {
        try {
            // peekBody reads a copy, so the response returned downstream can still be read. A body
            // that isn't JSON counts as a valid token.
            return "-1004".equals(new JSONObject(response.peekBody(Long.MAX_VALUE).string()).optString("code"));
        } catch (JSONException e) {
            return false;
        }
    }
}
