/*
 * Shows a full-screen launcher ad. showLauncherAd rate-limits by a stored last-show timestamp,
 * then starts the activity with the ad and a load code as extras. onCreate checks those extras and
 * that every creative file is cached locally, shows the image view, sizes the video view to cover
 * the screen for video ads, schedules an automatic close after the creative's duration and submits
 * an exposure task. Taps close the ad, register a click (opening its URL, broadcasting the token
 * and finishing) or toggle the volume. onDestroy cancels pending callbacks, releases the player
 * and broadcasts a destroy action tagged with the load code.
 */
package zuga.com.bainu.ad.sdk.activity;

import app.launcher.model.Advertisement;
import app.launcher.model.MediaCreative;
import app.launcher.ui.ClickTask;
import app.launcher.ui.ExposureTask;
import app.launcher.ui.ThumbnailTask;
import app.launcher.ui.VideoPreparedListener;

import ad.cache.AuthManager;
import ad.http.BackgroundExecutor;
import ad.util.AdPreferences;
import ad.util.DeviceUtils;
import ad.util.ExposureReporter;
import ad.util.FileCacheUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import zuga.com.bainu.ad.sdk.AdLoader;
import zuga.com.bainu.ad.sdk.R;
import zuga.com.bainu.ad.sdk.bean.UnifiedNativeAd;

public class LauncherAdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Zero means the extra was missing; the value is appended to broadcast actions so receivers
     * can tell which load an event belongs to.
     */
    public int adLoadCode;
    public ImageView launcherImageView;
    public VideoView launcherVideoView;
    public View closeAdView;
    public View volumeView;
    /**
     * Built without a looper argument, so it posts to the thread that constructs the activity, the
     * main thread.
     */
    public final Handler handler = new Handler();
    public final ExposureReporter tracker = new ExposureReporter();
    public Bitmap launcherBitmap;

    /**
     * Scheduled in onCreate for the creative's duration; the close, click, stop and destroy paths
     * remove it.
     */
    public final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public final Runnable showImageRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against the image being applied after the activity has gone away.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if (launcherBitmap != null && !launcherBitmap.isRecycled()
                    && launcherImageView.getVisibility() == View.VISIBLE) {
                launcherImageView.setImageBitmap(launcherBitmap);
            }
        }
    };

    public Advertisement<MediaCreative> launcherAd;
    /**
     * Stays null until set elsewhere; while null the volume button does nothing.
     */
    public MediaPlayer mediaPlayer;

    // returns 0 when shown, 1 when the activity can't be used, 2 when the last ad was shown too recently
    public static int showLauncherAd(Activity activity, Advertisement<MediaCreative> ad, int adLoadCode) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return 1;
        }

        String lastTimeStamp = AdPreferences.getString("launcher-ad-last-show-time", AdLoader.getApp());
        // A missing timestamp counts as 0, so the first show always passes; a stored non-numeric
        // value would throw NumberFormatException.
        long lastTime = lastTimeStamp == null ? 0 : Long.valueOf(lastTimeStamp);
        long time = System.currentTimeMillis();
        // sleepTime is in seconds; with sleepTime 600 and a last show 200000 ms ago, 200000 <
        // 600000, so 2 is returned.
        if (time - lastTime < ad.sleepTime * 1000L) {
            return 2;
        }
        // The timestamp is saved before the activity starts, so the rate limit applies even if
        // onCreate later finishes early.
        AdPreferences.putString("launcher-ad-last-show-time", String.valueOf(time), AdLoader.getApp());

        Intent intent = new Intent(activity, LauncherAdActivity.class);
        intent.putExtra("launcher-ad", ad);
        intent.putExtra("ad-load-has-code", adLoadCode);
        activity.startActivity(intent);

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        adLoadCode = intent.getIntExtra("ad-load-has-code", 0);
        // getIntExtra returns 0 when the extra is absent, so an intent without a load code closes
        // at once.
        if (adLoadCode == 0) {
            finish();
            return;
        }

        Window window = getWindow();
        // Translucent navigation plus the fullscreen and hide-navigation flags let the ad lay out
        // behind the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        setContentView(R.layout.activity_laucher_ad);

        launcherImageView = findViewById(R.id.launcher_image);
        launcherVideoView = findViewById(R.id.launcher_video);
        closeAdView = findViewById(R.id.close_ad);
        volumeView = findViewById(R.id.ib_volume);

        closeAdView.setOnClickListener(this);
        volumeView.setOnClickListener(this);

        launcherAd = getIntent().getParcelableExtra("launcher-ad");
        if (launcherAd == null || launcherAd.creative == null
                || launcherAd.creative.url == null || TextUtils.isEmpty(launcherAd.token)) {
            finish();
            return;
        }

        String[] urls;
        // urls[0] is always the main creative, so cachedFiles[0] is the video path used below; the
        // cover image is optional.
        if (TextUtils.isEmpty(launcherAd.creative.coverImage)) {
            urls = new String[]{launcherAd.creative.url};
        } else {
            urls = new String[]{launcherAd.creative.url, launcherAd.creative.coverImage};
        }

        File[] cachedFiles = FileCacheUtils.getCacheFiles(urls, this);
        if (cachedFiles == null) {
            finish();
            return;
        }

        // Nothing is downloaded here; a single missing cached file ends the activity without
        // showing the ad.
        for (File file : cachedFiles) {
            if (!file.exists()) {
                finish();
                return;
            }
        }

        int[] screenSize = DeviceUtils.getScreenSize(this);
        if (screenSize == null) {
            finish();
            return;
        }

        // Duration is in seconds; zero or negative falls back to 3, so the close is posted after
        // 3000 ms.
        int delay = launcherAd.creative.duration <= 0 ? 3 : launcherAd.creative.duration;

        closeAdView.setVisibility(View.VISIBLE);
        launcherImageView.setVisibility(View.VISIBLE);

        // cal bitmap
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new ThumbnailTask(this, cachedFiles, screenSize));

        launcherImageView.setOnClickListener(this);

        if (launcherAd.getType() == UnifiedNativeAd.MEDIA_TYPE_VIDEO) {
            int width = launcherAd.creative.getWidth();
            int height = launcherAd.creative.getHeight();

            // resize
            float widthRatio = screenSize[0] / (float) width;
            float heightRatio = screenSize[1] / (float) height;
            int videoWidth;
            int videoHeight;
            if (widthRatio > heightRatio) {
                videoWidth = screenSize[0];
                videoHeight = (int) (widthRatio * height);
            } else {
                videoHeight = screenSize[1];
                videoWidth = (int) (heightRatio * width);
            }

            launcherVideoView.getLayoutParams().width = videoWidth;
            launcherVideoView.getLayoutParams().height = videoHeight;

            launcherVideoView.setVisibility(View.VISIBLE);
            launcherVideoView.setVideoPath(cachedFiles[0].getAbsolutePath());
            launcherVideoView.setOnClickListener(this);
            launcherVideoView.setOnPreparedListener(new VideoPreparedListener(this));

        }

        handler.postDelayed(closeRunnable, delay * 1000);

        // tracker
        BackgroundExecutor.executor.submit(new ExposureTask(this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_ad) {
            handler.removeCallbacks(closeRunnable);
            finish();
            return;
        }

        if (v.getId() == R.id.launcher_image || v.getId() == R.id.launcher_video) {
            if (launcherAd == null) {
                return;
            }

            if (!isFinishing() && !isDestroyed()) {
                // The click task is submitted before the URL check, so an ad without a URL records
                // the click but stays open.
                BackgroundExecutor.executor.submit(new ClickTask(this));

                if (!TextUtils.isEmpty(launcherAd.url)) {
                    String url = launcherAd.url;

                    // The URL is opened only when AuthManager reports not valid; the broadcast and
                    // finish follow either way.
                    if (!AuthManager.getInstance().isValid() && !TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // check
                        if (!AdLoader.getApp().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                            startActivity(intent);
                        }
                    }

                    // Cancelled because finish follows, so the timed close does not fire again.
                    handler.removeCallbacks(closeRunnable);

                    // The action ends in adLoadCode, and setPackage limits delivery to this app's
                    // own receivers.
                    Intent intent = new Intent("acme-ad-click-" + adLoadCode);

                    intent.setPackage(AdLoader.getApp().getPackageName());
                    intent.putExtra("bainu-ad-token", launcherAd.token);
                    AdLoader.getApp().sendBroadcast(intent);

                    finish();
                }
            }

            return;
        }

        if (v.getId() == R.id.ib_volume) {
            if (mediaPlayer == null) {
                return;
            }

            // Selected means sound on; each tap flips the state and applies full or zero volume.
            boolean selected = !volumeView.isSelected();
            volumeView.setSelected(selected);

            if (selected) {
                // setVolume can throw IllegalStateException when the player is in the wrong state;
                // the toggle then only changes the button.
                try {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                try {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen for any reason, including an opened URL, ends the ad; it is never
        // resumed.
        handler.removeCallbacks(closeRunnable);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(closeRunnable);
        // Removing the image runnable keeps a pending bitmap post from touching views after
        // destruction.
        handler.removeCallbacks(showImageRunnable);

        if (launcherVideoView != null && launcherVideoView.isPlaying()) {
            launcherVideoView.stopPlayback();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // Sent on every destroy, including early finishes in onCreate; a missing load code gives
        // the action suffix 0.
        Intent intent = new Intent("acme-ad-activity-destroy-" + adLoadCode);

        intent.setPackage(AdLoader.getApp().getPackageName());
        AdLoader.getApp().sendBroadcast(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0);
    }
}
