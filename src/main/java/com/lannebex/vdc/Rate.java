package com.lannebex.vdc;

/**
 * Running average of the rate samples reported since the last clear.
 */
public final class Rate {
    private long sum;
    private long count;

    public synchronized void addNewRate(long rate) {
        sum += rate;
        count++;
    }

    public synchronized void clear() {
        sum = 0L;
        count = 0L;
    }

    public synchronized long getAverage() {
        return count == 0L ? 0L : sum / count;
    }

    public synchronized long getAverageTimesThou() {
        return count == 0L ? 0L : sum * 1000L / count;
    }

    // True when none of the rates holds a sample.
    public static boolean isEmpty(Rate[] rates) {
        for (Rate rate : rates) {
            if (rate != null && rate.count > 0L) {
                return false;
            }
        }
        return true;
    }
}
