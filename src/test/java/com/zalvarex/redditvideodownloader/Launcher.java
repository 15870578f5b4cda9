package com.zalvarex.redditvideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: the app hosted by Robolectric. It opens MainActivity, with the URL shared into it
 * when -Durl is given, taps Download, taps Allow on the storage request, runs the main looper
 * until the download ends and prints what the screen showed. -Dstorage is the phone's external
 * storage, where the video is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * JUnit runs the one test so Robolectric can host the app; the exit code is 0 only when it
     * passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        // -Dstorage is required: without it Paths.get gets null and throws.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        MainActivity activity = open(System.getProperty("url", ""));
        TextView title = activity.findViewById(R.id.text_download_title);
        TextView details = activity.findViewById(R.id.text_download_details);
        // Arrays, since the lambda can't reassign locals; starting from "" skips printing empty
        // texts.
        String[] shown = {"", ""};
        int[] toasts = {0};
        download(activity, true, () -> {
            // Only a toast newer than the last one counted is printed.
            if (ShadowToast.shownToastCount() > toasts[0]) {
                toasts[0] = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!shown[0].equals(title.getText().toString())) {
                System.out.println("Title: " + (shown[0] = title.getText().toString()));
            }
            if (!shown[1].equals(details.getText().toString())) {
                System.out.println("Details: " + (shown[1] = details.getText().toString()));
            }
        });
    }

    /** Opens the app as its launcher icon does, or as sharing a link into it does when url isn't empty. */
    static MainActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Taps Download, answers the storage request (Allow or Deny) and runs the main looper, calling
     * eachTurn, until the input is enabled again, which the app does when the download ends.
     */
    static void download(MainActivity activity, boolean allow, Runnable eachTurn) throws InterruptedException {
        activity.findViewById(R.id.button_download).performClick();
        // Once right after the tap, before the storage request is answered.
        eachTurn.run();
        // Null when the app asked for no permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            if (allow) {
                // Granted before the callback so a check the app makes there sees it.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        // Each turn moves the looper's clock 50 ms and sleeps 50 ms so worker threads run; after
        // 2400 turns, about 2 minutes of sleep, the loop just ends and the caller's assertions
        // fail instead.
        for (int turn = 0; turn < 2400 && !activity.findViewById(R.id.button_download).isEnabled(); turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            eachTurn.run();
            Thread.sleep(50);
        }
        // A last second of looper time runs work the end posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        eachTurn.run();
    }
}
