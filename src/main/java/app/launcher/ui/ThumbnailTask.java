/*
 * Decodes the ad image on a background thread, stores the bitmap in the activity and posts the
 * activity's show-image runnable to its handler.
 */
package app.launcher.ui;

import android.graphics.Bitmap;

import java.io.File;

import ad.util.DeviceUtils;
import zuga.com.bainu.ad.sdk.activity.LauncherAdActivity;

public class ThumbnailTask implements Runnable
{
  public final LauncherAdActivity activity;
  public final File[] files;
  public final int[] sizes;

  public ThumbnailTask(LauncherAdActivity activity, File[] files, int[] sizes)
  {
    this.activity = activity;
    this.files = files;
    this.sizes = sizes;
  }

  @Override
  public void run()
  {
    // With one file the first is decoded; with two, the second, which is the cover image in
    // AdManager's url-then-cover order. Only sizes[0] is used.
    Bitmap bitmap = files.length == 1 ?
        DeviceUtils.decodeSampledBitmap(files[0], sizes[0]) :
        DeviceUtils.decodeSampledBitmap(files[1], sizes[0]);
    this.activity.launcherBitmap = bitmap;
    // An interrupted task keeps the stored bitmap but does not post; interrupted() also clears the
    // flag.
    if(Thread.interrupted()) return;
    this.activity.handler.post(this.activity.showImageRunnable);
  }
}
