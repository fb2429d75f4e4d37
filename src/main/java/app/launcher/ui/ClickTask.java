/*
 * A Runnable that, when run, reports a click on the activity's launcher ad by passing the ad's
 * token to the activity's tracker.
 */
package app.launcher.ui;

import zuga.com.bainu.ad.sdk.activity.LauncherAdActivity;

public class ClickTask implements Runnable
{
  public final LauncherAdActivity activity;

  public ClickTask(LauncherAdActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.tracker.reportClick(this.activity.launcherAd.token);
  }
}
