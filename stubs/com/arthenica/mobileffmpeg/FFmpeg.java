// Stand-in for mobile-ffmpeg's FFmpeg, which is not served here and whose native libraries can't
// load on the JVM: it runs Debian's ffmpeg with the same arguments.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    /** Runs ffmpeg, handing each of its progress reports to the statistics callback, and returns its exit code. */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-nostats", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                if (line.startsWith("out_time_us=") && !line.endsWith("N/A") && Config.statisticsCallback != null) {
                    try {
                        Config.statisticsCallback.apply(new Statistics((int) (Long.parseLong(line.substring(12)) / 1000)));
                    } catch (RuntimeException e) {
                        // The command goes on: a failing callback only loses its report.
                        Log.e("mobile-ffmpeg", "Statistics callback failed", e);
                    }
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            output.append(e);
            return 1;
        } finally {
            Config.lastCommandOutput = output.toString();
        }
    }
}
