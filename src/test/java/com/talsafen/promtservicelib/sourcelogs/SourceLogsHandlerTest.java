/*
 * Checks under Robolectric that the app loads with its expected package name, then drives
 * SourceLogsHandler's static source state through VOICE, TEXT, TEXT and asserts what getSourceLog
 * and getCorrectSourceLog report.
 */
package com.talsafen.promtservicelib.sourcelogs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceLogsHandlerTest {

    @Test
    public void appLoadsAndTextRightAfterVoiceCountsAsVoice() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.talsafen.hwcn", context.getPackageName());
        SourceLogsHandler.setSourceLog(SourceLogs.VOICE);
        SourceLogsHandler.setSourceLog(SourceLogs.TEXT);
        // A TEXT set right after VOICE still reads as VOICE, while getCorrectSourceLog gives the
        // TEXT actually set.
        assertEquals(SourceLogs.VOICE, SourceLogsHandler.getSourceLog());
        assertEquals(SourceLogs.TEXT, SourceLogsHandler.getCorrectSourceLog());
        SourceLogsHandler.setSourceLog(SourceLogs.TEXT);
        assertEquals(SourceLogs.TEXT, SourceLogsHandler.getSourceLog());
    }
}
