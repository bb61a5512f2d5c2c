/*
 * Lists one library module class name, through the Index annotation, for Glide's annotation
 * processing to find.
 */
package com.bumptech.glide.annotation.compiler;

@Index(modules = "com.jalvora.h304.OkhttpLibraryGlideModule")
public class GlideIndexer_GlideModule_com_jalvora_h304_OkhttpLibraryGlideModule {
}
