/*
 * Runs on a background executor to report an exposure for one ad's token through the shared
 * ExposureReporter owned by a NativeAdClickListener.
 */
package app.ad.click;

import app.launcher.model.Advertisement;

public class ClickRunnable implements Runnable {
    public final Advertisement advertisement;
    public final NativeAdClickListener clickHandler;

    public ClickRunnable(NativeAdClickListener clickHandler, Advertisement advertisement) {
        this.clickHandler = clickHandler;
        this.advertisement = advertisement;
    }

    @Override
    public void run() {
        clickHandler.clickTracker.reportExposure(advertisement.token);
    }
}
