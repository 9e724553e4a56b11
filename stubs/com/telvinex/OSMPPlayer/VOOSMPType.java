/*
 * Stand-in for the TelviNex OSMP player SDK (com.telvinex.OSMPPlayer.VOOSMPType): the enums the
 * player service uses. Values are the stand-in's own.
 */
package com.telvinex.OSMPPlayer;

public interface VOOSMPType {

    enum VO_OSMP_DISPLAY_TYPE {
        VO_OSMP_DISPLAY_NULL, VO_OSMP_DISPLAY_PLAYER, VO_OSMP_DISPLAY_SOURCE, VO_OSMP_DISPLAY_RENDER
    }

    enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    enum VO_OSMP_SEI_INFO_FLAG {
        VO_OSMP_SEI_INFO_PIC_TIMING
    }

    /** RUNNING is the engine's playing state. */
    enum VO_OSMP_STATE {
        VO_OSMP_STATE_UNINITIALIZED, VO_OSMP_STATE_RUNNING, VO_OSMP_STATE_PAUSED, VO_OSMP_STATE_STOPPED
    }

    enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        VO_OSMP_ERR_LICENSE_FAIL(0x8000000B);

        private final int value;

        VO_OSMP_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
