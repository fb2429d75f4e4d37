package zuga.com.bainu.ad.sdk.listener;

import android.graphics.Point;
import android.view.View;

import zuga.com.bainu.ad.sdk.bean.UnifiedNativeAd;

/**
 * Callbacks for a loaded native ad and for taps on its media view, with the tapped point.
 */
public interface NativeAdListener {

    /**
     *
     * @param nativeAd UnifiedNativeAd
     */
    void onNativeAdLoaded(UnifiedNativeAd nativeAd);

    /**
     *
     * @param clickedView View
     * @param clickedPosition Point
     * @param nativeAd UnifiedNativeAd
     */
    void onMediaViewClick(View clickedView, Point clickedPosition, UnifiedNativeAd nativeAd);
}
