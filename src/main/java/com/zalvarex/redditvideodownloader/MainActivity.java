/*
 * Downloads a Reddit post's video to external storage, muxing in its separate audio track with
 * FFmpeg. The URL comes from the text field, a shared plain-text intent or, if the field is empty,
 * the clipboard. The Download tap leads to checkPermissions, then getVideoURLS, which fetches the
 * post's JSON through Volley. parseRedditResponse finds the video and derives the audio URL, and
 * prepareDownload probes that audio URL. download then runs FFprobe and FFmpeg off the UI thread,
 * reporting progress to the views and an ongoing notification. The downloading flag, shared by
 * these steps, keeps only one download active, and an interstitial ad loaded at startup may be
 * shown when a download finishes.
 */
package com.zalvarex.redditvideodownloader;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalvarex.helper.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity  {
    final String TAG = "VDMain";

    private TextInputEditText urlEditText;
    private Button downloadButton;
    private Button cancelButton;
    private TextInputLayout urlInput;
    private LinearLayout enterLayout;
    private LinearLayout loadingLayout;
    private ProgressBar downloadProgress;
    private ProgressBar indeterminateProgress;
    private TextView downloadInfo;
    private TextView downloadTitle;

    /**
     * Set true in getVideoURLS and cleared only by downloadFailed or downloadFinished; while true,
     * getVideoURLS returns at once and the back button does nothing.
     */
    private boolean downloading = false;

    private RequestQueue requestQueue;

    private int shortAnimationDuration;

    /**
     * Matched in onRequestPermissionsResult so the flow resumes with getVideoURLS once the user
     * answers the dialog.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    /**
     * Shared by createNotificationChannel and the builder in download, so progress notifications
     * land in the low-importance channel registered at startup.
     */
    private static final String CHANNEL_ID = "0";
    /**
     * One fixed id, so every notify call in download, including those of a later download,
     * replaces the same notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 0;
    private  InterstitialAd mInterstitialAd;
     AdRequest adRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        createNotificationChannel();
        // The ad is only created when some network is connected; otherwise mInterstitialAd stays
        // null, which downloadFinished checks before showing it.
        if (Utils.isNetworkAvailable(getApplicationContext())) {



            mInterstitialAd = new InterstitialAd(this);

            // set the ad unit ID
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            // Retry loading the ad when it fails to load
            mInterstitialAd.setAdListener(new AdListener() {
                // Each load failure immediately requests another ad, so loading keeps retrying for
                // as long as the activity lives.
                public void onAdFailedToLoad(int errorCode) {

                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }



        urlEditText = findViewById(R.id.edit_media_url);
        downloadButton = findViewById(R.id.button_download);
        cancelButton = findViewById(R.id.button_cancel);
        urlInput = findViewById(R.id.input_media_url);
        enterLayout = findViewById(R.id.layout_enter);
        loadingLayout = findViewById(R.id.layout_loading);
        downloadInfo = findViewById(R.id.text_download_details);
        downloadTitle = findViewById(R.id.text_download_title);
        downloadProgress = findViewById(R.id.progress_download);
        indeterminateProgress = findViewById(R.id.progress_indeterminate);



        // The system's short animation time, used by both cross-fades so they match.
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Replaced by the download_button_back text in downloadFinished after the first completed
        // download.
        cancelButton.setText("downloading..");

        // Only the entry form is visible at start; animateProgressScreen later fades the loading
        // layout in.
        loadingLayout.setVisibility(View.GONE);

        // A 1 MiB disk cache in the app cache directory; the queue is started here and stopped in
        // onDestroy.
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();

        // Prefill the URL with shared plain text
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a plain-text ACTION_SEND prefills the field; any other launch leaves it empty, so
        // getVideoURLS falls back to the clipboard.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    // Update UI to reflect text being shared
                    urlEditText.setText(sharedText);

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Each onCreate starts its own queue, so its dispatcher threads stop with this activity.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * On API 23 and up the storage permission is checked at runtime, and a missing grant defers
     * the flow to onRequestPermissionsResult; below that it is granted at install, so the flow
     * continues directly.
     */
    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                getVideoURLS();
            }
        } else {
            getVideoURLS();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, as when the request is interrupted, does nothing; the form is
            // still enabled because getVideoURLS has not run yet.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    downloadFailed(R.string.no_storage_permissions);

                } else if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getVideoURLS();

                }
            }
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getResources().getString(R.string.download_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns to the entry form only once no download is active.
     */
    public void onCancelClick(View view) {
        if (!downloading) {
            animateEnterScreen();
        }
    }

    /**
     * Unlike the resource-id overload, this leaves the details text untouched.
     */
    public void downloadFailed(String msg) {
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
        downloading = false;
        setEnabledInput(true);
    }
    /**
     * Clears the previous attempt's details before a new one starts.
     */
    public void resetViews() {

        downloadInfo.setText("");
    }

    public void downloadFailed(int stringResId) {
        Toast.makeText(MainActivity.this, stringResId, Toast.LENGTH_SHORT).show();
        downloading = false;
        setEnabledInput(true);
        downloadInfo.setText(R.string.download_finished_label);
    }

    /**
     * The caller in download passes the generated file name as title and the destination folder as
     * file, so the toast shows those two values.
     */
    public void downloadFinished(final String title, final String file) {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

        Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.toast_downloaded_video), title, file), Toast.LENGTH_SHORT).show();
        urlEditText.setText("");
        downloadFinished();
    }

    /**
     * Relabels the cancel button so it works as a way back to the entry form.
     */
    public void downloadFinished() {
        downloading = false;
        setEnabledInput(true);
        cancelButton.setText(R.string.download_button_back);
        downloadInfo.setText(R.string.download_finished_label);
    }

    /**
     * Disabled while a download runs so the URL cannot change mid-flow.
     */
    public void setEnabledInput(boolean enabled) {
        urlEditText.setEnabled(enabled);
        downloadButton.setEnabled(enabled);
        urlInput.setEnabled(enabled);

    }

    /**
     * The entry form fades out and is set GONE at the end, so it no longer takes space or clicks.
     * setListener(null) clears the listener animateEnterScreen left on the loading layout's reused
     * animator, which would otherwise hide it again at the end of this fade.
     */
    public void animateProgressScreen() {
        loadingLayout.setAlpha(0f);
        loadingLayout.setVisibility(View.VISIBLE);

        loadingLayout.animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null);

        enterLayout.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        enterLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Mirror of animateProgressScreen; clearing the listener here stops the earlier GONE callback
     * on the entry form's animator from hiding it after it fades back in.
     */
    public void animateEnterScreen() {
        enterLayout.setAlpha(0f);
        enterLayout.setVisibility(View.VISIBLE);

        enterLayout.animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null);

        loadingLayout.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The toast appears before the permission check, so it shows even when the dialog then
     * interrupts the flow.
     */
    public void downloadVideo(View view) {
        Toast.makeText(MainActivity.this, "please wait parsing video..", Toast.LENGTH_LONG).show();
        checkPermissions();
    }

    public void getVideoURLS() {
        // Guards against a second tap starting a parallel request while one is in flight.
        if (downloading) {
            return;
        }
        resetViews();
        downloading = true;
        setEnabledInput(false);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);


        // An empty field takes the clipboard text; with nothing on the clipboard it stays empty
        // and the length check below fails with toast_no_url.
        if(urlEditText.getText().toString().equals(""))
        {
            if (clipboard.getText() != null) {
                urlEditText.setText(clipboard.getText().toString());
            }else {
                urlEditText.setText("");
            }
        }


        final String userURL = urlEditText.getText().toString();

        if (userURL.length() == 0) {
            downloadFailed(R.string.toast_no_url);
            return;
        }

        URL reddit_url = null;

        String userURLWithScheme = userURL;
        if (!(userURL.startsWith("http://") || userURL.startsWith("https://"))) {
            userURLWithScheme = "https://" + userURLWithScheme;
        }

        try {
            reddit_url = new URL(userURLWithScheme);
        } catch (MalformedURLException mf) {
            downloadFailed(R.string.toast_invalid_url);
            return;
        }

        // Direct v.redd.it links are refused, since the flow needs the post page's JSON listing.
        if ("v.redd.it".equals(reddit_url.getHost())) {
            downloadFailed(R.string.toast_v_redd_it_not_supported);
            return;
        }

        String url = reddit_url.toString();

        if (reddit_url.getQuery() != null) {
            try {
                url = url.replace("?" + reddit_url.getQuery(), "");
            } catch (Exception e) {
                Log.e(TAG, "Remove query error", e);
            }
        }

        Log.d(TAG, url);

        // A URL already ending in .json is not extended twice.
        if (!url.endsWith(".json")) {
            url = url + ".json";
        }

        // Volley delivers both callbacks on the main thread; any network or HTTP error is reported
        // to the user as an invalid URL.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        parseRedditResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        downloadFailed(R.string.toast_invalid_url);
                        Log.e(TAG, "Request error", error);
                    }
                });

        requestQueue.add(jsonArrayRequest);
    }

    /**
     * The post sits at response[0].data.children[0].data. A missing key or wrong type throws a
     * JSONException, and the catch below turns it into the invalid-URL toast.
     */
    public void parseRedditResponse(JSONArray response) {
        try {

            JSONObject redditObj = response.getJSONObject(0);
            redditObj = redditObj.getJSONObject("data");
            JSONArray children = redditObj.getJSONArray("children");
            redditObj = children.getJSONObject(0);
            redditObj = redditObj.getJSONObject("data");
            Boolean is_video=redditObj.getBoolean("is_video");
            if(!is_video){
                is_video=false;
                // When the post itself is not a video, redditObj moves to the first crosspost
                // parent whose is_video is true, so title, media and id then come from that
                // parent.
                if(redditObj.has("crosspost_parent_list")){
                    JSONArray crosspost_parent_list=redditObj.getJSONArray("crosspost_parent_list");
                    for (int i=0; i<crosspost_parent_list.length(); i++){
                        redditObj=crosspost_parent_list.getJSONObject(i);
                        if(redditObj.getBoolean("is_video")) {
                            is_video = true;
                            break;
                        }
                    }
                }
                if(!is_video){
                    downloadFailed(R.string.toast_not_video);
                    return;
                }
            }
            // Read from whichever object was chosen above, the post or its crosspost parent.
            String parse_title = redditObj.getString("title");
            downloadTitle.setText(parse_title);

            JSONObject videoObj = redditObj.getJSONObject("media");
            videoObj = videoObj.getJSONObject("reddit_video");
            String video_url = videoObj.getString("fallback_url");
            // The trailing slash is added before the audio URL is built, and the replaceFirst
            // below then drops it from the audio URL.
            if (!video_url.endsWith("/")) {
                video_url = video_url + "/";
            }

            String parse_id = redditObj.getString("id");

            // e.g. id "abc123" plus the first six characters of a random UUID gives
            // "abc123-1f3e9a.mp4", so repeated downloads of one post do not overwrite each other.
            String video_name = parse_id+"-"+UUID.randomUUID().toString().substring(0, 6)+".mp4";

            String audio_url = video_url.replaceFirst("DASH.*", "DASH_audio.mp4");
            Log.i("audiourl",audio_url);

            prepareDownload(video_name, video_url, audio_url);

        } catch (Exception e) {
            downloadFailed(R.string.toast_invalid_url);
            Log.e(TAG, "Parse error", e);
        }
    }



    /**
     * GETs the audio URL only to learn whether it exists, and discards the body. On success the
     * download includes audio. An AuthFailureError, which Volley raises for HTTP 401 or 403, is
     * taken to mean no audio track, so only the video is saved. Any other error fails the
     * download. Volley calls back on the main thread, so download is started on a new thread
     * because FFprobe blocks.
     */
    public void prepareDownload(final String filename, final String videoURL, final String audioURL) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, audioURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                download(filename, videoURL, audioURL);
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof AuthFailureError) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            download(filename, videoURL, null);
                        }
                    }).start();
                } else {
                    Log.e(TAG, "Audio error", error);
                    downloadFailed(R.string.toast_invalid_url);
                }
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * Counts statistics callbacks for the current download; it is written from the FFmpeg
     * statistics callback.
     */
    private int statisticsLoop = 0;

    public void download(final String filename, final String videoURL, final String audioURL) {
        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Files go to "<external storage root>/Reddit Videos/<filename>", and the folder is
        // created on first use.
        final String dest_dir = externalDir + "/Reddit Videos";
        File destDir = new File(dest_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        final  String dest = dest_dir + "/" + filename;

        // FFprobe runs synchronously on the calling thread, which prepareDownload starts off the UI
        // thread, so views are set through runOnUiThread. Any failure reading the duration falls
        // back to -1, which selects indeterminate progress.
        MediaInformation mediaInformation = FFprobe.getMediaInformation(videoURL);

        Long videoTc;
        try {
            videoTc = mediaInformation.getDuration();
        } catch (Exception e) {
            videoTc = -1L;
        }
        final Long finalVideoTc = videoTc;

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Ongoing and silent while the download runs; it becomes dismissible once FFmpeg returns.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Downloading")
                .setContentText("Downloading...")
                .setSmallIcon(R.drawable.ic_stat_reddit_video_downloader_white)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setSound(null);

        // A known duration gives a 0 to 100 bar on screen, while the notification's maximum is the
        // raw duration, compared later against raw statistics times.
        if (finalVideoTc > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    indeterminateProgress.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setProgress(0);
                }
            });
            notificationBuilder.setProgress(finalVideoTc.intValue(), 0, false);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    indeterminateProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.GONE);
                }
            });
            notificationBuilder.setProgress(0, 0, true);
        }

        // The form only fades out here, after the JSON request and audio probe succeed, so earlier
        // failures leave the entry screen in place.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateProgressScreen();
            }
        });
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        // Reset here so the statistics callback's first-callback check applies to each new
        // download, not only the first one.
        statisticsLoop = 0;

        // Read once before the callback, so each statistics update only formats them.
        final String statsDeterminate = getResources().getString(R.string.download_progress_determinate);
        final String statsIndeterminate = getResources().getString(R.string.download_progress_indeterminate);
        // This callback runs off the UI thread while FFmpeg works, so it sets the details text on
        // the UI thread.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                // e.g. duration 60000 and time 15000 give 15000 * 100 / 60000 = 25 percent.
                int time = newStatistics.getTime();
                int percent = time * 100 / finalVideoTc.intValue();
                // On the first callback only, an update above 80 percent is skipped; every later
                // callback passes this check.
                if (statisticsLoop != 0 || percent <= 80) {
                    if (finalVideoTc > 0) {
                        Log.d(TAG, percent + "%");
                        downloadProgress.setProgress(percent);

                        // Both values are divided by 1000 for display, e.g. 15000 and 60000 are
                        // shown as 15 and 60.
                        String statsString = String.format(statsDeterminate, time / 1000, finalVideoTc.intValue() / 1000);
                        Log.d(TAG, statsString);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadInfo.setText(statsString);
                            }
                        });

                        // The notification gets the raw time against the duration, not the
                        // percentage used for the on-screen bar.
                        notificationBuilder.setProgress(finalVideoTc.intValue(), newStatistics.getTime(), false);
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }
                    else {
                        String statsString = String.format(statsIndeterminate, time / 1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadInfo.setText(statsString);
                            }
                        });
                    }
                }
                // Incremented on every callback, including a skipped first one.
                statisticsLoop++;
            }
        });

        Log.d(TAG, videoURL);

        // With no audio, only the first video stream of the input is written. With audio, video is
        // copied without re-encoding, audio is encoded to AAC, and the first video of input 0 is
        // paired with the first audio of input 1. -y overwrites an existing file at dest.
        final String[] command;
        if (audioURL == null)
            command = new String[]{"-y", "-i", videoURL, "-map", "0:v:0", dest};
        else {
            // combine video and audio!
            command = new String[]{"-y", "-i", videoURL, "-i", audioURL, "-c:v", "copy", "-c:a", "aac", "-map", "0:v:0", "-map", "1:a:0", dest};
        }

        final MainActivity mainActivity = this;
        // FFmpeg.execute blocks until the command ends, so it runs on its own thread, and results
        // go back to the views through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int rc = FFmpeg.execute(command);

                if (rc == RETURN_CODE_SUCCESS) {
                    Log.d(TAG, "Command execution completed successfully.");

                    File f = new File(dest);
                    Uri contentUri = Uri.fromFile(f);
                    // Asks the media scanner to index the new file so gallery apps can find it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

                    notificationBuilder.setContentText("Download complete");

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress.setProgress(100);
                            downloadFinished(filename, dest_dir);
                        }
                    });
                } else {
                    notificationBuilder.setContentText("Download failed");
                    Log.d(TAG, String.format("Command execution failed with rc=%d and the output below.", rc));
                    // The FFmpeg output of the failed run is written to the log at INFO level to
                    // help diagnose the failure.
                    Config.printLastCommandOutput(android.util.Log.INFO);

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress.setProgress(100);
                            downloadFailed(R.string.toast_failed_video);
                        }
                    });
                }
                // After either outcome the progress bar is removed, and the same notification id
                // replaces the ongoing notification with a dismissible one.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setOngoing(false);
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }).start();
    }

}
