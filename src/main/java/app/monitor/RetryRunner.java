package app.monitor;

import android.content.Context;
import android.os.SystemClock;

/**
 * Repeats an Attempt, sleeping between tries for a delay that grows with each attempt up to a cap.
 */
public final class RetryRunner
{

  public interface Attempt
  {
    /**
     * Perform one attempt.
     *
     * @return result of this attempt.
     */
    Object execute();

    /**
     * Check if the action has to be performed again. <br />
     * NOTE: no further attempt is made once the attempt limit is reached.
     *
     * @param attemptsMade    attempts performed already
     * @param attemptedResult a result of {@link Attempt#execute()} method call
     * @return true when no further attempt is needed, false to retry
     */
    boolean isDone(int attemptsMade, Object attemptedResult);
  }

  public final String tag;

  public final long holdoffMillis;

  public final long holdoffLimit;

  public final Context context;

  public final ConfigStore config;

  public int maxAttempts;

  /**
   * Create instance that can retry some particular action multiple times with some timeout in between. This timeout
   * increases if initial action perform multiple times.
   *
   * @param tag         tag for logging
   * @param minHoldoff  wait time added for every attempt made
   * @param maxHoldoff  maximal wait time to repeat action
   * @param maxAttempts limit of attempts to perform action. If not limited - use non-positive value
   */
  public RetryRunner(final Context context, final ConfigStore config, final String tag,
      long minHoldoff, long maxHoldoff, int maxAttempts)
  {
    this.context = context;
    this.config = config;

    this.tag = tag;
    this.holdoffMillis = minHoldoff;
    this.holdoffLimit = maxHoldoff;
    this.maxAttempts = maxAttempts;
  }

  /**
   * Always runs at least once and returns the last result. The calling thread is blocked during
   * each holdoff.
   */
  public Object runWithRetry(Attempt action)
  {
    int attempts = 0;
    Object tmpResult = null;
    boolean done = false;

    do {
      final String attemptMessage = tag + " action attempt=" + attempts;
      tmpResult = action.execute();

      done = true;
      ++attempts;

      // Once the limit is reached, isDone is not consulted and the loop ends.
      final boolean willBeCancelledAtAttempt = maxAttempts > 0 && attempts >= maxAttempts;
      if (willBeCancelledAtAttempt) {
        final String cancelMessage = tag + " cancelled because limit reached";
      }

      // A false result from isDone sets done to false and triggers another attempt.
      if (!willBeCancelledAtAttempt && !action.isDone(attempts, tmpResult)) {
        done = false;
      }

      // sanity holdoff
      if (!done) {
        // Growth is linear: with minHoldoff 500 and maxHoldoff 2000 the waits are 500, 1000, 1500,
        // 2000, 2000.
        long holdoff = holdoffMillis * attempts;
        if (holdoff > holdoffLimit) {
          holdoff = holdoffLimit;
        }

        EventLog.logComms(context, config,
            tag + " HOLDOFF: " + holdoff + " ms");

        final String sleepMessage = tag + " holdoff sleep " + holdoff + " (limit=" + holdoffLimit + ")";
        // SystemClock.sleep does not throw on interruption.
        SystemClock.sleep(holdoff);

        EventLog
            .logComms(
                context,
                config,
                tag + " RETRIED: " + attempts);
      }
    } while (!done);

    return tmpResult;
  }

}
