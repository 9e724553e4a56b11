/*
 * Stand-in for the TelviNex OSMP player SDK (com.telvinex.OSMPPlayer.VOCommonPlayerListener): the
 * event and error ids the player service maps to messages. Values are the stand-in's own.
 */
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerListener {

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR(0x8000_0001),
        VO_OSMP_CB_LICENSE_FAIL(0x8000_0002),
        VO_OSMP_SRC_CB_CONNECTION_FAIL(0x8100_0001),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL(0x8100_0002),
        VO_OSMP_SRC_CB_DRM_FAIL(0x8100_0003),
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR(0x8100_0004),
        VO_OSMP_SRC_CB_CONNECTION_REJECTED(0x8100_0005),
        VO_OSMP_SRC_CB_DRM_NOT_SECURE(0x8100_0006),
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL(0x8100_0007),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR(0x8100_0008);

        private final int value;

        VO_OSMP_CB_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED(3),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL(4),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR(5),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR(6);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
