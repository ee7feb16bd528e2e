/*
 * Tests the two ends of OtaUpdateService. One is the boot broadcast that starts it, gated by the
 * service preference. The other is the check it runs once created, which on a changed md5 stores a
 * pending download and opens OtaActivity, and that activity then enqueues the download.
 */
package com.jalrenex.yzupdate;

import static com.jalrenex.yzupdate.TestUnit.NAME;
import static com.jalrenex.yzupdate.TestUnit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalrenex.yzupdate.utils.OtaApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateServiceTest {

    @Rule
    public final TestUnit unit = new TestUnit();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceUnlessItIsSwitchedOff() {
        // Boot starts the service while the service preference is unset.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OtaUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With service set to false, boot starts nothing.
        OtaApplication.share.edit().putBoolean("service", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangedMd5OpensOtaActivityWhichDownloadsIt() throws Exception {
        unit.files.put(NAME + ".md5sum", "abc123\n");
        // create alone sets off the check. The activity start comes later, so waitFor runs the
        // looper until it appears.
        ServiceController<OtaUpdateService> service = Robolectric.buildService(OtaUpdateService.class).create();
        try {
            Intent started = waitFor(() -> shadowOf(app).getNextStartedActivity());
            assertEquals(OtaActivity.class.getName(), started.getComponent().getClassName());
            // The service marks the start as not the user's and saves the URL of the zip that sits
            // beside the server's md5sum.
            assertFalse(OtaApplication.share.getBoolean("isUserStart", true));
            assertEquals(unit.url() + NAME + ".zip", OtaApplication.share.getString("download_url", null));

            // Launching with that intent enqueues one download and shows the download text in the
            // dialog.
            Robolectric.buildActivity(OtaActivity.class, started).setup();
            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).isShown());
        } finally {
            service.destroy();
        }
    }
}
