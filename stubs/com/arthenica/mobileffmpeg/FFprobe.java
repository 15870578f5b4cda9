// Stand-in for mobile-ffmpeg's FFprobe, which is not served here: it asks Debian's ffprobe.
package com.arthenica.mobileffmpeg;

import java.io.InputStream;

public class FFprobe {
    /** Probes a file or URL; null when ffprobe can't read its duration. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).start();
            try (InputStream output = process.getInputStream()) {
                double seconds = Double.parseDouble(new String(output.readAllBytes()).trim());
                return new MediaInformation(Math.round(seconds * 1000));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
