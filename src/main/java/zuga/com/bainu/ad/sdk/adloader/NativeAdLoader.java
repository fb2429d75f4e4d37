package zuga.com.bainu.ad.sdk.adloader;

import ad.cache.NativeAdCache;
import ad.http.BackgroundExecutor;
import app.launcher.model.Advertisement;
import app.launcher.model.NativeAd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import zuga.com.bainu.ad.sdk.AdLoader;
import zuga.com.bainu.ad.sdk.bean.UnifiedNativeAdImpl;
import zuga.com.bainu.ad.sdk.listener.AdListener;
import zuga.com.bainu.ad.sdk.listener.NativeAdListener;

/**
 * Loads the native ad of the builder's ad position, from the cache while it is unexpired, else
 * from the server, and hands it to the builder's listeners on the main thread.
 */
public class NativeAdLoader extends AdLoader {

    /**
     * The builder of each loaded ad position; clicks and shows of a bound ad look theirs up here.
     */
    public static final Map<String, Builder> builderMap = new HashMap<>();

    public final Builder builder;

    private NativeAdLoader(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void load() {
        Activity activity = builder.getActivity().get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            // no usable activity to show the ad in
            if (builder.getAdListener() != null)
                builder.getAdListener().onAdFailedToLoad(1);
            return;
        }
        builderMap.put(builder.adPosition, builder);
        Advertisement<NativeAd> cachedAd = NativeAdCache.instance.getCachedAd(builder.adPosition, true);
        if (cachedAd != null) {
            deliver(cachedAd);
            return;
        }
        BackgroundExecutor.executor.submit(new Runnable() {
            @Override
            public void run() {
                final Advertisement<NativeAd> ad = NativeAdCache.instance.fetchAd(builder.adPosition);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(ad);
                    }
                });
            }
        });
    }

    public final void deliver(Advertisement<NativeAd> ad) {
        if (ad == null) {
            // no valid ad available
            AdListener adListener = builder.getAdListener();
            if (adListener != null)
                adListener.onAdFailedToLoad(3);
        } else if (builder.getNativeAdListener() != null) {
            builder.getNativeAdListener().onNativeAdLoaded(new UnifiedNativeAdImpl(ad, builder.adPosition));
        }
    }

    public static class Builder extends AdLoader.Builder {

        public String adPosition;
        public NativeAdListener nativeAdListener;

        public Builder(Activity activity) {
            super(activity);
        }

        public Builder withAdPosition(String adPosition) {
            this.adPosition = adPosition;
            return this;
        }

        public Builder withNativeAdListener(NativeAdListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public NativeAdListener getNativeAdListener() {
            return nativeAdListener;
        }

        @Override
        public AdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
