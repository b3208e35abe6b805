/*
 * Keeps the latest source and the one before it in static fields shared across the process, so one
 * caller sets it with setSourceLog and any other reads it back.
 */
package com.talsafen.promtservicelib.sourcelogs;

import android.util.Log;

public class SourceLogsHandler {

    // текущее значение SourceLog
    private static SourceLogs sourceLog;
    private static SourceLogs prevSourceLog; // предыдущее значение sourceLog

    public static SourceLogs getCorrectSourceLog(){
        return sourceLog;
    }

    /**
     * After setting VOICE then TEXT this returns VOICE while getCorrectSourceLog returns TEXT; a
     * further TEXT makes the previous value TEXT, so TEXT is returned.
     */
    public static SourceLogs getSourceLog(){
        // TEXT сразу после VOICE считается VOICE

        if (prevSourceLog == SourceLogs.VOICE && sourceLog == SourceLogs.TEXT) {
            return SourceLogs.VOICE;
        } else {
            return sourceLog;
        }
    }

    public static void setSourceLog(SourceLogs sourceLog) {
        // The first call has no history, so both fields take the same value and nothing is logged.
        if (prevSourceLog == null) {
            prevSourceLog = sourceLog;
            SourceLogsHandler.sourceLog = sourceLog;
        } else if (prevSourceLog != null) {
            // The raw current value, not the VOICE-adjusted one, becomes the previous value.
            prevSourceLog = getCorrectSourceLog();
            SourceLogsHandler.sourceLog = sourceLog;
            Log.i("SOURCE_LOG: current", getSourceLog().toString());
        }
    }
}
