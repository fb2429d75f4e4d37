/*
 * Static entry point for the ad SDK. init must run first: it stores the Application that getApp
 * returns and hands the client credentials and user to AuthManager. forNativeAd and forLauncherAd
 * return loader builders that hold the calling activity weakly plus an optional AdListener;
 * subclasses provide build and load.
 */
package zuga.com.bainu.ad.sdk;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import ad.cache.AuthManager;
import zuga.com.bainu.ad.sdk.adloader.LauncherAdLoader;
import zuga.com.bainu.ad.sdk.adloader.NativeAdLoader;
import zuga.com.bainu.ad.sdk.bean.User;
import zuga.com.bainu.ad.sdk.listener.AdListener;

public abstract class AdLoader {

    public static Application application;

    public static NativeAdLoader.Builder forNativeAd(Activity activity) {
        return new NativeAdLoader.Builder(activity);
    }

    public static LauncherAdLoader.Builder forLauncherAd(Activity activity) {
        return new LauncherAdLoader.Builder(activity);
    }

    public abstract void load();

    public static void init(Application app, @NonNull String clientId, @NonNull String clientSecret, User user) {
        application = app;
        AuthManager.getInstance().setCredentials(clientId, clientSecret, user);
    }

    public static Application getApp() {
        if (application == null) {
            // Every getApp call before init fails here, including those made from click handling
            // and the launcher activity.
            throw new RuntimeException("please call AdLoader#init() first!");
        }
        return application;
    }

    public static abstract class Builder {
        public final WeakReference<Activity> activityRef;
        public AdListener adListener;

        public Builder(Activity activity) {
            // The weak reference keeps the builder from holding the activity alive, so readers
            // must allow get() to return null.
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns this so configuration calls can be chained before build.
         */
        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdListener getAdListener() {
            return adListener;
        }

        public WeakReference<Activity> getActivity() {
            return activityRef;
        }

        public abstract AdLoader build();
    }

}
