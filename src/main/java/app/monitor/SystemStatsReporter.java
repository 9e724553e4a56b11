/*
 * Collects device statistics such as CPU load, memory, location, network, headset, volume and
 * battery, and sends each one as a numbered event through EventDispatcher, with the media snapshot
 * from snapshotValues attached. Each report method reads a system source, scales the values to
 * non-negative longs, logs them through EventLog and dispatches the event. reportHeartbeat drives
 * a chain: a heartbeat event, then reportBluetoothHeadset, whose asynchronous callbacks reach
 * VolumeChangeListener, which reads and overwrites the last* fields, then a network event sent
 * either at once for Wi-Fi or later by SignalStrengthListener.
 */
package app.monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lannebex.vdc.EventsFactory;
import com.lannebex.vdc.HeadsetUtils;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public final class SystemStatsReporter
{
  public ReportSource reportSource;
  public ConfigStore  config;
  /**
   * Only the second constructor sets this; with the first one, snapshotValues returns the
   * placeholder array.
   */
  public StreamMonitor snapshot = null;

  /**
   * These hold the last values sent in a headset/volume event and stay at -1 until the first
   * report; VolumeChangeListener compares against them and overwrites them after every callback.
   */
  public int lastHeadsetState = -1;
  public int lastBatteryLevel = -1;
  public int lastVolumeLevel = -1;

  public SystemStatsReporter(final Context context, final ConfigStore config)
  {
    this.config = config;
  }

  public SystemStatsReporter(Context context, final StreamMonitor streamMonitor)
  {
    this.snapshot = streamMonitor;
    // The config is taken from the stream monitor, so both objects work with the same ConfigStore.
    this.config = streamMonitor.config;
  }

  /**
   * Reads the three load averages from /proc/loadavg and the idle counter from /proc/stat, then
   * sends event 80 with the averages multiplied by 100 and the idle counter multiplied by 100.
   */
  public void reportCpuLoad(final Context context)
  {
    double[] loadAvgs = { 0, 0, 0 };

    RandomAccessFile reader = null;
    // If the read or parse fails, the caught exception leaves every average not yet parsed at 0,
    // and the event still goes out with those zeros.
    try {
      reader = new RandomAccessFile("/proc/loadavg", "r");
      final String[] load = reader.readLine().split(" ");
      loadAvgs[0] = Double.parseDouble(load[0]);
      loadAvgs[1] = Double.parseDouble(load[1]);
      loadAvgs[2] = Double.parseDouble(load[2]);
    } catch (final Exception ex) {
      Log.e("MonitorUtils", "Can't get CPU load average (1/5/10 min)",
          ex);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (final Exception ex) {
          Log.e("MonitorUtils", "failed to close file ", ex);
        }
      }
    }

    // Multiplying by 100 and truncating keeps two decimals in an integer: a load of 1.5 becomes
    // 150.
    final long currLoad10 = (long) (loadAvgs[0] * 100);
    final long currLoad20 = (long) (loadAvgs[1] * 100);
    final long currLoad30 = (long) (loadAvgs[2] * 100);

    // collects idle value
    RandomAccessFile statReader = null;
    long idle = 0;
    try {
      statReader = new RandomAccessFile("/proc/stat", "r");
      // the "cpu" label is followed by two spaces
      idle = Long.parseLong(statReader.readLine().split(" +")[4]);
    } catch (final IOException ex) {
      Log.e("MonitorUtils", "Can't get CPU idle", ex);
    } finally {
      if (statReader != null) {
        try {
          statReader.close();
        } catch (final Exception ex) {
          Log.e("MonitorUtils", "failed to close file ", ex);
        }
      }
    }
    // The log line divides by 100 again to show the raw counter, while the event carries the
    // multiplied value.
    idle *= 100;

    EventLog.logInfo(context, config, "Cpu load", new String[] {
        "load_avg(1m)=" + loadAvgs[0], "load_avg(5m)=" + loadAvgs[1],
        "load_avg(10m)=" + loadAvgs[2], "idle=" + (idle / 100) });

    EventDispatcher.getInstance().sendEvent(
        EventsFactory.createEvent(context, config,
            80, new long[] {
                currLoad10, currLoad20, currLoad30, idle},
            snapshotValues()));

  }

  /**
   * Sends event 116 with used memory (totalMem minus availMem) and available memory, both byte
   * counts divided by 1024.
   */
  public void reportMemory(Context context)
  {

    MemoryInfo mi = new MemoryInfo();
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    if (Build.VERSION.SDK_INT >= 16) {
    }

    final long usedMemMB1 = (mi.totalMem - mi.availMem) / 1024;
    // getFreeMemory runs a second, separate query, so its figure can differ slightly from the
    // availMem used for the used value.
    final long freeMemMB = getFreeMemory(context) / 1024;
    EventLog.logInfo(context, config, "Memory usage",
        new String[] { "used=" + usedMemMB1, "free=" + freeMemMB });

    EventDispatcher.getInstance().sendEvent(
        EventsFactory.createEvent(context, config,
            116, new long[] {
                usedMemMB1,
                freeMemMB }, snapshotValues()));
  }

  private long getFreeMemory(Context context)
  {
    // get the available memory
    MemoryInfo memoryInfo = new MemoryInfo();
    ((ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE))
        .getMemoryInfo(memoryInfo);

    return memoryInfo.availMem;
  }

  /**
   * Network subtypes: TelephonyManager network type and reported code.
   */
  public static enum NetworkSubtype
  {
    UNKNOWN(0, -1), // 0
    WIFI(0), // 1
    WWAN(1), // 2
    CDMA(4, 2), // 3
    SCDMA(17, 2), // 4
    EDGE(2, 3), // 5
    GPRS(1, 4), // 6
    LTE(13, 5), // 7
    HSDPA(8, 6), // 8
    HSUPA(9, 7), // 9
    HRPD(14, 8), // 10
    UMTS(3, 9), // 11
    EVD_0(5, 10), // 12
    EVD_A(6, 11), // 13
    EVD_B(12, 12), // 14
    RTT(7, 13), // 15
    HSPA(10, 14), // 16
    HSPAP(15, 15), // 17
    IDEN(11, 16), // 18
    GSM(16, 18), // 19
    WLAN(18, 19); // 20

    public final int code;
    /**
     * subtypeId holds the TelephonyManager network type; constants built with one argument, WIFI
     * and WWAN, keep the default Integer.MAX_VALUE.
     */
    public int subtypeId = Integer.MAX_VALUE;

    private NetworkSubtype(final int code)
    {
      this.code = code;
    }

    private NetworkSubtype(final int subtypeId, final int code)
    {
      this.code = code;
      this.subtypeId = subtypeId;
    }
  }

  /**
   * Picks the newer of the last GPS and network fixes, with a tie going to the network fix. It
   * sends event 90 only if a fix exists and neither coordinate is exactly 0.
   */
  public void reportLocation(Context context)
  {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location locA = MonitorUtils.findLastKnownLocation(lm, LocationManager.GPS_PROVIDER);
    Location locB = MonitorUtils.findLastKnownLocation(lm, LocationManager.NETWORK_PROVIDER);

    Location validLoc = null;
    if (locA != null){
      validLoc = locA;

      if (locB != null){
        if (locA.getTime() <= locB.getTime()){
          validLoc = locB;
        }
      }
    } else {
      if (locB != null){
        validLoc = locB;
      }
    }
    if ( validLoc != null
        && Double.compare(0, validLoc.getLatitude()) != 0
        && Double.compare(0, validLoc.getLongitude()) != 0 )
    {
      // Degrees are scaled by 1E7 and negative values are shifted up by 3,600,000,000 so they stay
      // non-negative: latitude -33.5 gives -335,000,000 and then 3,265,000,000.
      long lat = (long) (validLoc.getLatitude()*1E7);
      long lon = (long) (validLoc.getLongitude()*1E7);

      if (lat < 0) {
        lat += 360L * 1000 * 10000;
      }

      if (lon < 0) {
        lon += 360L * 1000 * 10000;
      }

      // Speed and bearing keep one decimal: a speed of 2.5 becomes 25.
      long speed = (long) (validLoc.getSpeed()*10);
      long bearing = (long) (validLoc.getBearing()*10);

      EventLog.logInfo(context, config, "Location", new String[] {
          "lat=" + validLoc.getLatitude(), "lon=" + validLoc.getLongitude(),
          "speed=" + validLoc.getSpeed(), "bearing=" + validLoc.getBearing() });

      EventDispatcher.getInstance().sendEvent(
          EventsFactory.createEvent(context, config,
              90, new long[] {
                  lat, lon, speed, bearing }, snapshotValues()));
    } else {
      EventLog.logInfo(context, config, "Location", new String[] { "unavailable" });
    }
  }

  /**
   * Reports headset, volume and battery state.
   *
   * @param context
   * @param force  - if true, the event is sent even if nothing changed since the last report
   */
  public void reportBluetoothHeadset(final Context context, final boolean force)
  {
    // The result arrives through callbacks: HeadsetStatusListener queries the volume, and
    // VolumeChangeListener sends event 419 when forced or when the headset, battery or volume
    // state differs.
    HeadsetUtils.isHeadsetBluetoothOn(context,
      new HeadsetStatusListener(this, context, force));
  }

  /**
   * When headsetOn is true, sends event 82 (uptime seconds, IP, netmask, prefix length), then a
   * forced headset report and one network event; otherwise it sends only event 70 with no data.
   */
  public void reportHeartbeat(final Context context, final boolean headsetOn)
  {
    EventLog.logEvent(context, config, "start heartbeat");

    long awakeTime = SystemClock.uptimeMillis() / 1000;
    String address = config.getBoolean("ip_address_active") ? MonitorUtils
        .getIpAddress() : "0.0.0.0";
    long ip = MonitorUtils.ipAddressToLong(address);

    WifiManager wifiManager = (WifiManager) context
        .getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

    // The code treats the low byte of the DhcpInfo netmask as the first octet and shifts by 0, 8,
    // 16 and 24 to build dotted order; with no DhcpInfo the mask is 0.0.0.0.
    int mask = dhcpInfo != null ? dhcpInfo.netmask : 0;
    String maskStr = String.format(Locale.US, "%d.%d.%d.%d", (mask & 0xFF),
        (mask >> 8 & 0xFF), (mask >> 16 & 0xFF), (mask >> 24 & 0xFF));

    long maskLong = MonitorUtils.ipAddressToLong(maskStr);

    // count the set bits of the mask
    long remainingBits = maskLong;
    long netmaskCidr = 0;
    // Each pass clears the lowest set bit, so the loop runs once per set bit: a mask with 24 set
    // bits gives a prefix length of 24, and a zero mask gives 0.
    while (remainingBits > 0) {
      remainingBits = remainingBits & (remainingBits - 1);
      netmaskCidr++;
    }

    if (headsetOn) {

      EventDispatcher.getInstance().sendEvent(
          EventsFactory.createEvent(context, config,
              82, new long[] {
                  awakeTime, ip, maskLong, netmaskCidr }, snapshotValues()));

      // bluetooth headset status
      reportBluetoothHeadset(context, true);

      // network type
      Integer networkType = null;
      ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = null;

      if (conManager != null) {
        activeNetworkInfo = conManager.getActiveNetworkInfo();
      }
      if (activeNetworkInfo != null) {
        networkType = activeNetworkInfo.getType();
      }

      // With no active network, nothing is sent after the headset report.
      if (networkType != null) {
        ConnectivityType connectivityType = ConnectivityType.OTHER;
        // Falls back to OTHER when the system type matches no listed constant.
        for (ConnectivityType cType : ConnectivityType.values()) {
          if (cType.systemType == networkType.intValue()) {
            connectivityType = cType;
            break;
          }
        }

        NetworkInfo networkInfo = ((ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isWifiConnected = networkInfo != null && networkInfo.isConnected()
            && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        // A connected Wi-Fi network is reported at once with the absolute RSSI, so -65 dBm becomes
        // 65, and the method returns. Other types are sent later, once SignalStrengthListener
        // receives a signal strength from TelephonyManager.
        if (isWifiConnected) {
          // wi-fi signal strength
          int rssi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
              .getConnectionInfo().getRssi();
          EventDispatcher.getInstance()
              .sendEvent(EventsFactory
                  .createEvent(context, config,
                      418,
                      new long[] {
                          connectivityType.code,
                          Math.abs(rssi),
                          NetworkSubtype.WIFI.code
                      }, snapshotValues()));
          return;
        }
        // other connections are reported once the signal strength is known
        SignalStrengthListener signalListener =
            new SignalStrengthListener(this, context, connectivityType.code);
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
            .listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        return;
      }
    } else {

      // Without the headset flag, neither the headset report nor the network report runs.
      EventDispatcher.getInstance().sendEvent(
          EventsFactory.createEvent(context, config,
              70,
              null, snapshotValues()));
    }
  }

  public void reset(Context context)
  {
  }

  /**
   * Returns the stream monitor's media snapshot. With no monitor attached it returns four values:
   * -1, -1, the IDLE media type value and -1.
   */
  public final long[] snapshotValues()
  {
    if (snapshot != null) {
      return snapshot.getMediaSnapshot();
    }
    return new long[] { -1, -1, Monitor.MediaType.IDLE.getValue(), -1 };
  }

  /**
   * Connectivity types: ConnectivityManager type and reported code.
   */
  public enum ConnectivityType
  {
    WIFI(1, 1000), // 0
    WIMAX(6, 1001), // 1
    BLUETOOTH(7, 1002), // 2
    ETHERNET(9, 1003), // 3
    MOBILE(0, 1004), // 4
    OTHER(-1, 1005); // 5

    /**
     * systemType is compared with NetworkInfo.getType(); OTHER uses -1 and is also the fallback
     * when nothing matches, while code is the value placed in the event.
     */
    public final int systemType;
    public final int code;

    private ConnectivityType(final int sysType, final int code)
    {
      this.systemType = sysType;
      this.code = code;
    }
  }

}
