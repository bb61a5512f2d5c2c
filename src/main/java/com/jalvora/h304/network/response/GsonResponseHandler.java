package com.jalvora.h304.network.response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callbacks of one request whose JSON body Gson reads into T, the type argument of the subclass.
 * Both run on the main thread; the error message is never null.
 */
public abstract class GsonResponseHandler<T> {

    private final Type type;

    public GsonResponseHandler() {
        // Needs a direct subclass with a concrete type argument, such as new
        // GsonResponseHandler<DeviceInfo>() {}. Otherwise the cast fails.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public final Type getType() {
        return type;
    }

    public abstract void onSuccess(int statusCode, T response);

    public abstract void onFailure(int statusCode, String error_msg);
}
