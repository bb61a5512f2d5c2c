/*
 * Holds permission names as string constants, so code refers to them by field rather than by
 * repeated literal text.
 */
package com.jalvora.h304;

public final class Manifest {
    public static final class permission {
        /**
         * 读写媒体内容
         */
        public static final String READ_MEDIA_STORAGE = "android.permission.READ_MEDIA_STORAGE";
        public static final String WRITE_MEDIA_STORAGE = "android.permission.WRITE_MEDIA_STORAGE";
    }
}
