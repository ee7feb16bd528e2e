/*
 * Declares the media-storage write permission name as a string constant.
 */
package com.jalrenex.yzupdate;

public final class Manifest {
    public static final class permission {
        public static final String WRITE_MEDIA_STORAGE="android.permission.WRITE_MEDIA_STORAGE";
    }
}
