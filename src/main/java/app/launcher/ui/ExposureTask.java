/*
 * A Runnable that reports an exposure of the activity's launcher ad, then broadcasts an intent
 * whose action ends in the activity's adLoadCode. The intent is limited to this app's package, so
 * only the app's own receivers get it.
 */
package app.launcher.ui;

import android.content.Intent;

import zuga.com.bainu.ad.sdk.AdLoader;
import zuga.com.bainu.ad.sdk.activity.LauncherAdActivity;

public class ExposureTask implements Runnable
{
  public final LauncherAdActivity activity;

  public ExposureTask(LauncherAdActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.tracker.reportExposure(this.activity.launcherAd.token);
    Intent intent = new Intent("acme-ad-show-" + this.activity.adLoadCode);
    intent.setPackage(AdLoader.getApp().getPackageName());
    AdLoader.getApp().sendBroadcast(intent);
  }
}
