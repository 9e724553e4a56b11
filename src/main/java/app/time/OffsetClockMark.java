/*
 * Wraps another ClockMark and a duration offset so that elapsed time is read from the origin and
 * then shifted. Adding a duration folds it into the stored offset instead of wrapping this mark
 * again, so any chain of plus calls stays one level deep.
 */
package app.time;

import app.lang.internal.ConstructorDefaultsMarker;

import kotlin.time.ClockMark;
import kotlin.time.Duration;
import kotlin.time.ExperimentalTime;

import org.jetbrains.annotations.NotNull;

/** A clock mark shifted from another mark by a fixed duration. */
@ExperimentalTime
public final class OffsetClockMark extends ClockMark {
    @NotNull
    public final ClockMark origin;
    public final double offset;

    /**
     * The third parameter is not read; the plus method passes null for it.
     */
    public OffsetClockMark(ClockMark clockMark, double d, ConstructorDefaultsMarker constructorDefaultsMarker) {
        this.origin = clockMark;
        this.offset = d;
    }

    @Override
    public double elapsedNow() {
        // Subtracts the offset from the origin's reading: with an offset of 5 s and an origin
        // reporting 8 s, this mark reports 3 s.
        return Duration.minus_LRDsOJo(this.origin.elapsedNow(), this.offset);
    }

    @Override
    @NotNull
    public ClockMark plus_LRDsOJo(double d) {
        // Keeps the same origin and sums the two offsets: 5 s plus 2 s gives a new mark offset 7 s
        // from the origin.
        return new OffsetClockMark(this.origin, Duration.plus_LRDsOJo(this.offset, d), null);
    }
}
