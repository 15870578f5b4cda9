// Stand-in for mobile-ffmpeg's Statistics, which is not served here.
package com.arthenica.mobileffmpeg;

/**
 * Only time is kept; mobile-ffmpeg's also carries frame number, size, bitrate and speed.
 */
public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** How far ffmpeg has written, in milliseconds. */
    public int getTime() {
        return time;
    }
}
