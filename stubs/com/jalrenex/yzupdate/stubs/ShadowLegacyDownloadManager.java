/*
 * Stand-in for the download service's query cursor: Robolectric's DownloadManager shadow, whose
 * cursor answers getInt for the status column alone, with a cursor that answers getInt for every
 * column, as Android's does, so that the sizes reach DownloadObserver. The rest stays Robolectric's.
 */
package com.jalrenex.yzupdate.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowLegacyDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_STATUS)) {
                    return super.getInt(column);
                }
                return (int) getLong(column);
            }
        };
    }
}
