package app.ad.click;

import app.launcher.model.Advertisement;

/**
 * Reports an exposure for the ad's token through the click listener's shared tracker.
 */
public class ClickRunnable implements Runnable {
    public final Advertisement nativeAdView;
    public final NativeAdClickListener clickHandler;

    public ClickRunnable(NativeAdClickListener clickHandler, Advertisement nativeAdView) {
        this.clickHandler = clickHandler;
        this.nativeAdView = nativeAdView;
    }

    @Override
    public void run() {
        clickHandler.clickTracker.reportExposure(nativeAdView.token);
    }
}
