/*
 * Static argument checks for the monitoring API calls, each built from Validator checks joined
 * with &&. Evaluation stops at the first failing check, so later checks never run. Each check gets
 * a label string and a value, and each method returns only the combined boolean, so callers learn
 * nothing about which check failed.
 */
package app.monitor;

import android.util.Log;

import com.lannebex.vdc.Monitor;

import java.util.Map;

public class ValidationUtils
{
  /**
   * The checks run in this order: identity, identifier, delivery method and media type, then a
   * rejection of the idle media type, then stream type, start cause and generic attributes.
   */
  public static boolean isValidMediaStart(final Monitor.IdentifiedType identifiedType,
      final String identifier, final Monitor.DeliveryType method, final Monitor.MediaType mediaType,
      final Monitor.StreamType streamType, final Monitor.StartCause startCause,
      final Map genericAttributes)
  {
    if (Validator.checkNotNull("identifiedType", identifiedType)
        && Validator.checkNotEmpty("identifier", identifier)
        && Validator.checkNotNull("method", method)
        && Validator.checkNotNull("mediaType", mediaType)) {
      final long mediaTypeValue = mediaType.getValue();
      final long idleValue = Monitor.MediaType.IDLE.getValue();
      // an idle media type is not accepted
      final boolean notIdle;
      // Comparing numeric values means any media type whose getValue equals IDLE's is rejected,
      // and a warning is logged.
      if (mediaTypeValue == idleValue) {
        Log.w("c.f.a.b", "validation fail: mediaType=" + mediaTypeValue + " is " + idleValue);
        notIdle = false;
      } else {
        notIdle = true;
      }
      // The stream type, start cause and attribute checks run only when the media type is not
      // idle.
      if (notIdle
          && Validator.checkNotNull("streamType", streamType)
          && Validator.checkNotNull("startCause", startCause)
          && Validator.checkGenericAttributes(genericAttributes)) {
        return true;
      }
    }
    // Reached when any of the checks above fails.
    return false;
  }

  /**
   * The code must be non-negative, and each of the four data words must pass the unsigned 32-bit
   * check.
   */
  public static boolean isValidCodeData(final int code, final long data0, final long data1,
      final long data2, final long data3)
  {
    return Validator.checkNonNegative("code", code)
        && Validator.checkUnsigned32("data0", data0)
        && Validator.checkUnsigned32("data1", data1)
        && Validator.checkUnsigned32("data2", data2)
        && Validator.checkUnsigned32("data3", data3);
  }

  /**
   * The expiry in seconds must pass the unsigned 32-bit check.
   */
  public static boolean isValidExpiry(final long expiryTimeSecs)
  {
    return Validator.checkUnsigned32("expiryTimeSecs", expiryTimeSecs);
  }

  /**
   * Both bounds go to one combined unsigned 32-bit check; min is not compared with max here.
   */
  public static boolean isValidRange(final long min, final long max)
  {
    return Validator.areUnsigned32(min, max);
  }

  /**
   * The five rate and time values, totalFrames and fps go through unsigned 32-bit checks, and
   * streamType must be non-null.
   */
  public static boolean isValidPlaybackStats(final long expectedPlayTime,
      final long indicatedAudioRate, final long observedAudioRate, final long indicatedVideoRate,
      final long observedVideoRate, final Monitor.StreamType streamType, final long totalFrames,
      final long fps)
  {
    return Validator.checkUnsigned32("expectedPlayTime", expectedPlayTime)
        && Validator.checkUnsigned32("indicatedAudioRate", indicatedAudioRate)
        && Validator.checkUnsigned32("observedAudioRate", observedAudioRate)
        && Validator.checkUnsigned32("indicatedVideoRate", indicatedVideoRate)
        && Validator.checkUnsigned32("observedVideoRate", observedVideoRate)
        && Validator.checkNotNull("streamType", streamType)
        && Validator.checkUnsigned32("nominal", totalFrames)
        && Validator.checkUnsigned32("observed", fps);
  }

  /**
   * The report code must be non-negative, after both enum arguments are checked for null.
   */
  public static boolean isValidAreaStatus(final Monitor.AreaType areaType,
      final Monitor.AppStatus appStatus, final int reportCode)
  {
    return Validator.checkNotNull("areaType", areaType)
        && Validator.checkNotNull("appStatus", appStatus)
        && Validator.checkNonNegative("reportCode", reportCode);
  }

  public static boolean isValidEndCause(final Monitor.EndCause endCause)
  {
    return Validator.checkNotNull("endCause", endCause);
  }

  /**
   * Same identity, identifier, media type and attribute checks as isValidMediaStart, but without
   * the idle rejection or the stream and cause checks.
   */
  public static boolean isValidIdentifiedMedia(final Monitor.IdentifiedType identifiedType,
      final String identifier, final Monitor.MediaType mediaType, final Map genericAttributes)
  {
    return Validator.checkNotNull("identifiedType", identifiedType)
        && Validator.checkNotEmpty("identifier", identifier)
        && Validator.checkNotNull("mediaType", mediaType)
        && Validator.checkGenericAttributes(genericAttributes);
  }

  /**
   * The error code goes through the unsigned 32-bit check once the type is non-null.
   */
  public static boolean isValidLoadError(final Monitor.LoadErrorType type, final long errorCode)
  {
    return Validator.checkNotNull("type", type)
        && Validator.checkUnsigned32("reason", errorCode);
  }

  /**
   * The int arguments widen to long for areUnsigned32, so a negative int reaches the check as a
   * negative long.
   */
  public static boolean isValidStartCause(final Monitor.StartCause cause, final int code,
      final int errorCode)
  {
    return Validator.checkNotNull("startCause", cause)
        && Validator.areUnsigned32(code, errorCode);
  }

  /**
   * The error code must be non-negative, after both enums are checked for null.
   */
  public static boolean isValidPlaybackError(final Monitor.StreamType streamType,
      final Monitor.PlaybackErrorType playbackErrorType, final int errorCode)
  {
    return Validator.checkNotNull("streamType", streamType)
        && Validator.checkNotNull("playbackErrorType", playbackErrorType)
        && Validator.checkNonNegative("count", errorCode);
  }

  /**
   * A single not-empty check on the tag.
   */
  public static boolean isValidConsumption(final String consumptionTag)
  {
    return Validator.checkNotEmpty("consumptionMethod", consumptionTag);
  }

  @Deprecated
  public static boolean isValidUrlMethod(final String referenceUrl, final Monitor.DeliveryType method)
  {
    return Validator.checkNotEmpty("url", referenceUrl)
        && Validator.checkNotNull("method", method);
  }

  @Deprecated
  public static boolean isValidReferenceType(final String referenceCode, final Monitor.MediaType type)
  {
    return Validator.checkNotEmpty("referenceCode", referenceCode)
        && Validator.checkNotNull("type", type);
  }

  /**
   * A lookup needs both a non-empty key and a listener to receive the result.
   */
  public static boolean isValidProfileKey(final String key, final Monitor.OnProfileGetListener listener)
  {
    return Validator.checkNotEmpty("key", key)
        && Validator.checkNotNull("listener", listener);
  }

  /**
   * Both key and value must be non-empty, and all three type arguments must be non-null.
   */
  public static boolean isValidProfileEntry(final String key, final String value,
      final Monitor.ProfileSetType setType, final Monitor.ProfileDataType dataType,
      final Monitor.ProfilePrivacyType profilePrivacyType)
  {
    return Validator.checkNotEmpty("key", key)
        && Validator.checkNotEmpty("value", value)
        && Validator.checkNotNull("setType", setType)
        && Validator.checkNotNull("dataType", dataType)
        && Validator.checkNotNull("privacyType", profilePrivacyType);
  }

  /**
   * A null map fails here before checkGenericAttributes runs, whereas isValidMediaStart passes the
   * map straight to checkGenericAttributes.
   */
  public static boolean isValidAttributes(final Map inputAttributes)
  {
    return (Validator.checkNotNull("genericAttributes", inputAttributes))
        && (Validator.checkGenericAttributes(inputAttributes));
  }

  /**
   * Runs the same check as isValidRange.
   */
  public static boolean isValidSpan(final long min, final long max)
  {
    return Validator.areUnsigned32(min, max);
  }

  /**
   * Only a null check; the map's entries are not inspected.
   */
  public static boolean isValidMetadata(final Map metadata)
  {
    return Validator.checkNotNull("metadata", metadata);
  }
}
