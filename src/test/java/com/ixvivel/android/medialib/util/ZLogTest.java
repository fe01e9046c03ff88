/*
 * Checks ZLog's debug switch: while it is off, no d, i or e call reaches Robolectric's log; once
 * on, e with an exception logs under the LiveSDK tag, and d with a tag logs under that tag.
 */
package com.ixvivel.android.medialib.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZLogTest {

    @Test
    public void logsNothingUntilEnabled() {
        // Calls without a tag would go to LiveSDK, which is the tag checked below.
        ZLog.d("hidden");
        ZLog.d("Tag", "hidden");
        ZLog.i("hidden");
        ZLog.e("hidden");
        ZLog.e("hidden", new Exception("cause"));
        assertTrue(ShadowLog.getLogsForTag("LiveSDK").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty());

        // The switch stays set beyond this test, so finally turns it off again for the tests that
        // follow.
        ZLog.setDebugEnable(true);
        try {
            ZLog.e("shown", new Exception("cause"));
            ZLog.d("Tag", "shown");
        } finally {
            ZLog.setDebugEnable(false);
        }
        // The message is joined to the exception's message by a colon.
        assertEquals("shown:cause", ShadowLog.getLogsForTag("LiveSDK").get(0).msg);
        assertEquals("shown", ShadowLog.getLogsForTag("Tag").get(0).msg);
    }
}
