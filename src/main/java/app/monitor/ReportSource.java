package app.monitor;

/**
 * A snapshot of the device's traffic counters (TrafficStats).
 */
public final class ReportSource {
    public long totalTxPackets;
    public long totalTxBytes;
    public long totalRxPackets;
    public long totalRxErrors;
    public long totalRxBytes;
    public long mobileTxBytes;
    public long mobileRxPackets;
    public long mobileRxErrors;
    public long mobileRxBytes;
}
