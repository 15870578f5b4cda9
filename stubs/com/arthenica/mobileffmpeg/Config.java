// Stand-in for mobile-ffmpeg's Config, which is not served here: it keeps the statistics callback
// and the output of the last command that FFmpeg ran through Debian's ffmpeg.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;

    static StatisticsCallback statisticsCallback;
    static String lastCommandOutput = "";

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }
}
