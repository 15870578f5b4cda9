/*
 * Runs the app's whole download flow under Robolectric against a local HTTP server that serves
 * post listings and media from a temporary folder. The ffmpeg command line makes the media once
 * for the class. Each test then gets fresh posts and storage folders and a new server on a free
 * port. The helpers write a listing at r/videos/comments/<id>/post/.json and copy media to
 * <id>/DASH_720.mp4, and Launcher opens the activity with that post URL and drives it until the
 * input is enabled again. Each outcome is judged by the single saved file, its stream types as
 * ffprobe reports them, the latest toast and the views.
 */
package com.zalvarex.redditvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import redditserver.RedditServer;

/** Downloads through the stand-in Reddit server, with media that Debian's ffmpeg makes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled once by makeMedia, then only read by video() in every test.
     */
    private static Path media;
    /**
     * Root the server answers from: a request path is this folder's relative path, so listings and
     * media are written where their URLs point.
     */
    private Path posts;
    /**
     * Becomes the external storage directory, so each test saves into its own empty Reddit Videos
     * folder.
     */
    private Path storage;
    private HttpServer server;
    /**
     * Base URL with the port the server chose; it goes into post URLs and into each video's
     * fallback_url.
     */
    private String host;

    @BeforeClass
    public static void makeMedia() throws Exception {
        media = Files.createTempDirectory("media");
        // 40 seconds gives progress tests several "<n> of 40 seconds" updates, and +faststart puts
        // the mp4 index at the front of the file.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=40:size=320x240:rate=25",
                "-preset", "ultrafast", "-movflags", "+faststart", media.resolve("video.mp4").toString());
        // Ten seconds of audio; only its presence as a second stream is checked.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=10", media.resolve("audio.mp4").toString());
        // A raw H.264 stream has no duration for ffprobe to read.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=5:size=320x240:rate=25",
                "-f", "h264", media.resolve("video.h264").toString());
        // Plain text under an mp4 name, for the case where ffmpeg can't read the video.
        Files.writeString(media.resolve("broken.mp4"), "not a video");
    }

    @Before
    public void startServer() throws IOException {
        posts = Files.createTempDirectory("posts");
        storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Port 0 lets the system pick a free port, so tests never contend for a fixed one.
        server = RedditServer.start(posts, 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once; the temporary folders stay on disk.
        server.stop(0);
    }

    @Test
    public void aPostWithAudioIsSavedWithBoth() throws Exception {
        MainActivity activity = download(post("withaudio", video("withaudio", "video.mp4", true)));
        // Two streams show the DASH_audio file was joined to the video, and the empty field shows
        // the URL was cleared after success.
        assertEquals(List.of("video", "audio"), streams(saved(activity, "withaudio")));
        assertEquals("", ((TextView) activity.findViewById(R.id.edit_media_url)).getText().toString());
    }

    @Test
    public void aPostWithoutAudioIsSavedAsVideoAlone() throws Exception {
        MainActivity activity = download(post("silent", video("silent", "video.mp4", false)));
        // No DASH_audio file exists, so the server answers that request with 403 and only the
        // video stream is saved.
        assertEquals(List.of("video"), streams(saved(activity, "silent")));
    }

    @Test
    public void aCrosspostTakesItsVideoParent() throws Exception {
        String parent = video("parent", "video.mp4", true);
        // Neither the post nor its first parent is a video, so only the second parent can be
        // downloaded; its title and id then name the screen and the file.
        MainActivity activity = download(post("crosspost", "{\"is_video\": false, \"title\": \"Crosspost\", \"id\": \"crosspost\","
                + " \"crosspost_parent_list\": [{\"is_video\": false}, " + parent + "]}"));
        assertEquals("Post parent", ((TextView) activity.findViewById(R.id.text_download_title)).getText().toString());
        assertEquals(List.of("video", "audio"), streams(saved(activity, "parent")));
    }

    @Test
    public void progressMovesOnScreenAndInTheNotification() throws Exception {
        // Opened and downloaded in two steps so the watchers are attached before Download is
        // tapped.
        MainActivity activity = Launcher.open(post("progress", video("progress", "video.mp4", false)));
        List<String> details = watch(activity.findViewById(R.id.text_download_details));
        ProgressBar bar = activity.findViewById(R.id.progress_download);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        List<Integer> barProgress = new ArrayList<>();
        List<Integer> notificationProgress = new ArrayList<>();
        // Samples the bar and notification 0 on every looper turn; on early turns the notification
        // may not exist yet.
        Launcher.download(activity, true, () -> {
            barProgress.add(bar.getProgress());
            Notification notification = shadowOf(notifications).getNotification(0);
            if (notification != null) {
                notificationProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        });
        saved(activity, "progress");
        // At least two different second counts show updates arrived during the run. A text set off
        // the UI thread carries a prefix, so it fails this whole-string match.
        assertTrue(details.toString(), details.stream().filter(text -> text.matches("\\d+ of 40 seconds")).distinct().count() >= 2);
        assertTrue(barProgress.toString(), barProgress.stream().anyMatch(progress -> progress > 0 && progress < 100));
        assertEquals(100, bar.getProgress());
        // A value strictly between 0 and 40000, the 40-second length in milliseconds, shows a
        // mid-run report in the notification.
        assertTrue(notificationProgress.toString(), notificationProgress.stream().anyMatch(progress -> progress > 0 && progress < 40000));
        Notification done = shadowOf(notifications).getNotification(0);
        assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getInt gives 0 when the extra is absent, so the finished notification keeps no progress
        // maximum.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void aDurationThatCantBeProbedShowsTheIndeterminateBar() throws Exception {
        // The raw H.264 stream has no readable duration, so the probe yields no length.
        MainActivity activity = Launcher.open(post("raw", video("raw", "video.h264", false)));
        List<String> details = watch(activity.findViewById(R.id.text_download_details));
        Launcher.download(activity, true, () -> { });
        saved(activity, "raw");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_indeterminate).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_download).getVisibility());
        // Without a length, the details show only the elapsed time, as "<n> seconds".
        assertTrue(details.toString(), details.stream().anyMatch(text -> text.matches("\\d+ seconds")));
    }

    @Test
    public void theUIThreadRunsOnWhileTheVideoIsProbed() throws Exception {
        CompletableFuture<Void> probing = new CompletableFuture<>();
        CompletableFuture<Boolean> answered = new CompletableFuture<>();
        // The video's first request, the probe's, waits until the UI thread takes a turn, or 5 seconds.
        server.createContext("/slow/", exchange -> {
            // This context is a longer prefix than the server's "/", so it takes every /slow/
            // request in place of the copied file; getPath excludes the ?source query.
            if (exchange.getRequestURI().getPath().endsWith("DASH_720.mp4")) {
                probing.complete(null);
                // Holds this server thread until the UI-thread callback completes answered, or
                // completes it with false after 5 seconds, which fails the test.
                answered.completeOnTimeout(false, 5, TimeUnit.SECONDS).join();
            }
            // Every /slow/ request then gets 403, so the download ends with the failed-video toast
            // and Launcher's loop can stop.
            byte[] body = "Forbidden".getBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        MainActivity activity = Launcher.open(post("slow", video("slow", "video.mp4", false)));
        Launcher.download(activity, true, () -> {
            // Once the probe request is blocked, this callback can only run if the probe does not
            // hold the UI thread.
            if (probing.isDone()) {
                answered.complete(true);
            }
        });
        assertTrue(answered.join());
        assertFailed(activity, R.string.toast_failed_video);
    }

    @Test
    public void anEmptyFieldTakesTheClipboard() throws Exception {
        MainActivity activity = Launcher.open("");
        Launcher.download(activity, true, () -> { });
        // The clipboard is still empty here, so the empty field gives the no-URL toast.
        assertFailed(activity, R.string.toast_no_url);
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "https://v.redd.it/abc123"));
        Launcher.download(activity, true, () -> { });
        assertFailed(activity, R.string.toast_v_redd_it_not_supported);
        // The clipboard text stays in the field even though it is refused.
        assertEquals("https://v.redd.it/abc123", ((TextView) activity.findViewById(R.id.edit_media_url)).getText().toString());
    }

    @Test
    public void urlsThatCantBeAPostAreRefused() throws Exception {
        // A port that is not a number gets the invalid-URL toast; a v.redd.it link gets its own
        // refusal.
        assertFailed(download("www.reddit.com:port/r/videos/"), R.string.toast_invalid_url);
        assertFailed(download("v.redd.it/abc123"), R.string.toast_v_redd_it_not_supported);
    }

    @Test
    public void theListingIsAskedForWithoutTheQuery() throws Exception {
        List<URI> asked = new ArrayList<>();
        server.createContext("/r/videos/comments/query/", exchange -> {
            asked.add(exchange.getRequestURI());
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        download(host + "/r/videos/comments/query/post/?utm_source=share&utm_medium=web");
        // The share query is dropped and .json is appended to the post path.
        assertEquals(List.of(URI.create("/r/videos/comments/query/post/.json")), asked);
    }

    @Test
    public void listingsWithoutAVideoAreRefused() throws Exception {
        // No video in the post or in its only parent.
        assertFailed(download(post("text", "{\"is_video\": false, \"crosspost_parent_list\": [{\"is_video\": false}]}")),
                R.string.toast_not_video);
        // Overwrites the listing with one that has no data children.
        Files.writeString(posts.resolve("r/videos/comments/text/post/.json"), "[{\"kind\": \"Listing\"}]");
        assertFailed(download(host + "/r/videos/comments/text/post/"), R.string.toast_invalid_url);
        // No listing file exists, so the server answers 403.
        assertFailed(download(host + "/r/videos/comments/missing/post/"), R.string.toast_invalid_url);
    }

    @Test
    public void aVideoThatFFmpegCantReadFails() throws Exception {
        assertFailed(download(post("broken", video("broken", "broken.mp4", false))), R.string.toast_failed_video);
    }

    @Test
    public void refusedStorageStopsTheDownload() throws Exception {
        // No listing exists for this post; the denied permission has to stop the download first.
        MainActivity activity = Launcher.open(host + "/r/videos/comments/refused/post/");
        Launcher.download(activity, false, () -> { });
        assertFailed(activity, R.string.no_storage_permissions);
        // list() returns null because the Reddit Videos folder was never created.
        assertNull(storage.resolve("Reddit Videos").toFile().list());
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows ffmpeg's errors in the test output; a nonzero exit fails the class
        // setup.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private String post(String id, String data) throws IOException {
        Path listing = posts.resolve("r/videos/comments/" + id + "/post/.json");
        Files.createDirectories(listing.getParent());
        // Places the data as the first child of the first listing.
        Files.writeString(listing, "[{\"data\": {\"children\": [{\"data\": " + data + "}]}}]");
        return host + "/r/videos/comments/" + id + "/post/";
    }

    /** A video post's data, its files copied from the made media. */
    private String video(String id, String videoFile, boolean audio) throws IOException {
        Files.createDirectories(posts.resolve(id));
        // This path matches the fallback_url below; the server reads only the path, so
        // ?source=fallback is ignored.
        Files.copy(media.resolve(videoFile), posts.resolve(id + "/DASH_720.mp4"));
        if (audio) {
            Files.copy(media.resolve("audio.mp4"), posts.resolve(id + "/DASH_audio.mp4"));
        }
        return "{\"is_video\": true, \"title\": \"Post " + id + "\", \"id\": \"" + id + "\", \"media\": {\"reddit_video\":"
                + " {\"fallback_url\": \"" + host + "/" + id + "/DASH_720.mp4?source=fallback\"}}}";
    }

    private static MainActivity download(String url) throws InterruptedException {
        MainActivity activity = Launcher.open(url);
        Launcher.download(activity, true, () -> { });
        return activity;
    }

    /** The one video saved, named after the post id, whose place the toast told. */
    private File saved(MainActivity activity, String id) {
        File[] files = storage.resolve("Reddit Videos").toFile().listFiles();
        assertEquals(1, files.length);
        // The post id, a dash and six hex digits or dashes, e.g. withaudio-3f9a1c.mp4.
        assertTrue(files[0].getName(), files[0].getName().matches(id + "-[0-9a-f-]{6}\\.mp4"));
        // The success toast must name this very file and its folder.
        assertEquals(activity.getString(R.string.toast_downloaded_video, files[0].getName(), files[0].getParent()),
                ShadowToast.getTextOfLatestToast());
        return files[0];
    }

    private static List<String> streams(File file) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file.getPath()).start();
        // csv=p=0 prints one codec_type per line, e.g. "video\naudio", which splits into [video,
        // audio] in stream order.
        return List.of(new String(ffprobe.getInputStream().readAllBytes()).trim().split("\\s+"));
    }

    /** Each text the view shows, marked where it was set off the UI thread. */
    private static List<String> watch(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The prefix makes a text set off the main looper fail any whole-string match the
                // tests use.
                texts.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off the UI thread: ") + s);
            }
        });
        return texts;
    }

    private static void assertFailed(MainActivity activity, int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // Both controls are enabled again after a failure; Launcher's loop also stops on the
        // button's state.
        assertTrue(activity.findViewById(R.id.edit_media_url).isEnabled());
        assertTrue(activity.findViewById(R.id.button_download).isEnabled());
    }
}
