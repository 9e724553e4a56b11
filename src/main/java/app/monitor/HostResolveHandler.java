package app.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lannebex.vdc.EventsFactory;

/**
 * Receives the address of a stream's host from the network service and sends the source event
 * (251: -1, address, port); an unresolved host sends it without data.
 */
public final class HostResolveHandler extends Handler {
    private final PlaybackTracker tracker;
    private final long port;
    private final long ts;
    private final long base;

    public HostResolveHandler(PlaybackTracker tracker, long port, long ts, long base) {
        super(Looper.getMainLooper());
        this.tracker = tracker;
        this.port = port;
        this.ts = ts;
        this.base = base;
    }

    @Override
    public void handleMessage(Message msg) {
        long ip = msg.obj instanceof Long ? (Long) msg.obj : 0L;
        long[] sourceData = ip != 0L ? new long[]{-1L, ip, port} : null;
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(tracker.context, tracker.session.config, 251, ts,
                sourceData, tracker.session.getMediaSnapshot(), base));
    }
}
