// Stand-in for mobile-ffmpeg's StatisticsCallback, which is not served here.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
