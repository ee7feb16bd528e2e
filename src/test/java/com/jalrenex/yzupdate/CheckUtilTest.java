/*
 * Exercises CheckUtil's version checks and MyTask's page fetch against TestUnit's local HTTP
 * server and its /cache files. Each test puts the files the server should serve into unit.files,
 * and TestUnit removes the /cache files after the test. Results come back as return values or, for
 * failures, as toasts. Saved state lands in OtaApplication.share and OtaApplication.md5.
 */
package com.jalrenex.yzupdate;

import static com.jalrenex.yzupdate.TestUnit.NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.jalrenex.yzupdate.utils.CheckUtil;
import com.jalrenex.yzupdate.utils.MyTask;
import com.jalrenex.yzupdate.utils.OtaApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckUtilTest {

    @Rule
    public final TestUnit unit = new TestUnit();

    /**
     * Toasts are shown through the main looper, so it is idled first. The check then compares
     * against the text of the given string resource.
     */
    private boolean toasted(int text) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.showedToast(OtaApplication.mContext.getString(text));
    }

    @Test
    public void isChange2017ComparesTheServersMd5WithTheSavedOne() {
        // With no md5 saved yet, the server's md5 counts as a change, and its first line without
        // the newline becomes OtaApplication.md5.
        unit.files.put(NAME + ".md5sum", "abc123\n");
        assertTrue(new CheckUtil().isChange2017());
        assertEquals("abc123", OtaApplication.md5);
        // Once the preferences hold the same md5, isChange2017 answers false.
        OtaApplication.share.edit().putString("md5", "abc123").commit();
        assertFalse(new CheckUtil().isChange2017());
    }

    @Test
    public void isChange2017ToastsWhyItFoundNoVersion() {
        // The server holds no md5sum here, so the request gets a 404 and the call toasts
        // path_error.
        assertFalse(new CheckUtil().isChange2017());
        assertTrue(toasted(R.string.path_error));

        ConnectivityManager connectivity = (ConnectivityManager) OtaApplication.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network stays off when the model is emptied below, so the last call has both faults
        // and still toasts download_init_remind.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertFalse(new CheckUtil().isChange2017());
        assertTrue(toasted(R.string.error_net));

        SystemProperties.set("ro.yz.model", "");
        assertFalse(new CheckUtil().isChange2017());
        assertTrue(toasted(R.string.download_init_remind));
    }

    @Test
    public void isChangeComparesTheRomDateWithTheServersDesc() throws Exception {
        // Before /cache/otainfo.txt exists, isChange answers true and leaves the file behind; path
        // registers the file for removal after the test.
        unit.files.put("ota-yz300-c1-desc", "Model: yz300\nRom Date: 2016-12\n");
        File info = unit.path("/cache/otainfo.txt");
        assertTrue(new CheckUtil().isChange());
        assertTrue(info.exists());

        // Each local date is set against the server's 2016-12. The earlier dates 2016-10 and
        // 2015-20 give true; 2015-20 counts as earlier by its year even with a month past 12. The
        // equal 2016-12 and the later 2017-01 give false.
        String[][] cases = {{"2016-10", "true"}, {"2016-12", "false"}, {"2015-20", "true"}, {"2017-01", "false"}};
        for (String[] c : cases) {
            unit.write(info.getPath(), "Rom Date: " + c[0] + "\n");
            // The date is the assertion message, so a failure names its case.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), new CheckUtil().isChange());
        }
    }

    @Test
    public void copyFileAndGetDownloadUrlSaveTheDescAndReturnItsUrl() throws Exception {
        String desc = "Rom Date: 2016-12\nDownload URL: http://ota.example:8080/yz300.zip\n";
        unit.files.put("ota-yz300-c1-desc", desc);
        File info = unit.path("/cache/otainfo.txt");
        File cache = unit.path("/cache/otainfocache.txt");
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

        // copyFile returns the desc's Download URL, compared after trim. It also posts one message
        // with what 0 to the handler and copies the desc into otainfo.txt unchanged.
        assertEquals("http://ota.example:8080/yz300.zip", new CheckUtil(handler).copyFile().trim());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(0), messages);
        assertEquals(desc, new String(Files.readAllBytes(info.toPath())));

        // getDownloadUrl answers the same URL but keeps its copy of the desc in otainfocache.txt.
        assertEquals("http://ota.example:8080/yz300.zip", new CheckUtil().getDownloadUrl().trim());
        assertEquals(desc, new String(Files.readAllBytes(cache.toPath())));
    }

    @Test
    public void isUpFileFindsTheMd5sumBesideAZip() throws Exception {
        // isUpFile looks for update.md5sum beside update.zip: it answers null while that file is
        // missing and its path once it is written.
        File zip = unit.write("/cache/update.zip", "zip");
        assertNull(new CheckUtil().isUpFile(zip.getPath()));
        unit.write("/cache/update.md5sum", "abc123\n");
        assertEquals("/cache/update.md5sum", new CheckUtil().isUpFile(zip.getPath()));
    }

    @Test
    public void myTaskJoinsThePagesLinesWithCrlfOrAnswersNull() throws Exception {
        // In the result every line of the page ends in CRLF, the last one included.
        unit.files.put("page", "Rom Date: 2016-12\nDownload URL: x\n");
        assertEquals("Rom Date: 2016-12\r\nDownload URL: x\r\n",
                new MyTask(null).execute(unit.url() + "page").get().toString());

        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the fetch fails and MyTask's result is null.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertNull(new MyTask(null).execute("http://127.0.0.1:" + closed + "/page").get());
    }
}
