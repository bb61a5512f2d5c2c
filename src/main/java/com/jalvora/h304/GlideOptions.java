package com.jalvora.h304;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type that GlideRequests stores (written by hand: Glide's annotation
 * processor is off in this build).
 */
public final class GlideOptions extends RequestOptions {
}
