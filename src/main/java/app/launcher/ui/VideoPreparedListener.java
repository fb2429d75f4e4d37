/*
 * Once the ad video is prepared, this stores the player in the activity, hides the still image,
 * starts playback muted and shows the volume control unselected.
 */
package app.launcher.ui;

import android.media.MediaPlayer;
import android.view.View;

import zuga.com.bainu.ad.sdk.activity.LauncherAdActivity;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
  public final LauncherAdActivity activity;

  public VideoPreparedListener(LauncherAdActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    this.activity.mediaPlayer = mp;
    this.activity.launcherImageView.setVisibility(View.GONE);
    // Playback starts muted, and the unselected volume view shown below matches that muted state.
    mp.setVolume(0, 0);
    mp.start();
    this.activity.volumeView.setVisibility(View.VISIBLE);
    this.activity.volumeView.setSelected(false);
  }
}
