/*
 * Callback for the volume query started by HeadsetStatusListener: it combines the headset state,
 * the current battery level and the volume, and sends event 419 when forced, on the first report,
 * or when any value differs from the last one stored in SystemStatsReporter. It then stores the
 * new values there for the next comparison.
 */
package app.monitor;

import com.lannebex.vdc.BatteryUtils;
import com.lannebex.vdc.EventsFactory;
import com.lannebex.vdc.HeadsetUtils;
import com.lannebex.vdc.VolumeUtils;

public class VolumeChangeListener implements VolumeUtils.OnChangeVolumeLevelListener2
{
  public final HeadsetStatusListener outer;
  public final boolean headsetConnected;

  public VolumeChangeListener(final HeadsetStatusListener headsetStatusListener,
      final boolean headsetConnected)
  {
    outer = headsetStatusListener;
    this.headsetConnected = headsetConnected;
  }

  @Override
  public void onLevelChanged(final int currentVolume, final boolean streamMute)
  {
    // The headset counts as connected when HeadsetUtils reports it on, or when the earlier status
    // said connected and the stream is muted.
    boolean connected = HeadsetUtils.isHeadsetOn(outer.context) || (headsetConnected && streamMute);
    int currentBatteryLevel = BatteryUtils.getCurrentBatteryLevel(outer.context);

    // nothing has been reported yet
    boolean renewRequired = outer.reporter.lastHeadsetState == -1 || outer.reporter.lastBatteryLevel == -1 || outer.reporter.lastVolumeLevel == -1;

    // true if all values equal the last reported ones
    boolean changed = outer.reporter.lastHeadsetState == (connected ? 1 : 0) && outer.reporter.lastBatteryLevel == currentBatteryLevel && outer.reporter.lastVolumeLevel == currentVolume;

    // The event is skipped only when not forced, all three stored values are set, and none of them
    // differs.
    if (outer.force || renewRequired || !changed) {
      EventDispatcher
          .getInstance()
          .sendEvent(
          EventsFactory.createEvent(
              outer.context,
              outer.reporter.config,
              419,
              new long[] {
                (currentVolume * 100) / 15,
                (connected ? 1 : 0),
                currentBatteryLevel
              },
              outer.reporter.snapshotValues()));
    }

    // The stored values are updated even when no event was sent, so the next comparison uses this
    // reading.
    outer.reporter.lastHeadsetState = connected ? 1 : 0;
    outer.reporter.lastBatteryLevel = currentBatteryLevel;
    outer.reporter.lastVolumeLevel = currentVolume;
  }
}
