/*
 * Groups the API's enums and profile types. Several enums encode themselves by ordinal through
 * getValue, so reordering their constants changes the numbers they produce. Severity and
 * GenericAttributeKey carry explicit codes, and the two metadata enums map to lower-case string
 * keys.
 */
package com.lannebex.vdc;

import java.util.Map;

/**
 * The types of the monitoring API: statuses, media and stream kinds, causes, severities and the
 * profile request and reply types.
 */
public final class Monitor {

    private Monitor() {
    }

    public enum Status {
        OK, ERROR
    }

    // The ordinal order is part of the contract: the trackers switch on it.
    public enum MediaType {
        UNKNOWN, ON_DEMAND, LINEAR_CHANNEL, PVR, IDLE, NETWORK_PVR, BROADCAST_CHANNEL;

        /**
         * The value is the ordinal: PVR gives 3 and BROADCAST_CHANNEL gives 6. Only adding
         * constants at the end keeps the existing values.
         */
        public long getValue() {
            return ordinal();
        }
    }

    // Ordinals 0, 1 and 2 are audio, video and both.
    public enum StreamType {
        AUDIO, VIDEO, AUDIO_VIDEO
    }

    public enum IdentifiedType {
        URL, REFERENCE, UNKNOWN
    }

    public enum DeliveryType {
        UNKNOWN, FILE, STREAM, PROGRESSIVE;

        /**
         * UNKNOWN is 0 and PROGRESSIVE is 3.
         */
        public long getValue() {
            return ordinal();
        }
    }

    public enum StartCause {
        UNKNOWN, USER, AUTOMATIC, RESUME;

        /**
         * Values follow declaration order: UNKNOWN 0, USER 1, AUTOMATIC 2, RESUME 3.
         */
        public long getValue() {
            return ordinal();
        }
    }

    public enum EndCause {
        UNKNOWN, USER, END_OF_CONTENT, ERROR, TERMINATED_BY_START;

        /**
         * TERMINATED_BY_START is 4, and UNKNOWN stays 0.
         */
        public long getValue() {
            return ordinal();
        }
    }

    public enum Severity {
        /**
         * Each id is the level number shifted left by 16 bits, so INFO is 6 << 16 = 0x60000 and
         * the low 16 bits stay zero.
         */
        EMERGENCY(0x0), ALERT(0x10000), CRITICAL(0x20000), ERROR(0x30000), WARNING(0x40000),
        NOTICE(0x50000), INFO(0x60000), DEBUG(0x70000), CLEARANCE(0x80000), UNKNOWN(0x90000);

        private final int id;

        Severity(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum LoadErrorType {
        SERVER_RESPONSE, NO_CONNECTION, USER_ABORT, SYSTEM_RESOURCE, OTHER, DATA_OVERRUN, DATA_UNDERRUN;

        /**
         * Numbering starts at SERVER_RESPONSE as 0 because there is no UNKNOWN constant, and
         * DATA_UNDERRUN is 6.
         */
        public long getValue() {
            return ordinal();
        }
    }

    public enum PlaybackErrorType {
        UNKNOWN, DECODE, RENDER, DRM, NETWORK;

        /**
         * NETWORK is 4.
         */
        public long getValue() {
            return ordinal();
        }
    }

    public enum GenericAttributeKey {
        /**
         * The values run from 1 to 5 and are set explicitly, so no key maps to 0 and reordering
         * does not change them.
         */
        CONTENT_PROVIDER(1), CONTENT_GENRE(2), CONTENT_TITLE(3), SUBSCRIBER_TYPE(4), PLAYER_NAME(5);

        private final int value;

        GenericAttributeKey(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // On-demand metadata keys; url is mandatory.
    public enum MetadataType1 {
        URL("url"), ARTIST("artist"), ALBUM("album"), TRACK("track"), TRACK_NUMBER("track_number"),
        PROGRAMME_LABEL("programme_label");

        private final String key;

        MetadataType1(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            // Returning the key means string concatenation yields "url", not "URL".
            return key;
        }

        /**
         * The scan compares the string keys, not the constant names, so "track_number" matches but
         * "TRACK_NUMBER" does not. A null key returns false.
         */
        public static boolean containKey(String key) {
            for (MetadataType1 type : values()) {
                if (type.key.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean hasMandatoryFields(Map map) {
            // Only presence is checked: any non-null value under "url" passes, including an empty
            // string. A null map fails.
            return map != null && map.get(URL.key) != null;
        }
    }

    // Channel and recording metadata keys; the full label is mandatory.
    public enum MetadataType2 {
        FULL_LABEL("full_label"), SHORT_LABEL("short_label"), EPG_DIGITS("epg_digits");

        private final String key;

        MetadataType2(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }

        public static boolean containKey(String key) {
            for (MetadataType2 type : values()) {
                if (type.key.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean hasMandatoryFields(Map map) {
            // A null map, or one with no non-null "full_label" value, fails.
            return map != null && map.get(FULL_LABEL.key) != null;
        }
    }

    public enum AreaType {
        UNKNOWN, APPLICATION, PLAYER
    }

    public enum AppStatus {
        UNKNOWN, STARTED, STOPPED
    }

    public enum StreamFunction {
        MAIN, PREVIEW
    }

    public enum ProfileSetType {
        WRITE_ONCE, OVERWRITE
    }

    public enum ProfileDataType {
        STRING, NUMBER, BOOLEAN
    }

    public enum ProfilePrivacyType {
        PRIVATE, PUBLIC
    }

    public interface OnProfileGetListener {
        void onSuccess(ProfileGetResponse response);

        void onError();
    }

    public static class ProfileGetResponse {
        public boolean success;
        private String appId;
        private String key;
        private String value;
        private String type;
        private long lastModified;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }
    }
}
