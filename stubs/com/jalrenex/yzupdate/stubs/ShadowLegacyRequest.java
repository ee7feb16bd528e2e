/*
 * Stand-in for the download service's legacy storage: Android lets an app that targets below 29
 * download into any folder of external storage, where Robolectric's DownloadManager.Request shadow
 * takes only the standard directories. This one makes the folder under external storage and sets
 * the destination there; the rest stays Robolectric's.
 */
package com.jalrenex.yzupdate.stubs;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@Implements(DownloadManager.Request.class)
public class ShadowLegacyRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        }
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
