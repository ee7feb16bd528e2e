/*
 * Drives OtaActivity under Robolectric, with TestUnit supplying the OTA server, the properties and
 * the files under /storage, and ShadowVildSocket recording the commands sent to vild. Media
 * broadcasts make the activity rescan its SD and USB lists. Online checks finish off the main
 * thread, so those tests use waitFor while the looper runs. For downloads the tests read the
 * activity's private download id, set sizes and status on the shadowed request, and fire the
 * content change and completion broadcast the activity listens for. Preferences in
 * OtaApplication.share carry the md5, the service switch and a pending download.
 */
package com.jalrenex.yzupdate;

import static com.jalrenex.yzupdate.TestUnit.NAME;
import static com.jalrenex.yzupdate.TestUnit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenex.yzupdate.stubs.ShadowVildSocket;
import com.jalrenex.yzupdate.utils.OtaApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {

    @Rule
    public final TestUnit unit = new TestUnit();
    private OtaActivity activity;

    /**
     * setup takes the activity through create, start and resume, so each test sees its state after
     * launch.
     */
    private void open() {
        activity = Robolectric.buildActivity(OtaActivity.class).setup().get();
    }

    /**
     * Returns the adapter item at a row; for these lists it is the row's string.
     */
    private Object item(int list, int position) {
        return ((ListView) activity.findViewById(list)).getAdapter().getItem(position);
    }

    /**
     * The DownloadManager shadow holds the requests the activity enqueued.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void opensOnTheLocalPaneAndTheTabsSwitchPanes() {
        open();
        View local = activity.findViewById(R.id.local_layout);
        View online = activity.findViewById(R.id.online_layout);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals(View.GONE, online.getVisibility());
        // With no media present, the SD list carries a single notice and the USB list is hidden.
        assertEquals(activity.getString(R.string.no_usb_and_sd), item(R.id.lvId, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.usblvId).getVisibility());

        activity.findViewById(R.id.online_update).performClick();
        assertEquals(View.GONE, local.getVisibility());
        assertEquals(View.VISIBLE, online.getVisibility());
        // The chosen tab has a background and the other has none.
        assertNull(activity.findViewById(R.id.local_update).getBackground());
        assertNotNull(activity.findViewById(R.id.online_update).getBackground());

        activity.findViewById(R.id.local_update).performClick();
        assertEquals(View.VISIBLE, local.getVisibility());
        assertNotNull(activity.findViewById(R.id.local_update).getBackground());
        assertNull(activity.findViewById(R.id.online_update).getBackground());
    }

    @Test
    public void mountedMediaListTheirZipsAndOkSendsTheChosenOneToVild() throws Exception {
        // The SD card gets a zip with an md5sum beside it, and the USB disk gets a zip without
        // one.
        File zip = unit.write("/storage/sdcard1/update.zip", "zip");
        unit.write("/storage/sdcard1/update.md5sum", "abc123\n");
        File bare = unit.write("/storage/usbdisk1/other.zip", "zip");
        open();
        // A single mount broadcast for the SD folder refreshes both lists.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(zip.getParentFile())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zip.getPath(), item(R.id.lvId, 0));
        assertEquals(bare.getPath(), item(R.id.usblvId, 0));

        ((ListView) activity.findViewById(R.id.usblvId)).performItemClick(null, 0, 0);
        // The USB zip has no md5sum, and tapping it opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((ListView) activity.findViewById(R.id.lvId)).performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_reminder), shadowOf(dialog).getMessage());
        // OK sends YZ_UPDATE0_ plus the zip's path to vild and saves the md5sum's first line as
        // the md5 preference.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("YZ_UPDATE0_" + zip.getPath()), ShadowVildSocket.received);
        assertEquals("abc123", OtaApplication.share.getString("md5", null));
    }

    @Test
    public void mediaWithoutZipsAreNamedAndTheirNoticesIgnoreTaps() throws Exception {
        // Both media hold only a text file.
        File sd = unit.write("/storage/sdcard1/readme.txt", "").getParentFile();
        unit.write("/storage/usbdisk1/readme.txt", "");
        open();
        // An eject broadcast refreshes the lists too, and each list shows its no-zip notice.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sd)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.sd_no_zip), item(R.id.lvId, 0));
        assertEquals(activity.getString(R.string.usb_no_zip), item(R.id.usblvId, 0));
        ((ListView) activity.findViewById(R.id.lvId)).performItemClick(null, 0, 0);
        ((ListView) activity.findViewById(R.id.usblvId)).performItemClick(null, 0, 0);
        // Taps on the notices open nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkShowsNewVersionOnlyWhenTheServersMd5Differs() throws Exception {
        unit.files.put(NAME + ".md5sum", "abc123\n");
        open();
        // The check finishes off the main thread, so waitFor idles the looper until the dialog
        // appears.
        activity.findViewById(R.id.check_update_layout).performClick();
        AlertDialog dialog = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(activity.getString(R.string.new_version), shadowOf(dialog).getMessage());

        // With the server's md5 already saved, a second check only toasts no_new_version.
        OtaApplication.share.edit().putString("md5", "abc123").commit();
        activity.findViewById(R.id.check_update_layout).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.no_new_version)));
    }

    @Test
    public void okOnNewVersionDownloadsTheZipAndSendsItToVild() throws Exception {
        unit.files.put(NAME + ".md5sum", "abc123\n");
        // A zip left at the download destination has to be gone once the new request is enqueued.
        File stale = unit.write(Environment.getExternalStorageDirectory() + "/cache/" + NAME + ".zip", "old");
        open();
        activity.findViewById(R.id.check_update_layout).performClick();
        waitFor(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloads().getRequestCount() == 1);
        // The activity keeps the enqueued download id in its private field reference.
        long id = ReflectionHelpers.getField(activity, "reference");
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(id));
        assertEquals(unit.url() + NAME + ".zip", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/cache/" + NAME + ".zip"));
        assertFalse(stale.exists());
        // The latest dialog is the download progress dialog.
        Dialog online = ShadowDialog.getLatestDialog();
        assertTrue(online.isShowing());

        request.setTotalSize(200);
        request.setBytesSoFar(100);
        activity.getContentResolver().notifyChange(Uri.parse("content://downloads/"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("50%", ((TextView) online.findViewById(R.id.download_bar_tv)).getText().toString());

        // A success status plus the completion broadcast for this id ends the download. A toast
        // shows, the md5 is saved, and YZ_UPDATE1_ with the zip under /storage/sdcard0/cache goes
        // to vild, where a media zip got YZ_UPDATE0_.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_complete_remind)));
        assertEquals("abc123", OtaApplication.share.getString("md5", null));
        assertEquals(Collections.singletonList("YZ_UPDATE1_/storage/sdcard0/cache/" + NAME + ".zip"),
                ShadowVildSocket.received);
    }

    @Test
    public void hiddenDownloadReopensOnCheckAndCancelRemovesIt() {
        // With isUserStart false and a saved download_url, opening the activity enqueues that URL
        // at once, without a check.
        OtaApplication.share.edit().putBoolean("isUserStart", false)
                .putString("download_url", unit.url() + NAME + ".zip").commit();
        open();
        assertEquals(1, downloads().getRequestCount());
        long id = ReflectionHelpers.getField(activity, "reference");
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(id));
        // A total size with no bytes done yet is enough for the observer to set
        // OtaApplication.isDownloading.
        request.setTotalSize(200);
        activity.getContentResolver().notifyChange(Uri.parse("content://downloads/"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OtaApplication.isDownloading);

        Dialog first = ShadowDialog.getLatestDialog();
        // Hide only dismisses the dialog; the request stays until cancel below.
        first.findViewById(R.id.hide_bt).performClick();
        assertFalse(first.isShowing());
        // While a download runs, the check button opens a new progress dialog.
        activity.findViewById(R.id.check_update_layout).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());

        // Cancel removes the request from DownloadManager, closes the dialog and clears
        // isDownloading.
        again.findViewById(R.id.cancel_bt).performClick();
        assertEquals(0, downloads().getRequestCount());
        assertFalse(again.isShowing());
        assertFalse(OtaApplication.isDownloading);
    }

    @Test
    public void autoUpdateSwitchStartsAndStopsTheService() {
        // getNextStartedService and getNextStoppedService each consume one intent, so each
        // assertion sees the next start or stop.
        open();
        CheckBox box = activity.findViewById(R.id.atuo_update);
        // Auto update is on by default, and opening the activity starts OtaUpdateService.
        assertTrue(box.isChecked());
        assertEquals(OtaUpdateService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Clicking the row toggles the box off, stops the service and saves service=false;
        // clicking the box itself turns it back on and starts the service again.
        activity.findViewById(R.id.check_layout).performClick();
        assertFalse(box.isChecked());
        assertEquals(OtaUpdateService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(OtaApplication.share.getBoolean("service", true));

        box.performClick();
        assertTrue(OtaApplication.share.getBoolean("service", false));
        assertEquals(OtaUpdateService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
