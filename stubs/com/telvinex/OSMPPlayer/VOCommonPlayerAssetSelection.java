/*
 * Stand-in for the TelviNex OSMP player SDK (com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection):
 * the properties of one audio or subtitle asset. Property 0 is the asset kind, property 1 its
 * language as "code-name".
 */
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

    class VOOSMPAssetProperty {
        private final Object[] values;

        public VOOSMPAssetProperty(Object... values) {
            this.values = values;
        }

        public int getPropertyCount() {
            return values.length;
        }

        public Object getValue(int index) {
            return values[index];
        }
    }
}
