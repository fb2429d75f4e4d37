/*
 * Loads the current launcher ad from a shared manager and checks that the host activity is usable
 * and that the ad's media is cached. If so, it hands the ad to the launcher ad activity for
 * display. A failure is reported to the listener as an integer code, after a background fetch of
 * the next ad has been queued. On success, a broadcast receiver listens for show, click and
 * activity-destroy actions whose names end with this loader's hash code, so it ignores events
 * meant for other loader instances. It forwards these events to the builder's listener and
 * unregisters itself when the activity is destroyed.
 */
package zuga.com.bainu.ad.sdk.adloader;

import ad.cache.AdManager;
import ad.http.BackgroundExecutor;
import app.launcher.model.Advertisement;
import app.launcher.model.MediaCreative;
import ad.util.FileCacheUtils;
import ad.util.Logger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import zuga.com.bainu.ad.sdk.AdLoader;
import zuga.com.bainu.ad.sdk.activity.LauncherAdActivity;
import zuga.com.bainu.ad.sdk.listener.AdListener;

/**
 * Instances are made only through Builder.build, so the activity and listener always come from the
 * builder.
 */
public class LauncherAdLoader extends AdLoader {

    static {
        new Logger(LauncherAdLoader.class);
    }

    public final Builder builder;
    /**
     * Set on each load from the manager's current ad, and read later by the receiver to supply the
     * click URL.
     */
    public Advertisement<MediaCreative> loadedAd;

    private LauncherAdLoader(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void load() {
        // Zero means the ad was shown; any other value goes to onAdFailedToLoad unchanged.
        int error;
        // get() can yield null, so the null check must come before the lifecycle checks.
        Activity activity = builder.getActivity().get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            // no usable activity to show the ad in
            error = 1;
        } else {
            // currentAd is read only after restoreAd has run on the manager.
            AdManager.INSTANCE.restoreAd();
            loadedAd = AdManager.INSTANCE.currentAd;
            if (loadedAd == null || loadedAd.isInvalid()) {
                // no valid ad available
                error = 3;
            } else {
                MediaCreative creative = loadedAd.creative;
                String[] urls;
                // With an empty cover image only the media URL is checked, giving one file;
                // otherwise both URLs are checked, giving two files, and every file must exist.
                if (TextUtils.isEmpty(creative.coverImage))
                    urls = new String[]{creative.url};
                else
                    urls = new String[]{creative.url, creative.coverImage};
                File[] cacheFiles = FileCacheUtils.getCacheFiles(urls, getApp());
                // A null result is treated the same as an incomplete cache and yields code 4.
                if (cacheFiles == null) {
                    // media files are not cached
                    error = 4;
                } else {
                    boolean isMediaCacheComplete = true;
                    // The scan stops at the first missing file.
                    for (File cache : cacheFiles) {
                        if (!cache.exists()) {
                            isMediaCacheComplete = false;
                            break;
                        }
                    }
                    if (!isMediaCacheComplete)
                        error = 4;
                    else
                        error = LauncherAdActivity.showLauncherAd(activity, loadedAd, hashCode());
                }
            }
        }
        // On failure a new fetch is queued before the listener hears of it. No receiver is
        // registered on this path.
        if (error != 0) {
            fetchNextAd();
            AdListener adListener = builder.getAdListener();
            if (adListener != null)
                adListener.onAdFailedToLoad(error);
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        // Each action name ends with this loader's hash code, so a second loader instance gets a
        // distinct set of actions.
        intentFilter.addAction("acme-ad-show-" + hashCode());
        intentFilter.addAction("acme-ad-click-" + hashCode());
        intentFilter.addAction("acme-ad-activity-destroy-" + hashCode());
        registerReceiver(intentFilter);
    }

    // From Android 14 a receiver must say whether other apps may reach it (a flag of Android 13)
    private void registerReceiver(IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            AdLoader.getApp().registerReceiver(new AdEventReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            AdLoader.getApp().registerReceiver(new AdEventReceiver(), intentFilter);
    }

    /**
     * Returns at once; the fetch runs on the shared background executor and its result is not
     * awaited.
     */
    public final void fetchNextAd() {
        BackgroundExecutor.executor.submit(new Runnable() {
            @Override
            public void run() {
                AdManager.INSTANCE.fetchAd();
            }
        });

    }

    private class AdEventReceiver extends BroadcastReceiver {
        /**
         * Keeps the outer loader so that each action can be compared against its hash code.
         */
        private final LauncherAdLoader loader = LauncherAdLoader.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored.
            if (intent == null || intent.getAction() == null)
                return;
            if (intent.getAction().equals("acme-ad-activity-destroy-" + loader.hashCode())) {
                // Unregistering here ends this loader's receiver along with the ad activity;
                // onAdClosed follows.
                AdLoader.getApp().unregisterReceiver(this);
                AdListener adListener = loader.builder.getAdListener();
                if (adListener != null)
                    adListener.onAdClosed();
            } else if (intent.getAction().equals("acme-ad-show-" + loader.hashCode())) {
                AdListener adListener = loader.builder.getAdListener();
                if (adListener != null)
                    adListener.onAdShow();
            } else if (intent.getAction().equals("acme-ad-click-" + loader.hashCode())) {
                AdListener adListener = loader.builder.getAdListener();
                if (adListener != null)
                    adListener.onAdClicked(loader.loadedAd.url);
            }
        }
    }

    public static class Builder extends AdLoader.Builder {

        public Builder(Activity activity) {
            super(activity);
        }

        @Override
        public AdLoader build() {
            return new LauncherAdLoader(this);
        }
    }
}
