/*
 * Checks that Utils.sendMsg delivers each command to vild whole and in order, and that an empty
 * string sends nothing.
 */
package com.jalrenex.yzupdate;

import static org.junit.Assert.assertEquals;

import com.jalrenex.yzupdate.stubs.ShadowVildSocket;
import com.jalrenex.yzupdate.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void sendMsgSendsEachCommandWholeToVildAndDropsAnEmptyOne() {
        // No TestUnit rule runs here, so received is cleared by hand.
        ShadowVildSocket.received.clear();
        Utils.sendMsg("YZ_UPDATE0_/storage/sdcard1/update.zip");
        Utils.sendMsg("");
        Utils.sendMsg(Utils.KEY_NEXT);
        assertEquals(Arrays.asList("YZ_UPDATE0_/storage/sdcard1/update.zip", "KEY_NEXT"), ShadowVildSocket.received);
    }
}
