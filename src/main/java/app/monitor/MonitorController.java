/*
 * Gates monitoring events on configuration and login and starts the periodic monitoring update.
 * sendEvent drops an event when the monitor server flag is off; otherwise it queues it in
 * EventBuffer with the configured limit and, for a logged-in user, sends cached events.
 * startChecks logs which checks are enabled and then schedules MonitoringService with the
 * heartbeat interval.
 */
package app.monitor;

import android.content.Context;
import android.util.Log;

import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.MonitoringService;
import com.lannebex.vdc.SendEvent;

import app.debug.DebugSender;

public final class MonitorController
{
  public static void reset()
  {
  }

  public static void sendEvent(final Context context, final ConfigStore config,
      SendEvent sendEvent)
  {
    // first check monitor server
    if (!config.getBoolean("monitor_server_active")) {
      // The event is only logged here and never reaches the buffer or the sender.
      EventLog.logEvent(
          context,
          config,
          new StringBuilder("Event '").append(sendEvent.name)
              .append("' not added to queue: monitor server is not active")
              .toString());
      return;
    }
    try {
      // If the buffer throws IllegalStateException, the error is logged and execution still
      // continues to the login check below.
      EventBuffer.getInstance().add(sendEvent, config.getInteger("limit_value").intValue());
    } catch (final IllegalStateException ex) {
      Log.e("c.f.a.k",
          "Call MonitorAgent.init() method before use library", ex);
    }
    // Send event only if user is logged in.
    if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
      DebugSender.sendCachedEvents(context);
    }
  }

  public static void startService(final Context context)
  {
    // The interval comes from MonitorAgent's own ConfigStore, not from a store passed in, so
    // MonitorAgent must be initialised before this call.
    MonitoringService.scheduleUpdate(context, MonitorAgent.getInstance().getConfigStore().getLong("heartbeat_interval"));
  }

  /**
   * The flags only decide which start messages are logged; the scheduling at the end runs whatever
   * they are set to.
   */
  public static void startChecks(final Context context,final  ConfigStore config)
  {
    if (config.getBoolean("heartbeat_active")) {
      EventLog.logEvent(context, config, "Starting heartbeat");
    }
    if (config.getBoolean("cpu_active")) {
      EventLog.logEvent(context, config, "Starting load average check");
    }
    if (config.getBoolean("memory_active")) {
      EventLog.logEvent(context, config, "Starting memory usage check");
    }
    if (config.getBoolean("network_active")) {
      EventLog.logEvent(context, config, "Starting network stats check");
    }

    // Scheduled operations
    MonitoringService.scheduleUpdate(context,
        config.getLong("heartbeat_interval").longValue());

  }
}
