/*
 * Stand-in for the TelviNex SDK's ad manager types (com.telvinex.OSMPAdMgr.VOOSMPAdType).
 */
package com.telvinex.OSMPAdMgr;

public interface VOOSMPAdType {

    enum VO_OSMP_AD_RETURN_CODE {
        VO_OSMP_AD_ERR_NONE, VO_OSMP_AD_ERR_UNKNOWN
    }
}
