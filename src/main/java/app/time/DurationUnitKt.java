/*
 * Maps each java.util.concurrent.TimeUnit constant to a one- or two-letter unit suffix through a
 * single static switch.
 */
package app.time;

import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.SinceKotlin;
import kotlin.time.ExperimentalTime;

import org.jetbrains.annotations.NotNull;

public class DurationUnitKt extends DurationUnitBase {
    @SinceKotlin(version = "1.3")
    @ExperimentalTime
    @NotNull
    public static final String shortName(@NotNull TimeUnit timeUnit) {
        // Switching on a null timeUnit throws NullPointerException before any case is tested;
        // microseconds map to the ASCII suffix "us".
        switch (timeUnit) {
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "us";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "m";
            case HOURS:
                return "h";
            case DAYS:
                return "d";
            default:
                // Reached only for a constant not listed above, and throws the exception type
                // Kotlin uses for an exhaustive when.
                throw new NoWhenBranchMatchedException();
        }
    }
}
