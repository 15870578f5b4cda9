/*
 * Checks the entry screen under Robolectric: its first views and notification channel, a shared
 * link filling the URL field, Cancel returning from the progress screen, and
 * Utils.isNetworkAvailable against shadowed connectivity states. Launcher.open uses a send intent
 * only for a non-empty URL, so an empty one opens the app as from its icon.
 */
package com.zalvarex.redditvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvarex.helper.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensOnTheEntryScreen() {
        MainActivity activity = Launcher.open("");
        assertTrue(activity.findViewById(R.id.edit_media_url).isShown());
        assertTrue(activity.findViewById(R.id.button_download).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
        // Channel "0" already exists right after launch, before any download.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("0"));
    }

    @Test
    public void aSharedLinkPrefillsTheUrl() {
        String url = "https://www.reddit.com/r/videos/comments/abc123/a_post/";
        TextView urlField = Launcher.open(url).findViewById(R.id.edit_media_url);
        assertEquals(url, urlField.getText().toString());
    }

    @Test
    public void cancelBringsTheEntryScreenBackWhenNoDownloadRuns() {
        MainActivity activity = Launcher.open("");
        // Calls the animation directly, with no download running; idling one second lets it
        // finish.
        activity.animateProgressScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_enter).getVisibility());
        activity.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_enter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void theNetworkIsAvailableOnlyWhenOneIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        // A null context gives false.
        assertFalse(Utils.isNetworkAvailable(null));
        // Robolectric's default network counts as connected.
        assertTrue(Utils.isNetworkAvailable(context));
        // Each network type is marked disconnected, so none remains connected.
        for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
            shadowOf(connectivityManager).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(Utils.isNetworkAvailable(context));
    }
}
