/*
 * Receives the headset connection state and hands it, with the reporter, context and force flag,
 * to a volume query whose VolumeChangeListener callback decides whether the headset event is sent.
 */
package app.monitor;

import android.content.Context;

import com.lannebex.vdc.HeadsetUtils;
import com.lannebex.vdc.VolumeUtils;

public class HeadsetStatusListener implements HeadsetUtils.OnChangeHeadsetStatusListener
{

  public final SystemStatsReporter reporter;
  public final Context context;
  public final boolean force;

  public HeadsetStatusListener(final SystemStatsReporter reporter, final Context context,
      final boolean force)
  {
    this.reporter = reporter;
    this.context = context;
    this.force = force;
  }

  @Override
  public void onStatusChanged(final boolean connected)
  {
    // The headset state is kept in the VolumeChangeListener so the volume callback can combine it
    // with the current volume and battery level.
    VolumeUtils.getCurrentVolumeLevel(context, new VolumeChangeListener(this, connected));
  }
}
