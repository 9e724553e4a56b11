/*
 * Reports the mobile network once. On the first signal-strength callback it unregisters itself,
 * maps the telephony network type to a NetworkSubtype, and dispatches event 418 with the
 * connection code, signal level and subtype code as details and the reporter's snapshot values as
 * results.
 */
package app.monitor;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lannebex.vdc.EventsFactory;

/**
 * Sends the network report (418: connection type, signal level, network subtype) once the signal
 * strength of a mobile connection is known, then stops listening.
 */
public final class SignalStrengthListener extends PhoneStateListener {
    private final SystemStatsReporter reporter;
    private final Context context;
    private final int connectionCode;

    public SignalStrengthListener(SystemStatsReporter reporter, Context context, int connectionCode) {
        this.reporter = reporter;
        this.context = context;
        this.connectionCode = connectionCode;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unregistering first makes the listener one-shot, so later signal changes send no further
        // reports.
        telephony.listen(this, PhoneStateListener.LISTEN_NONE);
        int networkType = telephony.getNetworkType();
        // UNKNOWN is the fallback when no subtype's subtypeId equals the network type. The first
        // matching constant wins.
        SystemStatsReporter.NetworkSubtype subtype = SystemStatsReporter.NetworkSubtype.UNKNOWN;
        for (SystemStatsReporter.NetworkSubtype candidate : SystemStatsReporter.NetworkSubtype.values()) {
            if (candidate.subtypeId == networkType) {
                subtype = candidate;
                break;
            }
        }
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, reporter.config, 418,
                new long[]{connectionCode, signalStrength.getLevel(), subtype.code}, reporter.snapshotValues()));
    }
}
